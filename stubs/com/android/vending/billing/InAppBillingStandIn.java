/*
 * Stand-in for the Google Play Store's billing service, which a device's store app hosts. It is plain:
 * it holds no key and pays for nothing by itself, so every buy answers USER_CANCELED (1). Only a
 * test's own setPurchase(sku, purchaseData, signature) makes the next buy of that sku answer with
 * that purchase (data and signature as the store would send them), which is then owned until
 * consumed. The buy screen's PendingIntent carries the screen's answer as its extras.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> paid = new HashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void setPurchase(String sku, String purchaseData, String signature) {
        paid.put(sku, new String[]{purchaseData, signature});
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") answer 3 here, though the Play Store supports them at API 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        String[] purchase = paid.remove(sku);
        if (null == purchase) {
            screen.putExtra("RESPONSE_CODE", 1);
        } else {
            owned.put(sku, purchase);
            screen.putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                    .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        }
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuationToken are ignored: every owned purchase comes in one page, with no
        // continuation token.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            try {
                if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return 0;
                }
            } catch (JSONException e) {
                return 6;
            }
        }
        return 8;
    }
}
