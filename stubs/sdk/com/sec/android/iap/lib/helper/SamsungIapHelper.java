// Stand-in for the Samsung in-app purchase library (SamsungIapHelper): answers unpaid, later on the
// main thread. Item lists and the inbox are empty, every payment is cancelled unless a test
// confirmed it.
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
import java.util.UUID;

public class SamsungIapHelper {
    private static boolean confirmNext;

    /** For tests only: the store confirms the next payment. Nothing in the app calls this. */
    public static void confirmNextPurchase() {
        confirmNext = true;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public void getItemList(String groupId, int startNum, int endNum, String itemType, int mode,
                            final OnGetItemListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>());
            }
        });
    }

    public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate,
                                 final OnGetInboxListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
            }
        });
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        final PurchaseVo purchase = confirmNext
                ? new PurchaseVo(itemId, UUID.randomUUID().toString(), UUID.randomUUID().toString()) : null;
        confirmNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(purchase != null ? new ErrorVo(0, "") : new ErrorVo(1, "Payment cancelled"), purchase);
            }
        });
    }
}
