// Stand-in for the Amazon in-app purchasing SDK (PurchasingService): answers unpaid, later on the
// main thread. A local user, the receipts of the purchases confirmed since the last
// forgetPurchases(), prices only for skus a test priced, every purchase FAILED unless a test
// confirmed it.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, String> testPrices = new HashMap<>();
    private static PurchasingListener listener;
    private static boolean confirmNext;
    private static final List<Receipt> receipts = new ArrayList<>();

    /** For tests only: gives a sku a price (null takes it away). Nothing in the app calls this. */
    public static void setTestPrice(String sku, String price) {
        testPrices.put(sku, price);
    }

    /** For tests only: the store confirms the next purchase. Nothing in the app calls this. */
    public static void confirmNextPurchase() {
        confirmNext = true;
    }

    /** For the host's fresh device: the store holds no purchases. Nothing in the app calls this. */
    public static void forgetPurchases() {
        receipts.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                new UserData("local-user", "US"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts), false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        if (skus != null) {
            for (String sku : skus) {
                if (testPrices.get(sku) != null) {
                    products.put(sku, new Product(testPrices.get(sku)));
                } else {
                    unavailable.add(sku);
                }
            }
        }
        final ProductDataResponse response = new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response;
        if (confirmNext) {
            Receipt receipt = new Receipt(sku, UUID.randomUUID().toString(), false);
            receipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        confirmNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }
}
