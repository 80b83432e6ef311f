/*
 * Gates Alipay payments on a channel value read from the app's metadata and runs the payment SDK
 * calls on the shared thread pool owned by AGSHelper. checkState must run first: until it sets the
 * flag, isReady is false, requestPurchase and checkAccountIfExist do nothing, and
 * checkInstallation returns false. A purchase runs PayTask.pay on a pool thread and splits the
 * returned string on ";" to find the status. It maps that status to an AGSOperationCode ordinal
 * and reports it through AGSHelper's static data-submit callback.
 */
package com.norlavex.socialization.alipay;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.base.Constants;
import com.norlavex.support.utils.AppUtil;

/**
 * 阿里支付助手
 */
public class AliPayHelper {
    private static AliPayHelper instance;
    /**
     * Set only by checkState, so it stays false until checkState has run once.
     */
    private boolean checkState = false;

    private AliPayHelper() {
    }

    /**
     * 获取单一实例-单一接口
     *
     * @return AliPayHelper
     */
    public static synchronized AliPayHelper getInstance() {
        if (null == instance) {
            instance = new AliPayHelper();
        }
        return instance;
    }

    /**
     * 检测阿里支付状态
     *
     * @param activity Activity
     */
    public void checkState(Activity activity) {
        Bundle metaData = AppUtil.getAppMeta(activity);
        // A missing key yields 0. The comparison is against the enum ordinal, so reordering
        // Constants.PayChannel changes which stored number enables Alipay.
        int channel = metaData.getInt("EGLS_PAY_CHANNEL", 0);
        if (channel != Constants.PayChannel.EGLS.ordinal()) {
            checkState = false;
            // Logs the numeric code 2 (WITHOUT_ABLE) here and 0 (SUCCESS) below; only the flag
            // changes, and no callback fires.
            AGSLogUtil.printDebug("[AliPayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ALIPAY_WITHOUT_ABLE + "]");
        } else {
            checkState = true;
            AGSLogUtil.printDebug("[AliPayHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_ALIPAY_SUCCESS + "]");
        }
    }

    /**
     * 阿里支付状态
     *
     * @return boolean
     */
    public boolean isReady() {
        return checkState;
    }

    /**
     * 请求支付（充值）
     *
     * @param activity  Activity
     * @param orderInfo 拼接好的订单字符串
     */
    public void requestPurchase(final Activity activity, final String orderInfo) {
        if (isReady()) {
            // The work runs on a pool thread, so this method returns at once and the outcome
            // reaches the caller only through AGSHelper.onAGSDataSubmitCallback, on that pool
            // thread.
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    // With no account found, nothing further happens and no callback is made.
                    if (alipay.checkAccountIfExist()) {
                        String result = alipay.pay(orderInfo);

                        String resultStatus = null;
                        // For example "resultStatus={9000};memo={};result={...}" splits into three
                        // parts; the first contains "resultStatus", the text between its braces is
                        // "9000", and that becomes resultStatus.
                        String[] resultSplits = result.split(";");
                        for (int r = 0; r < resultSplits.length; r++) {
                            if (resultSplits[r].contains("resultStatus")) {
                                int start = resultSplits[r].indexOf("{");
                                int end = resultSplits[r].indexOf("}");
                                // Without a brace pair in that order, resultStatus stays null,
                                // which falls to SubmitFailed below.
                                if (start >= 0 && end > start) {
                                    resultStatus = resultSplits[r].substring(start + 1, end);
                                }
                            }
                            if (resultSplits[r].contains("memo")) {
                                String msg = resultSplits[r].substring(resultSplits[r].indexOf("{") + 1, resultSplits[r].indexOf("}"));
                                AGSLogUtil.printDebug("[AliPayHelper - requestPurchase():msg = " + msg + "]");
                            }
                        }

                        if (null != AGSHelper.onAGSDataSubmitCallback) {
                            ContentValues contentValues = new ContentValues();
                            // The order id is always sent as an empty string from this path.
                            contentValues.put("eglsOrderId", "");
                            AGSGlobal.AGSOperationCode operationCode;
                            // "9000" gives SubmitSuccess (ordinal 3) and "6001" gives SubmitCancel
                            // (ordinal 4); any other value, null included, gives SubmitFailed
                            // (ordinal 5).
                            if ("9000".equals(resultStatus)) {
                                operationCode = AGSGlobal.AGSOperationCode.SubmitSuccess;
                            } else if ("6001".equals(resultStatus)) {
                                operationCode = AGSGlobal.AGSOperationCode.SubmitCancel;
                            } else {
                                operationCode = AGSGlobal.AGSOperationCode.SubmitFailed;
                            }
                            AGSHelper.onAGSDataSubmitCallback.onDataSubmit(operationCode.ordinal(), contentValues);
                        }
                    }
                }
            });
        }
    }

    /**
     * 检测是否已安装服务App
     *
     * @param activity Activity
     * @return boolean
     */
    public boolean checkInstallation(Activity activity) {
        if (isReady()) {
            PackageInfo packageInfo;
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so the
                // catch below is the normal "not installed" result, not only an error path.
                packageInfo = activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);

                if (null != packageInfo) {
                    return true;
                }

                return false;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 检测是否有支付宝账号
     *
     * @param activity 目前activity
     * @param callback CheckAccountIfExistCallback
     */
    public void checkAccountIfExist(final Activity activity, final CheckAccountIfExistCallback callback) {
        if (isReady()) {
            // The callback runs on a pool thread, and is never called when isReady is false, so
            // callers waiting on it get no answer in that case.
            AGSHelper.getInstance().getFixedExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    boolean exist = alipay.checkAccountIfExist();
                    if (null != callback) {
                        callback.onCallback(exist);
                    }
                }
            });
        }
    }

    /**
     * 检测是否有支付宝账号
     */
    public interface CheckAccountIfExistCallback {
        void onCallback(boolean exist);
    }
}
