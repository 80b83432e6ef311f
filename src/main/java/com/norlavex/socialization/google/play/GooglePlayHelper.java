/*
 * Runs the in-app purchase flow for the Play pay channel and reports each completed purchase to
 * the payment server's notify endpoint through AGSHelper.onAGSDataSubmitCallback. checkState must
 * run first: it reads the app's meta-data, builds notifyUrl, creates the IabHelper and sets the
 * ready flag that onActivityResult, requestPurchase, checkUnFinishedPurchase and
 * disposeWhenFinished check. A new purchase starts in requestPurchase, which launches
 * GooglePlayActivity, and its result comes back through onActivityResult to sendPurchaseNotify.
 * checkUnFinishedPurchase queries the inventory, consumes the first owned purchase, saves it in
 * the local table and notifies the server; when it cannot, checkUnFinishedPurchaseInDB resends the
 * stored rows. Most work runs as tasks on AGSHelper's fixed executor, and those tasks share the
 * singleton's fields.
 */
package com.norlavex.socialization.google.play;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSTools;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.base.Constants;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class GooglePlayHelper {

    /**
     * Created in checkState through initHelper and set back to null by disposeWhenFinished; while
     * it is null, checkUnFinishedPurchase goes straight to the stored rows.
     */
    private IabHelper iabHelper = null;
    private Activity gameActivity = null;
    private String publicKey = null;
    /**
     * Only written by the inventory loop, which logs the SKU it is about to consume.
     */
    private String currentSku = null;
    private String notifyUrl = null;
    /**
     * Request code of the last requestPurchase launch, -1 until one runs; onActivityResult only
     * accepts a result whose request code equals it.
     */
    private int currentRequestCode = -1;
    private String googleAppId = null;
    /**
     * Ready flag returned by isReady; true only after checkState has passed all three meta-data
     * checks.
     */
    private boolean checkState = false;

    private static GooglePlayHelper instance = null;

    private GooglePlayHelper() {
    }

    /**
     * Lazily creates the shared instance; synchronized so two first callers cannot each build one.
     */
    public static synchronized GooglePlayHelper getInstance() {
        if (null == instance) {
            instance = new GooglePlayHelper();
        }
        return instance;
    }

    /**
     * Handles the result of GooglePlayActivity: a success extra set is forwarded to the notify
     * server, anything else reports SubmitFailed. While the helper is not ready nothing happens,
     * not even a callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isReady()) {
            // Only the request code stored by requestPurchase, a resultCode of 0 and a non-null
            // Intent count as a purchase result; any other combination falls to the outer else and
            // reports failure.
            if (requestCode == currentRequestCode && resultCode == 0 && null != data) {
                String status = data.getStringExtra("status");
                // The activity marks success with the status extra; any other value reports
                // SubmitFailed.
                if (status.equals("success")) {
                    String orderId = data.getStringExtra("orderId");
                    String signature = data.getStringExtra("signature");
                    String purchaseData = data.getStringExtra("data");
                    String purchaseTime = data.getStringExtra("purchaseTime");

                    ContentValues notifyParams = new ContentValues();
                    notifyParams.put(IabDBConstants.FIELD_APP_ID, googleAppId);
                    notifyParams.put(IabDBConstants.FIELD_ORDER_ID, orderId);
                    notifyParams.put(IabDBConstants.FIELD_SIGNATURE, signature);
                    notifyParams.put(IabDBConstants.FIELD_DATA, purchaseData);
                    notifyParams.put(IabDBConstants.FIELD_PURCHASE_TIME, purchaseTime);
                    // Sent without first saving a local row, unlike onConsumeFinished; the order
                    // id is the key used for the delete after a successful reply.
                    sendPurchaseNotify(notifyParams, IabDBConstants.FIELD_ORDER_ID, orderId);
                } else {
                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                    }
                }
            } else {
                if (null != AGSHelper.onAGSDataSubmitCallback) {
                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                            AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                }
            }
        }
    }

    /**
     * Asks the IabHelper to dispose and drops the reference, so later recovery goes straight to
     * the stored rows. Does nothing when the helper is not ready.
     */
    public void disposeWhenFinished() {
        if (isReady()) {
            if (null != iabHelper) {
                iabHelper.disposeWhenFinished();
                iabHelper = null;
            }
        }
    }

    /**
     * Must run before the other methods: checks three meta-data values in order, stops at the
     * first failure and logs a result code, leaving the helper not ready.
     */
    public void checkState(Activity activity) {
        int payChannel = AppUtil.getAppMeta(activity).getInt("EGLS_PAY_CHANNEL", -1);
        // Only the GooglePlay pay channel enables this helper; a missing entry reads as -1 and
        // also disables it.
        if (payChannel != Constants.PayChannel.GooglePlay.ordinal()) {
            checkState = false;
            AGSLogUtil.printDebug("[GooglePlayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE + "]");
            return;
        }

        // The key is passed both to IabHelper and to GooglePlayActivity; an empty or missing value
        // disables the helper.
        publicKey = AppUtil.getAppMeta(activity).getString("CHANNEL_GOOGLE_PUBLIC_KEY", "");
        if (TextUtils.isEmpty(publicKey)) {
            checkState = false;
            AGSLogUtil.printDebug("[GooglePlayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM + "]");
            return;
        }

        int serverType = AppUtil.getAppMeta(activity).getInt("EGLS_SERVER_TYPE", -1);
        String defaultPassportPolicy = AGSTools.getDefaultPassortPolicy(serverType);
        // notifyUrl is built before the server type is checked, so it is set even when the check
        // below fails.
        notifyUrl = "http://" + defaultPassportPolicy + "/paycenter/google/notify";
        // Any negative server type, including the -1 default for a missing entry, leaves the
        // helper not ready.
        if (serverType < 0) {
            checkState = false;
            AGSLogUtil.printDebug("[GooglePlayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL + "]");
        } else {
            checkState = true;
            AGSLogUtil.printDebug("[GooglePlayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOGLE_PLAY_SUCCESS + "]");

            // Only on success are the activity, app id and IabHelper stored; the IabHelper is
            // created here, but its setup is first started by checkUnFinishedPurchase.
            this.gameActivity = activity;
            this.googleAppId = AGSHelper.getInstance().getPackageName();
            initHelper(activity, false);
        }
    }

    public boolean isReady() {
        return checkState;
    }

    /**
     * Launches GooglePlayActivity for one SKU with the order id, app id, public key and request
     * code as extras; onActivityResult later matches the returned result by that request code.
     */
    public void requestPurchase(final Activity activity, final String sku, final String orderId, final int requestCode) {
        if (isReady()) {
            // The order id is saved in shared preferences before the launch, so sendPurchaseNotify
            // can return it as eglsOrderId in the success result.
            FileUtil.setSPString(activity, "eglsOrderId", orderId);
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // Stored on the worker thread just before the launch, for the match in
                    // onActivityResult.
                    currentRequestCode = requestCode;
                    Intent intent = new Intent(activity, GooglePlayActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sku", sku);
                    bundle.putString("orderId", orderId);
                    bundle.putString("appId", googleAppId);
                    bundle.putString("payKey", publicKey);
                    bundle.putInt("requestCode", requestCode);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
    }

    /**
     * Recovers purchases the store still reports as owned, then hands over to the stored-row
     * resend when that path cannot go on.
     */
    public void checkUnFinishedPurchase() {
        if (isReady()) {
            AGSLogUtil.printDebug("[GooglePlayHelper - checkUnFinishedPurchase()]");
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // Three paths: with an IabHelper whose setup is done the inventory is queried
                    // at once; with one not yet set up, setup runs first and the query follows in
                    // its callback; with no IabHelper the stored rows are resent directly.
                    if (null != getIabHelper() && getIabHelper().getSetupDone()) {
                        try {
                            // The async query needs a looper on this worker thread
                            Looper.prepare();
                            getIabHelper().queryInventoryAsync(mGotInventoryListener);
                            // Looper.loop() runs this thread's message loop and does not return
                            // until the looper quits, so this worker thread stays in the loop
                            // after the query is started.
                            Looper.loop();
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                            LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS012);
                            checkUnFinishedPurchaseInDB();
                        }
                    } else if (null != getIabHelper()) {
                        getIabHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void onIabSetupFinished(IabResult result) {
                                // A failed setup also falls back to the stored rows.
                                if (!result.isSuccess()) {
                                    LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS013);
                                    checkUnFinishedPurchaseInDB();
                                } else {
                                    try {
                                        getIabHelper().queryInventoryAsync(mGotInventoryListener);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                        LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS014);
                                        checkUnFinishedPurchaseInDB();
                                    }
                                }
                            }
                        });
                    } else {
                        checkUnFinishedPurchaseInDB();
                    }
                }
            });
        }
    }

    /**
     * Resends every row of the local table on a worker thread, one per minute. sendPurchaseNotify
     * handles each outcome: after a 200 reply it deletes the row by order id, and on any other
     * code or an error it calls this method again, which resends every stored row.
     */
    private void checkUnFinishedPurchaseInDB() {
        if (isReady()) {
            AGSLogUtil.printDebug("[GooglePlayHelper - checkUnFinishedPurchaseInDB()]");
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // Opens the table through IabDBManager with the activity saved by checkState.
                    IabDBManager iabDBManager = new IabDBManager(gameActivity);
                    Cursor cursor = iabDBManager.tableSelectAll(IabDBConstants.TABLE_NAME_INFO);
                    // With a null cursor or an empty table nothing is sent; a non-null cursor is
                    // still closed below.
                    if (null != cursor && cursor.moveToFirst()) {
                        while (null != cursor && !cursor.isAfterLast()) {
                            String purchaseData = cursor.getString(cursor.getColumnIndex(IabDBConstants.FIELD_DATA));
                            String appId = cursor.getString(
                                    cursor.getColumnIndex(IabDBConstants.FIELD_APP_ID));
                            String orderId = cursor.getString(
                                    cursor.getColumnIndex(IabDBConstants.FIELD_ORDER_ID));
                            String signature = cursor.getString(
                                    cursor.getColumnIndex(IabDBConstants.FIELD_SIGNATURE));
                            String purchaseTime = cursor.getString(
                                    cursor.getColumnIndex(IabDBConstants.FIELD_PURCHASE_TIME));

                            ContentValues notifyParams = new ContentValues();
                            notifyParams.put(IabDBConstants.FIELD_APP_ID, appId);
                            notifyParams.put(IabDBConstants.FIELD_ORDER_ID, orderId);
                            notifyParams.put(IabDBConstants.FIELD_SIGNATURE, signature);
                            notifyParams.put(IabDBConstants.FIELD_DATA, purchaseData);
                            notifyParams.put(IabDBConstants.FIELD_PURCHASE_TIME, purchaseTime);
                            // The send is queued as its own executor task rather than run inline
                            // in this loop.
                            sendPurchaseNotify(notifyParams, IabDBConstants.FIELD_ORDER_ID, orderId);

                            // Wait a minute before resending the next stored purchase
                            try {
                                Thread.sleep(60000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // An interrupted sleep only shows a toast; the loop goes on to the
                                // next row.
                                LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS022);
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
    }

    /**
     * POSTs the purchase fields to notifyUrl and turns the reply into a callback code:
     * SubmitSuccess or SubmitFailed when the server answers 200, SubmitAgain plus a rescan of the
     * stored rows otherwise. primaryKey and primaryValue select the local row deleted after a 200
     * reply.
     */
    private void sendPurchaseNotify(final ContentValues notifyParams, final String primaryKey,
                                    final String primaryValue) {
        AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // With no notifyUrl nothing is sent and no callback fires.
                if (null != notifyUrl && notifyUrl.length() > 0) {
                    HttpURLConnection connection = null;
                    PrintWriter writer = null;
                    BufferedReader reader = null;
                    StringBuffer responseResult = new StringBuffer();
                    // The encoded parameters serve both as the logged query string and as the POST
                    // body.
                    String urlParamString = getUrlParamString(notifyParams);
                    AGSLogUtil.printDebug("[GooglePlayHelper - sendPurchaseNotify():notifyUrl = " + notifyUrl
                            + "?" + urlParamString + "]");
                    try {
                        URL url = new URL(notifyUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        // setDoOutput lets the connection send a body, which is written and
                        // flushed before the response code is read.
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestMethod("POST");
                        writer = new PrintWriter(connection.getOutputStream());
                        writer.print(urlParamString);
                        writer.flush();
                        int responseCode = connection.getResponseCode();
                        AGSLogUtil.printDebug("[GooglePlayHelper - sendPurchaseNotify():responseCode = " + responseCode + "]");
                        // Only a 200 reply is read; every other code goes to the retry branch
                        // below.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String sCurrentLine;
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while ((sCurrentLine = reader.readLine()) != null) {
                                responseResult.append(sCurrentLine);
                            }
                            AGSLogUtil.printDebug("[GooglePlayHelper - sendPurchaseNotify():responseResult = "
                                    + responseResult + "]");
                            // The lines of the body are joined without separators, and the result
                            // must equal "success" exactly to count as a plain success.
                            if (responseResult.toString().equals("success")) {
                                if (null != gameActivity && null != primaryKey && null != primaryValue) {
                                    IabDBManager iabDBManager = new IabDBManager(gameActivity);
                                    iabDBManager.tableDelete(IabDBConstants.TABLE_NAME_INFO,
                                            primaryKey + "=?", new String[]{primaryValue});
                                }
                                if (null != AGSHelper.onAGSDataSubmitCallback) {
                                    ContentValues resultParams = new ContentValues();
                                    // Returns the order id saved by requestPurchase, or an empty
                                    // string if none was saved.
                                    resultParams.put("eglsOrderId",
                                            FileUtil.getSPString(gameActivity,
                                                    "eglsOrderId", ""));
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                            AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(), resultParams);
                                }
                            } else if (notifyParams.getAsString(IabDBConstants.FIELD_DATA).contains(responseResult.toString())) {
                                // The server answered with a part of the purchase data
                                if (null != gameActivity && null != primaryKey && null != primaryValue) {
                                    IabDBManager iabDBManager = new IabDBManager(gameActivity);
                                    iabDBManager.tableDelete(IabDBConstants.TABLE_NAME_INFO,
                                            primaryKey + "=?", new String[]{primaryValue});
                                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                                        ContentValues resultParams = new ContentValues();
                                        // Here the reply itself is the fallback when no order id
                                        // was saved in preferences.
                                        resultParams.put("eglsOrderId",
                                                FileUtil.getSPString(gameActivity,
                                                        "eglsOrderId", responseResult.toString()));
                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                AGSGlobal.AGSOperationCode.SubmitSuccess.ordinal(), resultParams);
                                    }
                                } else {
                                    // Without gameActivity or a key, a matching reply is still
                                    // reported as SubmitFailed, and no row is deleted.
                                    if (null != AGSHelper.onAGSDataSubmitCallback) {
                                        AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                                AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                                    }
                                }
                            } else {
                                // Any other 200 reply still deletes the row, so that purchase is
                                // not resent, and the game gets SubmitFailed.
                                if (null != gameActivity && null != primaryKey && null != primaryValue) {
                                    IabDBManager iabDBManager = new IabDBManager(gameActivity);
                                    iabDBManager.tableDelete(IabDBConstants.TABLE_NAME_INFO,
                                            primaryKey + "=?", new String[]{primaryValue});
                                }
                                if (null != AGSHelper.onAGSDataSubmitCallback) {
                                    AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                            AGSGlobal.AGSOperationCode.SubmitFailed.ordinal(), null);
                                }
                            }
                        } else {
                            // A non-200 reply keeps the row, reports SubmitAgain and rescans the
                            // table, so every stored row is sent again.
                            if (null != AGSHelper.onAGSDataSubmitCallback) {
                                AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                        AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
                            }
                            checkUnFinishedPurchaseInDB();
                        }
                    } catch (Exception e) {
                        // Any exception while connecting, writing or reading gets the same retry
                        // handling as a non-200 reply.
                        AGSLogUtil.printDebug("[GooglePlayHelper - sendPurchaseNotify():e = " + e.getMessage() + "]");
                        if (null != AGSHelper.onAGSDataSubmitCallback) {
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(
                                    AGSGlobal.AGSOperationCode.SubmitAgain.ordinal(), null);
                        }
                        checkUnFinishedPurchaseInDB();
                    } finally {
                        // The connection is dropped and the streams are closed whatever the
                        // outcome; a failure while closing is only logged.
                        if (null != connection) {
                            connection.disconnect();
                        }
                        try {
                            if (null != writer) {
                                writer.close();
                            }
                            if (null != reader) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            AGSLogUtil.printDebug("[GooglePlayHelper - sendPurchaseNotify():ex = " + ex.getMessage() + "]");
                        }
                    }
                }
            }
        });
    }

    /**
     * Null before checkState succeeds or after disposeWhenFinished.
     */
    public IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * Uses the publicKey read in checkState, so that field must be set before this runs.
     */
    private void initHelper(Activity gameActivity, boolean debug) {
        iabHelper = new IabHelper(gameActivity, publicKey);
        iabHelper.enableDebugLogging(debug);
    }

    /**
     * Returns true for every purchase, so the inventory loop consumes the first owned SKU that has
     * a purchase record.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }

    /**
     * Builds the form body from five purchase fields in a fixed order, each URL-encoded as UTF-8;
     * extra_1 is left out. For appId "a.b" and orderId "X 1" it starts "appId=a.b&orderId=X+1&". A
     * missing field throws inside, shows a toast and returns what was built so far, and null or
     * empty params give an empty string.
     */
    private String getUrlParamString(ContentValues params) {
        StringBuffer ret = new StringBuffer();
        try {
            if (null != params && params.size() > 0) {
                String appId = params.get(IabDBConstants.FIELD_APP_ID).toString();
                ret.append(IabDBConstants.FIELD_APP_ID + "=" + URLEncoder.encode(appId, "utf-8") + "&");
                String orderId = params.get(IabDBConstants.FIELD_ORDER_ID).toString();
                ret.append(IabDBConstants.FIELD_ORDER_ID + "=" + URLEncoder.encode(orderId, "utf-8") + "&");
                String signature = params.get(IabDBConstants.FIELD_SIGNATURE).toString();
                ret.append(IabDBConstants.FIELD_SIGNATURE + "=" + URLEncoder.encode(signature, "utf-8") + "&");
                String data = params.get(IabDBConstants.FIELD_DATA).toString();
                ret.append(IabDBConstants.FIELD_DATA + "=" + URLEncoder.encode(data, "utf-8") + "&");
                String purchaseTime = params.get(IabDBConstants.FIELD_PURCHASE_TIME).toString();
                ret.append(IabDBConstants.FIELD_PURCHASE_TIME + "=" + URLEncoder.encode(purchaseTime, "utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS032);
        }
        return ret.toString();
    }

    /**
     * Runs when the inventory query ends: it consumes the first owned SKU that has a purchase and
     * stops there. A failed query, no owned SKUs, no matching purchase or an exception resends the
     * stored rows instead.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AGSLogUtil.printDebug("[GooglePlayHelper - onQueryInventoryFinished()]");
            if (result.isFailure()) {
                LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS001);
                checkUnFinishedPurchaseInDB();
                return;
            }

            List<String> skuList = inventory.getAllOwnedSkus();
            if (null != skuList && skuList.size() > 0) {
                try {
                    for (int i = 0; i < skuList.size(); i++) {
                        currentSku = skuList.get(i);
                        Purchase purchase = inventory.getPurchase(currentSku);
                        if (null != purchase && verifyDeveloperPayload(purchase)) {
                            AGSLogUtil.printDebug("[GooglePlayHelper - onQueryInventoryFinished():currentSku = " + currentSku + "]");
                            // Only one purchase is consumed per call, and on this path the stored
                            // rows are not resent; the notify for this purchase starts in
                            // mConsumeFinishedListener.
                            getIabHelper().consumeAsync(inventory.getPurchase(currentSku), mConsumeFinishedListener);
                            return;
                        }
                    }
                    checkUnFinishedPurchaseInDB();
                } catch (Exception e) {
                    LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS002);
                    AGSLogUtil.printDebug("[GooglePlayHelper - onQueryInventoryFinished():e = " + e.getMessage() + "]");
                    checkUnFinishedPurchaseInDB();
                }
            } else {
                checkUnFinishedPurchaseInDB();
            }
        }
    };

    /**
     * After a consume, saves the purchase to the local table before notifying the server, so a
     * failed send leaves a row that checkUnFinishedPurchaseInDB can resend.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            AGSLogUtil.printDebug("[GooglePlayHelper - onConsumeFinished()]");
            // The recorded purchase time is the device clock in milliseconds at consume time, not
            // a time taken from the purchase.
            String purchaseTime = System.currentTimeMillis() + "";

            if (null == purchase) {
                LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS003);
                return;
            }

            // Only a purchase whose state is 0 is saved and sent; any other state only shows a
            // toast.
            if (purchase.getPurchaseState() != 0) {
                LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS004);
                return;
            }

            if (result.isSuccess()) {
                try {
                    String signature = purchase.getSignature();
                    AGSLogUtil.printDebug("[GooglePlayHelper - onConsumeFinished():signature = " + signature + "]");
                    String data = purchase.getOriginalJson();
                    AGSLogUtil.printDebug("[GooglePlayHelper - onConsumeFinished():data = " + data + "]");
                    String orderId = purchase.getOrderId();
                    String developerPayload = purchase.getDeveloperPayload();
                    AGSLogUtil.printDebug("[GooglePlayHelper - onConsumeFinished():orderId = " + orderId + "]");

                    ContentValues notifyParams = new ContentValues();
                    notifyParams.put(IabDBConstants.FIELD_APP_ID, googleAppId);
                    notifyParams.put(IabDBConstants.FIELD_ORDER_ID, orderId);
                    notifyParams.put(IabDBConstants.FIELD_SIGNATURE, signature);
                    notifyParams.put(IabDBConstants.FIELD_DATA, data);
                    notifyParams.put(IabDBConstants.FIELD_PURCHASE_TIME, purchaseTime);
                    // extra_1 is the table's NOT NULL primary key, so the developer payload
                    // decides which row this purchase occupies.
                    notifyParams.put(IabDBConstants.FIELD_EXTRA_1, developerPayload);

                    IabDBManager iabDBManager = new IabDBManager(gameActivity);
                    iabDBManager.tableReplace(IabDBConstants.TABLE_NAME_INFO, null, notifyParams);
                    // The row is written and the database closed before the send, so the row
                    // already exists when sendPurchaseNotify deletes it by order id.
                    iabDBManager.closeDB();

                    sendPurchaseNotify(notifyParams, IabDBConstants.FIELD_ORDER_ID, orderId);
                } catch (Exception e) {
                    LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS005);
                    AGSLogUtil.printDebug("[GooglePlayHelper - onConsumeFinished():e = " + e.getMessage() + "]");
                }
            } else {
                // A failed consume saves nothing and sends nothing; only a toast is shown.
                LogUtil.toast(gameActivity, AGSLogUtil.ERROR_CODE_BS006);
            }
        }
    };

}
