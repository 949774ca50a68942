// Stand-in for the Samsung in-app purchase library (SamsungIapHelper): answers unpaid, later on the
// main thread. Item lists hold only items a test priced, the inbox is empty, every payment cancelled.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SamsungIapHelper {
    private static final Map<String, String> testPrices = new LinkedHashMap<>();

    /** For tests only: gives an item id a price (null takes it away). Nothing in the app calls this. */
    public static void setTestPrice(String itemId, String price) {
        testPrices.put(itemId, price);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public void getItemList(String groupId, int startNum, int endNum, String itemType, int mode,
                            final OnGetItemListener listener) {
        final ArrayList<ItemVo> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : testPrices.entrySet()) {
            if (entry.getValue() != null) {
                items.add(new ItemVo(entry.getKey(), entry.getValue()));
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
            }
        });
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(1, "Payment cancelled"), null);
            }
        });
    }
}
