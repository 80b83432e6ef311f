/*
 * Collects purchases keyed by sku, in the order they were added. A second purchase with the same
 * sku replaces the first but keeps its place. addPurchase is package-private, so inside this
 * package only IabHelper's query fills it. getAllOwnedSkus returns a copy of the keys.
 */
package com.norlavex.socialization.google.play;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases the billing service reports as owned, by sku.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
