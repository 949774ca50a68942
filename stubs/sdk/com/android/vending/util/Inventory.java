// Stand-in for the Google Play in-app billing helper's Inventory: sku details (only for skus a
// test priced) and the purchases that the store confirmed.
package com.android.vending.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
