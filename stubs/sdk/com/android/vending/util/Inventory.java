// Stand-in for the Google Play in-app billing helper's Inventory: sku details (only for skus a
// test priced), never a purchase.
package com.android.vending.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
