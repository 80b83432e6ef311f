/*
 * Runs in-app purchases through the IapPlugin library and makes sure each paid receipt reaches the
 * game server. checkState reads the app metadata and must succeed before requestPurchase or
 * checkUnFinishedPurchase do anything. A purchase reply is first saved to the local table, then
 * POSTed to the notify URL on the shared fixed executor. The row is deleted once the server
 * answers HTTP 200. On any other status or an exception, checkUnFinishedPurchaseInDB resends all
 * stored rows one by one. Each outcome is reported through AGSHelper.onAGSDataSubmitCallback as an
 * AGSOperationCode ordinal.
 */
package com.norlavex.socialization.onestore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTools;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.base.Constants;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class OneStoreHelper {

    /**
     * Both fields are set by checkState. notifyUrl is built from the host that AGSTools returns
     * for the configured server type.
     */
    private String oneStoreAppId;
    private String notifyUrl;

    /**
     * Fetched again before each payment or history query, using the current sandbox flag to pick
     * "development" or "release".
     */
    private IapPlugin iapPlugin = null;

    /**
     * The last order id read back from shared preferences. Used as the orderId column when the
     * history query returns a receipt.
     */
    private String eglsOrderId = "";
    /**
     * True only after checkState finds the pay channel, a non-empty app id and a non-negative
     * server type. requestPurchase and checkUnFinishedPurchase do nothing while it is false.
     */
    private boolean checkState = false;

    private OneStoreHelper() {
    }

    private static OneStoreHelper instance;

    /**
     * Created on first use. synchronized makes concurrent first calls share one instance.
     */
    public static synchronized OneStoreHelper getInstance() {
        if (null == instance) {
            instance = new OneStoreHelper();
        }
        return instance;
    }

    /**
     * Each early return resets checkState to false, so a later call with changed metadata can turn
     * the helper off again.
     */
    public void checkState(final Activity activity) {
        // A missing EGLS_PAY_CHANNEL key reads as 0 and is compared against the enum ordinal.
        if (AppUtil.getAppMeta(activity).getInt("EGLS_PAY_CHANNEL", 0) != Constants.PayChannel.OneStore.ordinal()) {
            checkState = false;
            AGSLogUtil.printDebug("[OneStoreHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ONESTORE_WITHOUT_ABLE + "]");
            return;
        }
        oneStoreAppId = AppUtil.getAppMeta(activity).getString("CHANNEL_ONESTORE_APP_ID", "");
        if (TextUtils.isEmpty(this.oneStoreAppId)) {
            checkState = false;
            AGSLogUtil.printDebug("[OneStoreHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ONESTORE_WITHOUT_PARAM + "]");
            return;
        }
        final int serverType = AppUtil.getAppMeta(activity).getInt("EGLS_SERVER_TYPE", -1);
        // The URL is built before the server type is checked. A missing EGLS_SERVER_TYPE reads as
        // -1, so notifyUrl is still assigned, but checkState ends false.
        this.notifyUrl = "https://" + AGSTools.getDefaultPassortPolicy(serverType) + "/paycenter/tstore/notify";
        if (serverType < 0) {
            checkState = false;
            AGSLogUtil.printDebug("[OneStoreHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL + "]");
        } else {
            checkState = true;
            AGSLogUtil.printDebug("[OneStoreHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ONESTORE_SUCCESS + "]");
        }
    }

    public boolean isReady() {
        return checkState;
    }

    public void requestPurchase(final Activity activity, final String orderId, final String productId) {
        if (isReady()) {
            // The sandbox flag selects the plugin mode and is also saved in the row, so a later
            // resend reports the mode used at purchase time.
            boolean isUseSandBoxMode = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
            if (isUseSandBoxMode) {
                this.iapPlugin = IapPlugin.getPlugin(activity, "development");
            } else {
                this.iapPlugin = IapPlugin.getPlugin(activity, "release");
            }
            // 记录数据到本地
            FileUtil.setSPString(activity, "eglsOrderId", orderId);
            // 发起支付请求
            iapPlugin.sendPaymentRequest(this.oneStoreAppId, productId, "", orderId, "", new IapPlugin.RequestCallback() {
                // Failure on the plugin side reports SubmitFailed and shows the raw error code.
                // Nothing is stored, so nothing is retried.
                @Override
                public void onError(final String reqid, final String errcode, final String errmsg) {
                    AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onError():reqid = " + reqid + "]");
                    AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onError():errcode = " + errcode + "]");
                    AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onError():errmsg = " + errmsg + "]");
                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                    }
                    // Posted through runOnUiThread, so the Toast is shown on the main thread
                    // whichever thread delivers this callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errcode, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(final IapResponse response) {
                    // A null reply or an empty body counts as failure, the same as a body that
                    // cannot be parsed.
                    if (null != response && response.getContentLength() > 0) {
                        final Response orderInfo = ConverterFactory.getConverter().fromJson(response.getContentToString());
                        if (null == orderInfo) {
                            if (null != AGSHelper.onAGSDataSubmitCallback) {
                                AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                            }
                            AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onResponse():response = null]");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "response is null", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // Any result code other than "0000" reports SubmitCancel rather than
                        // SubmitFailed and shows that code to the user.
                        if (!orderInfo.result.code.equals("0000")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, orderInfo.result.code, Toast.LENGTH_SHORT).show();
                                }
                            });
                            if (null != AGSHelper.onAGSDataSubmitCallback) {
                                AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitCancel.ordinal(), null);
                            }
                            AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onResponse():code != 0000]");
                            return;
                        }
                        // SubmitStart only means the receipt is on its way. sendOrderNotify later
                        // reports SubmitSuccess, SubmitFailed or SubmitAgain.
                        if (null != AGSHelper.onAGSDataSubmitCallback) {
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitStart.ordinal(), null);
                        }
                        final String receipt = orderInfo.result.receipt;
                        AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onResponse():receipt = " + receipt + "]");
                        final String txid = orderInfo.result.txid;
                        AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onResponse():txid = " + txid + "]");

                        // Milliseconds since the epoch stored as text, because the time column is
                        // VARCHAR NOT NULL.
                        String time = Long.toString(System.currentTimeMillis());
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(OneStoreConstants.FIELD_TXID, txid);
                        contentValues.put(OneStoreConstants.FIELD_RECEIPT, receipt);
                        contentValues.put(OneStoreConstants.FIELD_TIME, time);
                        contentValues.put(OneStoreConstants.FIELD_ORDER_ID, orderId);
                        contentValues.put(OneStoreConstants.FIELD_APP_ID, OneStoreHelper.this.oneStoreAppId);
                        // Concatenation turns the boolean into text, which fits the VARCHAR column
                        // and the query string.
                        contentValues.put(OneStoreConstants.FIELD_SANDBOX, isUseSandBoxMode + "");
                        // The txid column name and value are passed as the key for deleting this
                        // row once the server answers.
                        sendOrderNotify(activity, contentValues, OneStoreConstants.FIELD_TXID, txid);
                    } else {
                        if (null != AGSHelper.onAGSDataSubmitCallback) {
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                        }
                        AGSLogUtil.printDebug("[IapPlugin.RequestCallback - onResponse():data = null]");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "data is null", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            });
        }
    }

    /*
    * 遗留订单检查
    */
    public void checkUnFinishedPurchase(final Activity activity) {
        // Does nothing until checkState succeeds. If an order id is saved, it asks the plugin for
        // that order's purchase history on the executor. With no saved id, or whenever the query
        // fails or returns no receipt, it falls back to resending the rows in the local table.
        if (isReady()) {
            AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase()]");
            // Written to the field, which the history callback reads later, so a second call
            // before that callback runs changes which order id the row gets.
            eglsOrderId = FileUtil.getSPString(activity, "eglsOrderId", "");
            if (!TextUtils.isEmpty(eglsOrderId)) {
                AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isUseSandBoxMode = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);
                        if (isUseSandBoxMode) {
                            OneStoreHelper.this.iapPlugin = IapPlugin.getPlugin(activity, "development");
                        } else {
                            OneStoreHelper.this.iapPlugin = IapPlugin.getPlugin(activity, "release");
                        }
                        // The history query covers only the single saved order id. The string it
                        // returns is only logged.
                        String msg = OneStoreHelper.this.iapPlugin.sendCommandPurchaseHistory(new IapPlugin.RequestCallback() {

                            @Override
                            public void onResponse(IapResponse response) {
                                if (null != response && response.getContentLength() > 0) {
                                    Response orderInfo = ConverterFactory.getConverter().fromJson(response.getContentToString());
                                    if (null == orderInfo) {
                                        AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():response =  null]");
                                        checkUnFinishedPurchaseInDB(activity);
                                        return;
                                    }
                                    // As in requestPurchase, any code other than "0000" is a
                                    // failure, and it falls back to the local table.
                                    if (!orderInfo.result.code.equals("0000")) {
                                        AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():code != 0000]");
                                        checkUnFinishedPurchaseInDB(activity);
                                        return;
                                    }
                                    String receipt = orderInfo.result.receipt;
                                    AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():receipt = " + receipt + "]");
                                    String txid = orderInfo.result.txid;
                                    AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():txid = " + txid + "]");
                                    // Both receipt and txid must be non-empty. Otherwise the
                                    // stored rows are resent instead.
                                    if (!TextUtils.isEmpty(receipt) && !TextUtils.isEmpty(txid)) {
                                        String time = Long.toString(System.currentTimeMillis());
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put(OneStoreConstants.FIELD_TXID, txid);
                                        contentValues.put(OneStoreConstants.FIELD_RECEIPT, receipt);
                                        contentValues.put(OneStoreConstants.FIELD_TIME, time);
                                        // Uses the saved order id, because the query was made for
                                        // that id and the reply's order id is not read.
                                        contentValues.put(OneStoreConstants.FIELD_ORDER_ID, eglsOrderId);
                                        contentValues.put(OneStoreConstants.FIELD_APP_ID, OneStoreHelper.this.oneStoreAppId);
                                        contentValues.put(OneStoreConstants.FIELD_SANDBOX, isUseSandBoxMode + "");
                                        sendOrderNotify(activity, contentValues, OneStoreConstants.FIELD_TXID, txid);
                                    } else {
                                        checkUnFinishedPurchaseInDB(activity);
                                    }
                                } else {
                                    AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():data =  null]");
                                    checkUnFinishedPurchaseInDB(activity);
                                }
                            }

                            @Override
                            public void onError(String reqid, String errcode, String errmsg) {
                                AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():reqid = " + reqid + "]");
                                AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():errcode = " + errcode + "]");
                                AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():errmsg = " + errmsg + "]");
                                checkUnFinishedPurchaseInDB(activity);
                            }
                        }, ProcessType.FOREGROUND_IF_NEEDED, OneStoreHelper.this.oneStoreAppId, new String[] { eglsOrderId });
                        AGSLogUtil.printDebug("[OneStoreHelper - checkUnFinishedPurchase():msg = " + msg + "]");
                    }
                });
            } else {
                checkUnFinishedPurchaseInDB(activity);
            }
        }
    }

    /**
     * Resends every stored row on the executor, one row per minute. Each row goes through
     * sendOrderNotify, which rewrites the row under the same key and posts it. On a non-200 status
     * or an exception, that call schedules another full pass of this method.
     */
    private void checkUnFinishedPurchaseInDB(final Context context) {
        AGSLogUtil.printDebug("[OneStoreHelper][checkUnFinishedPurchaseInDB()]");
        AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Opens its own connection on the executor thread. getWritableDatabase may run
                // schema creation or an upgrade here.
                OneStoreDBManager dbManager = new OneStoreDBManager(context);
                Cursor cursor = dbManager.tableSelect(OneStoreConstants.TABLE_NAME_INFO);
                // moveToFirst is false for an empty table, so nothing is sent and only the cursor
                // is closed.
                if (null != cursor && cursor.moveToFirst()) {
                    while (null != cursor && !cursor.isAfterLast()) {
                        String txid = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_TXID));
                        String receipt = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_RECEIPT));
                        String time = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_TIME));
                        String orderId = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_ORDER_ID));
                        String appId = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_APP_ID));
                        String sandBox = cursor.getString(cursor.getColumnIndex(OneStoreConstants.FIELD_SANDBOX));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(OneStoreConstants.FIELD_TXID, txid);
                        contentValues.put(OneStoreConstants.FIELD_RECEIPT, receipt);
                        contentValues.put(OneStoreConstants.FIELD_TIME, time);
                        contentValues.put(OneStoreConstants.FIELD_ORDER_ID, orderId);
                        contentValues.put(OneStoreConstants.FIELD_APP_ID, appId);
                        contentValues.put(OneStoreConstants.FIELD_SANDBOX, sandBox);
                        // Passing txid as the key means a server answer deletes exactly this row.
                        sendOrderNotify(context, contentValues, OneStoreConstants.FIELD_TXID, txid);

                        try {
                            // Spaces out the resends. With 3 stored rows, a pass takes about 3
                            // minutes and holds one executor thread the whole time.
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Saves the row first, then POSTs it to notifyUrl on the executor. The row is deleted when the
     * server replies HTTP 200, whatever the body says, and kept for a later pass otherwise. idName
     * and id build the WHERE clause for that delete, for example "txid=?" with the purchase's
     * txid.
     */
    private void sendOrderNotify(final Context context, final ContentValues contentValues, final String idName, final String id) {
        /*
         * 通知服务器
         */
        try {
            // Replaced before sending, so the receipt survives a failed request. A failure here is
            // only printed, and the request is still sent.
            OneStoreDBManager dbManager = new OneStoreDBManager(context);
            dbManager.tableReplace(OneStoreConstants.TABLE_NAME_INFO, null, contentValues);
            dbManager.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a notify URL the row stays in the table and no callback fires.
        if (null != this.notifyUrl && this.notifyUrl.length() > 0) {
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {

                @Override
                public void run() {
                    HttpURLConnection httpURLConnection = null;
                    PrintWriter pw = null;
                    BufferedReader reader = null;
                    StringBuffer responseResult = new StringBuffer();
                    // The same encoded string is appended to the URL and also written as the POST
                    // body.
                    String urlParamString = getUrlParamString(contentValues);
                    try {
                        AGSLogUtil.printDebug("[OneStoreHelper - sendOrderNotify():oneStoreNotifyUrl = " + OneStoreHelper.this.notifyUrl
                            + "?" + urlParamString + "]");
                        URL url = new URL(OneStoreHelper.this.notifyUrl + "?" + urlParamString);
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setRequestMethod("POST");
                        // Ten-second limits on connecting and reading. A timeout throws and
                        // reaches the catch below.
                        httpURLConnection.setReadTimeout(10000);
                        httpURLConnection.setConnectTimeout(10000);

                        pw = new PrintWriter(httpURLConnection.getOutputStream());
                        pw.print(urlParamString);
                        pw.flush();

                        // Only HTTP 200 counts as an answer. Any other status reports SubmitAgain
                        // and starts a pass over every stored row.
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                responseResult.append(line);
                            }
                            AGSLogUtil.printDebug("[OneStoreHelper - sendOrderNotify():responseResult = " + responseResult.toString() + "]");
                            // A body of exactly "success" deletes the row and reports
                            // SubmitSuccess with the order id.
                            if (responseResult.toString().equals("success")) {
                                // 删除缓存
                                if (null != context && null != idName && null != id) {
                                    OneStoreDBManager dbManager = new OneStoreDBManager(context);
                                    dbManager.tableDelete(OneStoreConstants.TABLE_NAME_INFO, idName + "=?", new String[] { id });
                                }
                                if (null != AGSHelper.onAGSDataSubmitCallback) {
                                    ContentValues values = new ContentValues();
                                    values.put("eglsOrderId", contentValues.getAsString(OneStoreConstants.FIELD_ORDER_ID));
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(),
                                        values);
                                }
                            } else {
                                // Any other body is also treated as success if the txid contains
                                // it. For example, txid "TX123" with body "TX123" or "TX1" both
                                // match, because contains checks substrings.
                                if (contentValues.getAsString(OneStoreConstants.FIELD_TXID).contains(responseResult.toString())) {
                                    // 删除缓存
                                    if (null != context && null != idName && null != id) {
                                        OneStoreDBManager dbManager = new OneStoreDBManager(context);
                                        dbManager.tableDelete(OneStoreConstants.TABLE_NAME_INFO, idName + "=?", new String[] { id });
                                    }
                                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                                        ContentValues values = new ContentValues();
                                        values.put("eglsOrderId", contentValues.getAsString(OneStoreConstants.FIELD_ORDER_ID));
                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(),
                                            values);
                                    }
                                } else {
                                    // 删除缓存
                                    if (null != context && null != idName && null != id) {
                                        // Any remaining 200 body still deletes the row, so it is
                                        // not resent, and reports SubmitFailed with the full row
                                        // values.
                                        OneStoreDBManager dbManager = new OneStoreDBManager(context);
                                        dbManager.tableDelete(OneStoreConstants.TABLE_NAME_INFO, idName + "=?", new String[] { id });
                                    }
                                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), contentValues);
                                    }
                                }
                            }
                        } else {
                            if (null != AGSHelper.onAGSDataSubmitCallback) {
                                AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
                            }
                            // Starts a pass over all stored rows, not just this one. This row is
                            // among them because it was saved before sending.
                            checkUnFinishedPurchaseInDB(context);
                        }
                    } catch (Exception e) {
                        // Exceptions, including timeouts and bad URLs, are handled the same way as
                        // a non-200 status.
                        if (null != AGSHelper.onAGSDataSubmitCallback) {
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
                        }
                        checkUnFinishedPurchaseInDB(context);
                    } finally {
                        httpURLConnection.disconnect();
                        // Closing the streams can throw IOException, which is only logged.
                        try {
                            if (null != pw) {
                                pw.close();
                            }
                            if (null != reader) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            AGSLogUtil.printDebug("[OneStoreHelper - sendOrderNotify():ex = " + ex.getMessage() + "]");
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds txid, receipt, appId, sandbox and orderId as UTF-8 URL-encoded pairs joined by &, in
     * that fixed order. A missing key throws on toString, is caught, and leaves only the pairs
     * built so far. Null or empty values give an empty string.
     */
    private String getUrlParamString(ContentValues contentValues) {
        StringBuffer urlParamString = new StringBuffer();
        if (null != contentValues && contentValues.size() > 0) {
            try {
                String txid = contentValues.get(OneStoreConstants.FIELD_TXID).toString();
                urlParamString.append(OneStoreConstants.FIELD_TXID + "=" + java.net.URLEncoder.encode(txid, "utf-8") + "&");

                String receipt = contentValues.get(OneStoreConstants.FIELD_RECEIPT).toString();
                urlParamString.append(OneStoreConstants.FIELD_RECEIPT + "=" + java.net.URLEncoder.encode(receipt, "utf-8") + "&");

                String appId = contentValues.get(OneStoreConstants.FIELD_APP_ID).toString();
                urlParamString.append(OneStoreConstants.FIELD_APP_ID + "=" + java.net.URLEncoder.encode(appId, "utf-8") + "&");

                String sandbox = contentValues.get(OneStoreConstants.FIELD_SANDBOX).toString();
                urlParamString.append(OneStoreConstants.FIELD_SANDBOX + "=" + java.net.URLEncoder.encode(sandbox, "utf-8") + "&");

                String orderId = contentValues.get(OneStoreConstants.FIELD_ORDER_ID).toString();
                urlParamString.append(OneStoreConstants.FIELD_ORDER_ID + "=" + java.net.URLEncoder.encode(orderId, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return urlParamString.toString();
    }
}
