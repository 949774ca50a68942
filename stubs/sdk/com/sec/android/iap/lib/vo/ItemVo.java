// Stand-in for the Samsung in-app purchase library's ItemVo: an item id and its price text.
package com.sec.android.iap.lib.vo;

public class ItemVo {
    private final String itemId;
    private final String itemPriceString;

    public ItemVo(String itemId, String itemPriceString) {
        this.itemId = itemId;
        this.itemPriceString = itemPriceString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }
}
