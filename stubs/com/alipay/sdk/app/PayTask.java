// Stand-in for the Alipay SDK: PayTask. checkAccountIfExist() is true when the Alipay app
// ("com.eg.android.AlipayGphone") is installed on the device. There is no Alipay server here, so
// pay(orderInfo) answers "resultStatus={...};memo={...};result={...}" with:
//   9000 (paid, result = the orderInfo) only for an orderInfo a test marked with the static hook
//        PayTask.setPaid(String orderInfo)  (PayTask.clearPaid() forgets them all);
//   4000 (order failed, result empty) for a null or empty orderInfo;
//   6001 (not paid / cancelled by user, result empty) otherwise.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public class PayTask {

    private static final Set<String> paidOrders = new HashSet<String>();

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: marks orderInfo as paid. */
    public static synchronized void setPaid(String orderInfo) {
        paidOrders.add(orderInfo);
    }

    /** Test hook: forgets every order marked paid. */
    public static synchronized void clearPaid() {
        paidOrders.clear();
    }

    private static synchronized boolean isPaid(String orderInfo) {
        return paidOrders.contains(orderInfo);
    }

    public boolean checkAccountIfExist() {
        try {
            return activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Answers at once with no pay screen, unlike Alipay, which shows its payment screen and blocks
     * until the user is done.
     */
    public String pay(String orderInfo) {
        if (orderInfo == null || orderInfo.length() == 0) {
            return answer("4000", "order failed", "");
        }
        if (isPaid(orderInfo)) {
            return answer("9000", "paid", orderInfo);
        }
        return answer("6001", "not paid", "");
    }

    private static String answer(String status, String memo, String result) {
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
