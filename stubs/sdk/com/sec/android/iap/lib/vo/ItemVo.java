// Stand-in for the Samsung in-app purchase library's ItemVo: an item id and its price text (the
// stand-in's item lists are empty, so it never creates one).
package com.sec.android.iap.lib.vo;

public class ItemVo {
    private String itemId;
    private String itemPriceString;

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }
}
