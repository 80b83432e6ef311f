// Stand-in for the OneStore (SK planet) IAP SDK: IapPlugin. There is no OneStore client or server
// here, so every purchase answers UNPAID ({"result":{"code":"1001","message":"not paid"}}, no txid
// or receipt) unless a test has recorded it first with the static hook
//     IapPlugin.setPurchase(String productId, String txid, String receipt)
// (IapPlugin.clearPurchases() forgets them all). For a recorded product, sendPaymentRequest answers
// {"result":{"code":"0000","message":"paid","txid":...,"receipt":...}}; sendCommandPurchaseHistory
// answers "0000" with the txid/receipt of the first recorded purchase among the product ids given,
// or "0000" without txid/receipt when none of them was recorded. The callback is called
// synchronously, before the method returns. The mode ("development"/"release") changes nothing.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }

    // productId -> {txid, receipt}, in the order the test recorded them.
    private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
    private static int lastRequestId = 0;

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    /** Test hook: marks productId as paid with the given txid and receipt. */
    public static synchronized void setPurchase(String productId, String txid, String receipt) {
        purchases.put(productId, new String[] { txid, receipt });
    }

    /** Test hook: forgets every recorded purchase. */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
            String bpInfo, RequestCallback cb) {
        String reqId = nextRequestId();
        String[] paid;
        synchronized (IapPlugin.class) {
            paid = productId == null ? null : purchases.get(productId);
        }
        if (paid != null) {
            answer(cb, reqId, "0000", "paid", paid);
        } else {
            answer(cb, reqId, "1001", "not paid", null);
        }
        Bundle bundle = new Bundle();
        bundle.putString("req.id", reqId);
        return bundle;
    }

    public String sendCommandPurchaseHistory(RequestCallback cb, ProcessType type, String appId,
            String[] productIds) {
        String reqId = nextRequestId();
        String[] found = null;
        if (productIds != null) {
            List<String> wanted = Arrays.asList(productIds);
            synchronized (IapPlugin.class) {
                for (Map.Entry<String, String[]> e : purchases.entrySet()) {
                    if (wanted.contains(e.getKey())) {
                        found = e.getValue();
                        break;
                    }
                }
            }
        }
        answer(cb, reqId, "0000", found != null ? "purchase found" : "no purchase", found);
        return reqId;
    }

    private static synchronized String nextRequestId() {
        lastRequestId++;
        return "req-" + lastRequestId;
    }

    private static void answer(RequestCallback cb, String reqId, String code, String message,
            String[] purchase) {
        if (cb == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            if (purchase != null) {
                result.put("txid", purchase[0]);
                result.put("receipt", purchase[1]);
            }
            JSONObject json = new JSONObject();
            json.put("result", result);
            cb.onResponse(new IapResponse(json.toString()));
        } catch (JSONException e) {
            cb.onError(reqId, "9999", e.getMessage());
        }
    }
}
