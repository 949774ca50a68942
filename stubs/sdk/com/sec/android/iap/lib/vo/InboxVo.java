// Stand-in for the Samsung in-app purchase library's InboxVo (the stand-in's inbox is empty, so it
// never creates one).
package com.sec.android.iap.lib.vo;

public class InboxVo {
    private String itemId;
    private String paymentId;

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String dump() {
        return "ItemId: " + itemId + ", PaymentId: " + paymentId;
    }
}
