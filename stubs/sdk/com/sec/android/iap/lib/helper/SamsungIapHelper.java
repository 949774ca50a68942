// Stand-in for the Samsung in-app purchase library (SamsungIapHelper): answers unpaid, later on the
// main thread. Item lists hold the items that a test priced, the inbox the payments confirmed since
// the last forgetPurchases(), every payment is cancelled unless a test confirmed it.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SamsungIapHelper {
    private static final Map<String, String> testPrices = new HashMap<>();
    private static final ArrayList<InboxVo> inbox = new ArrayList<>();
    private static boolean confirmNext;

    /** For tests only: gives an item id a price text (null takes it away). Nothing in the app calls this. */
    public static void setTestPrice(String itemId, String price) {
        testPrices.put(itemId, price);
    }

    /** For tests only: the store confirms the next payment. Nothing in the app calls this. */
    public static void confirmNextPurchase() {
        confirmNext = true;
    }

    /** For the host's fresh device: the store holds no purchases. Nothing in the app calls this. */
    public static void forgetPurchases() {
        inbox.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public void getItemList(String groupId, int startNum, int endNum, String itemType, int mode,
                            final OnGetItemListener listener) {
        final ArrayList<ItemVo> items = new ArrayList<>();
        for (Map.Entry<String, String> price : testPrices.entrySet()) {
            if (price.getValue() != null) {
                items.add(new ItemVo(price.getKey(), price.getValue()));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(0, ""), items);
            }
        });
    }

    public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate,
                                 final OnGetInboxListener listener) {
        final ArrayList<InboxVo> items = new ArrayList<>(inbox);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(0, ""), items);
            }
        });
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        final PurchaseVo purchase = confirmNext
                ? new PurchaseVo(itemId, UUID.randomUUID().toString(), UUID.randomUUID().toString()) : null;
        if (purchase != null) {
            inbox.add(new InboxVo(itemId, purchase.getPaymentId()));
        }
        confirmNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(purchase != null ? new ErrorVo(0, "") : new ErrorVo(1, "Payment cancelled"), purchase);
            }
        });
    }
}
