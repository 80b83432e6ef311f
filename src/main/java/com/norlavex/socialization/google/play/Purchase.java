/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw JSON and the signature as
 * well. Missing fields do not throw: optString gives an empty string and optInt gives 0. An absent
 * purchaseToken therefore makes IabHelper.consume refuse the purchase without calling the service.
 * Only malformed JSON throws JSONException. The constructor and getToken are package-private, so
 * purchases are created and consumed only inside this package.
 */
package com.norlavex.socialization.google.play;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the signed purchase data (JSON) and its signature.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    String getToken() {
        return token;
    }
}
