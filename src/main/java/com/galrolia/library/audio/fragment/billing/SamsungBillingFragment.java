/*
 * Connects Samsung in-app purchasing to the app's billing preferences. On creation it gets the IAP
 * helper and starts a background task that reads purchasable titles from the database. Each
 * title's "group/item" Samsung code is split into a static map keyed by the app's own SKU. When
 * loading finishes, the item list is requested and, two seconds later, the purchase inbox.
 * Listener callbacks rebuild the group/item pair from returned ids, find the app SKU by reverse
 * lookup, store prices, purchased flags and payment or purchase ids in billing preferences, and
 * pass SKUs that have a purchase id to a task that posts them to a registration server.
 */
package com.galrolia.library.audio.fragment.billing;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SamsungBillingFragment extends BillingFragment {
    private static final String TAG = "SamsungBillingFragment";
    /**
     * The same constant goes to the helper factory and to getItemList, so both calls use one mode
     * value.
     */
    private static final int MODE = 0;
    /**
     * Static, so entries outlive any single fragment instance; entries are only added, and put
     * overwrites an existing SKU.
     */
    private static final Map<String,SamsungSkuInfo> samsungSkus = new HashMap<>(); // Map Main SKU to Samsung SKU
    /**
     * Set from whichever valid title the loading loop handles last; that single group is then used
     * for both the item list and inbox queries.
     */
    private static String groupId;

    private SamsungIapHelper iapHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is obtained before loading starts so startPurchase has it; onPostExecute
        // fetches it again only if it is still null.
        iapHelper = SamsungIapHelper.getInstance(getContext(), MODE);
        // Loading runs off the main thread because it queries the database; until it finishes, the
        // SKU map may be empty.
        new LoadSamsungSkuListTask().execute();
    }

    @Override
    public void startPurchase(@NonNull String sku) {
        // A SKU fails this lookup if loading has not finished or its title had no usable
        // "group/item" code; the purchase is then only logged.
        if (samsungSkus.containsKey(sku)) {
            SamsungSkuInfo info = samsungSkus.get(sku);
            // The listener keeps the group id so onPayment can rebuild the SamsungSkuInfo value
            // for the reverse lookup.
            iapHelper.startPayment(info.groupId, info.itemId, true, new SamsungListener(info.groupId));
        } else {
            Log.d(TAG, "Error finding itemId for sku " + sku);
        }
    }

    private class LoadSamsungSkuListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<Title> purchasable = null;
            try {
                Dao<Title, Long> titlesDao = DatabaseHelper.with(getContext()).getTitleDao();
                // Selects titles whose iap column equals true; if the query throws, purchasable
                // stays null and the loop below is skipped.
                purchasable = titlesDao.queryForEq("iap", true);
            } catch (SQLException e) {
                Log.e(TAG, "Problem loading database", e);
            }

            if (purchasable != null) {
                for (Title title: purchasable) {
                    String samsungSku = title.samsungSku;
                    if (!TextUtils.isEmpty(samsungSku)) {
                        // Limit 2 splits only at the first slash, so "grp/item/x" gives "grp" and
                        // "item/x"; a code with no slash gives one element and is skipped.
                        String[] split = samsungSku.split("/", 2);
                        if (split.length == 2) {
                            samsungSkus.put(title.sku, new SamsungSkuInfo(split[0], split[1]));
                            groupId = split[0];
                            Log.d(TAG, "Registered SKU " + title.sku + " with " + title.samsungSku);
                        }
                    } else {
                        Log.d(TAG, "No Samsung SKU found");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (iapHelper == null) {
                iapHelper = SamsungIapHelper.getInstance(getContext(), MODE);
            }

            // Results arrive in SamsungListener.onGetItem, which stores a price per matched SKU;
            // the numeric arguments are passed as they stand.
            iapHelper.getItemList (groupId, 1, 50, "01", MODE, new SamsungListener(groupId));

            // Query the inbox after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The inbox range ends at today's date, formatted in the same eight-digit
                    // year-month-day form as the fixed start value.
                    Date d = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String today = sdf.format(d);
                    iapHelper.getItemInboxList(groupId, 1, 50, "20130101", today, new SamsungListener(groupId));
                }
            }, 2000);
        }
    }

    /**
     * One class serves the item-list, inbox and payment callbacks; each instance is bound to the
     * group id used to rebuild lookup keys.
     */
    private class SamsungListener implements OnGetItemListener, OnGetInboxListener, OnPaymentListener {
        private final String groupId;

        public SamsungListener(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public void onGetItem(ErrorVo _errorVO, ArrayList<ItemVo> _itemList) {
            Log.d(TAG, "onGetItem");

            // An error code of 0 is treated as success; any other code goes to the toast branch.
            if ( _errorVO.getErrorCode() == 0 ) {
                Log.d(TAG, _errorVO.getErrorString());
                if (_itemList != null && _itemList.size() > 0) {
                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    for (ItemVo item : _itemList) {
                        SamsungSkuInfo info = new SamsungSkuInfo(groupId, item.getItemId());
                        // containsValue and getKeyByValue both scan the map linearly using
                        // SamsungSkuInfo.equals; if two SKUs share a pair, the first one found in
                        // iteration wins.
                        if (samsungSkus.containsValue(info)) {
                            String sku = getKeyByValue(samsungSkus, info);
                            // Prices are stored under "price:" plus the app SKU, so readers of
                            // billing preferences need no Samsung ids.
                            editor.putString("price:" + sku, item.getItemPriceString());
                        } else {
                            Log.d(TAG, "Value " + info + " not on the list");
                        }
                    }
                    editor.apply();
                }
            } else {
                Log.d(TAG, _errorVO.getErrorString());
                // The toast is posted through runOnUiThread so it is shown on the main thread
                // whichever thread delivered the callback.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(),
                                _errorVO.getErrorString(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
            Log.d(TAG, "onGetItemInbox");

            if ( _errorVO.getErrorCode() == 0 ) {
                Log.d(TAG, "Got items");
                if (_inboxList != null && _inboxList.size() > 0) {
                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    // Collects only SKUs that already have a stored purchaseId, because the
                    // registration form needs both ids for each entry.
                    List<String> skus = new ArrayList<>(_inboxList.size());
                    for (InboxVo item: _inboxList) {
                        Log.d(TAG, item.dump());
                        SamsungSkuInfo info = new SamsungSkuInfo(groupId, item.getItemId());
                        if (samsungSkus.containsValue(info)) {
                            String sku = getKeyByValue(samsungSkus, info);
                            editor.putBoolean("purchased:" + sku, true);
                            editor.putString("paymentId:" + sku, item.getPaymentId());
                            // The inbox path never writes purchaseId, so a SKU qualifies here only
                            // if onPayment stored one earlier.
                            if (getBillingPreferences().contains("purchaseId:" + sku)) {
                                skus.add(sku);
                            }
                            Log.d(TAG, "Purchase of " + sku + " (" + info + ") found");
                        } else {
                            Log.d(TAG, "Value " + info + " not on the list");
                        }
                    }
                    // commit writes synchronously before the registration task reads paymentId and
                    // purchaseId back from the same preferences.
                    editor.commit();
                    // Runs even when no SKU qualified, so an empty form can be posted.
                    new RegisterPurchaseTask().execute(skus.toArray(new String[]{}));
                    // The listener is told only after preferences are written, so a refresh sees
                    // the new purchased flags.
                    if (getListener() != null) {
                        getListener().onInventoryRefreshDone();
                    }
                } else {
                    // With an empty inbox no preference changes, no registration and no listener
                    // call take place.
                    Log.d(TAG, "Inbox was empty!");
                }
            } else {
                Log.d(TAG, _errorVO.getErrorString());
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(),
                                _errorVO.getErrorString(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
            if ( _errorVO.getErrorCode() == 0 ) {
                Log.d(TAG, _errorVO.getErrorString());
                // A success result without a payment id is ignored entirely: nothing is stored and
                // the listener is not notified.
                if (!TextUtils.isEmpty(_purchaseVO.getPaymentId())) {
                    SharedPreferences.Editor editor = getBillingPreferences().edit();
                    SamsungSkuInfo info = new SamsungSkuInfo(groupId, _purchaseVO.getItemId());
                    // Stays null when the item is not in the map; the commit below then writes
                    // nothing and registration is skipped.
                    String sku = null;
                    if (samsungSkus.containsValue(info)) {
                        sku = getKeyByValue(samsungSkus, info);
                        editor.putBoolean("purchased:" + sku, true);
                        editor.putString("purchaseId:" + sku, _purchaseVO.getPurchaseId());
                        editor.putString("paymentId:" + sku, _purchaseVO.getPaymentId());
                        Log.d(TAG, "Purchase of " + sku + " (" + info + ") successful");
                    } else {
                        Log.d(TAG, "Value " + info + " not on the list");
                    }
                    editor.commit();
                    if (!TextUtils.isEmpty(sku)) {
                        new RegisterPurchaseTask().execute(sku);
                    }
                    if (getListener() != null) {
                        getListener().onInventoryRefreshDone();
                    }
                }
            } else {
                Log.d(TAG, _errorVO.getErrorString());
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(),
                                _errorVO.getErrorString(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private class RegisterPurchaseTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Each execution builds a new client and sends one POST covering every SKU given.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://purchases.example/oaa/samsreg.php");
            SharedPreferences prefs = getBillingPreferences();
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                int i = 0;
                for (String sku: params) {
                    // SKUs without a purchaseId are skipped and use no index, so indices stay
                    // dense: for A (has id), B (none), C (has id), A gets index 0 and C gets index
                    // 1.
                    if (prefs.contains("purchaseId:" + sku)) {
                        nameValuePairs.add(new BasicNameValuePair("paymentId[" + i + "]", prefs.getString("paymentId:" + sku, "")));
                        nameValuePairs.add(new BasicNameValuePair("purchaseId[" + i + "]", prefs.getString("purchaseId:" + sku, "")));
                        i++;
                    }
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);
            } catch (Exception e) {
                Log.e(TAG, "Problem sending registration", e);
            }

            return null;
        }
    }

    /**
     * Map value pairing a group and an item; equality and hash use both fields, so instances
     * rebuilt from callback data match stored ones.
     */
    private static final class SamsungSkuInfo implements Serializable {
        public final String groupId;
        public final String itemId;

        /**
         * Both must be non-null because equals and hashCode dereference them without checks.
         */
        public SamsungSkuInfo(@NonNull String groupId, @NonNull String itemId) {
            this.groupId = groupId;
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SamsungSkuInfo that = (SamsungSkuInfo) o;

            if (!groupId.equals(that.groupId)) return false;
            if (!itemId.equals(that.itemId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = groupId.hashCode();
            // Combines the two field hashes with the usual multiplier 31, matching the fields
            // compared in equals.
            result = 31 * result + itemId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Used in log messages and mirrors the "group/item" form stored on titles, wrapped in
            // brackets.
            return "[" + groupId + "/" + itemId + "]";
        }
    }

    //Reverse-lookup map for getting a key from a value
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Linear scan that returns the first key in map iteration order whose value equals the
        // argument, or null if none; value must not be null.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
