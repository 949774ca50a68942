/*
 * Downloads the audio file of one title on the worker thread of an intent service and records the
 * result. onHandleIntent reads the title id from the intent, looks up the row, builds a form POST
 * with store name, sku and purchase proof read from the "purchases" preferences, and on a 200 or
 * 206 reply streams the body through downloadFile into the file that FileManager picks. Progress
 * is shared with the rest of the app through the download preferences keyed by title id and
 * through local broadcasts of EVENT_DOWNLOAD_UPDATE. Failures are logged and shown as a toast
 * posted to the main thread.
 */
package com.galrolia.library.audio.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.Util;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Downloads one title file from the download server and stores it via the FileManager.
 */
@SuppressWarnings({ "resource" })
public class DownloadService extends IntentService {

    public static final String INTENT_CATEGORY = "com.galrolia.audiobook.DOWNLOAD";
    public static final String EVENT_DOWNLOAD_UPDATE = "com.neighr.audio.download.update";

    public static final String DOWNLOAD_PREFERENCES = "download_preferences";

    // Values written under the "downloading:<id>" preference key.
    public static final int DOWNLOAD_STARTED = 1;
    public static final int DOWNLOAD_RUNNING = 2;
    public static final int DOWNLOAD_FINISHED = 3;
    public static final int DOWNLOAD_ERROR = 4;

    private static final String DOWNLOAD_EVENT_BASE = "com.neighr.audio.download";

    // Filter for EVENT_DOWNLOAD_UPDATE, to register receivers with LocalBroadcastManager for
    // progress events.
    public static final IntentFilter DOWNLOAD_EVENT_FILTER = new IntentFilter();

    static {
        DOWNLOAD_EVENT_FILTER.addAction(EVENT_DOWNLOAD_UPDATE);
    }

    /**
     * Bundle argument for the intent. The title id, must reference an entry in the title table.
     */
    public static final String BUNDLE_TITLE_ID_KEY = "title_id";

    private static final String TAG = "DownloadService";

    // 0x40000 = 262144 bytes per read buffer; a single read may return fewer bytes.
    private static final int BUFFER_SIZE = 0x40000; // 256 kB
    // A progress event is sent only when the read counter exceeds this: with 25 the first event
    // goes out on the 27th read, then on every 26th read after that.
    private static final int SEND_THRESHOLD = 25;

    // These three are set in onCreate and used by every onHandleIntent call.
    private DatabaseHelper helper;
    private FileManager fileManager;
    private String store;

    // Built when the service is constructed on the main thread, so toasts posted from the worker
    // thread run on the main looper.
    private final Handler handler = new Handler();

    private static final String POST_FIELD_OS = "os";
    private static final String POST_FIELD_SKU = "product";
    private static final String POST_FIELD_SIGNATURE = "signature";
    private static final String POST_FIELD_DATA = "data";
    private static final String POST_FIELD_USER_ID = "userid";
    private static final String POST_FIELD_TOKEN = "purchasetoken";
    private static final String POST_FIELD_PAYMENT_ID = "paymentid";
    private static final String POST_FIELD_PURCHASE_ID = "purchaseid";
    private static final String POST_FIELD_IAP_VERSION = "iapversion";
    // Placeholders sent when no stored purchase data replaces them.
    private static final String POST_INITIAL_VALUE_DATA = "transaction not found";
    private static final String POST_INITIAL_VALUE_SIGNATURE = "transaction not found";
    private static final String POST_INITIAL_VALUE_TOKEN = "transaction not found";
    private static final String POST_INITIAL_VALUE_USER_ID = "";
    
    private static final String POST_IAP_VERSION = "2";


    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        helper = DatabaseHelper.with(this);
        fileManager = FileManager.with(this);
        store = Util.getStore(this);
    }

    // False when there is no active network or it is not connected.
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, for example on a restart; nothing is done
        // then.
        if (intent == null) {
            return;
        }

        if (!isNetworkAvailable()) {
            handler.post(new ToastRunnable(getString(R.string.not_connected)));
            return;
        }

        // A missing extra gives 0; if no row has that id, the exception below is thrown and caught
        // as a general failure.
        final long id = intent.getLongExtra(BUNDLE_TITLE_ID_KEY, 0);

        try {
            Dao<Title, Long> titlesDao = helper.getTitleDao();
            Title title = titlesDao.queryForId(id);

            if (title == null) {
                throw new Exception("Title does not exist");
            }

            String urlString = getString(R.string.download_url);
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "AndroidApp/" + getString(R.string.app_name));
            HttpPost httpPost = new HttpPost(urlString);

            String sku = title.sku;
            // For this store the sku is sent with the mixed-case segment; replace changes every
            // occurrence.
            if ("amazon".equals(store)) {
                sku = title.sku.replace(".abibleen", ".abibleEN");
            }

            // The capacity is only a hint; the list ends up with nine pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair(POST_FIELD_OS, store));
            nameValuePairs.add(new BasicNameValuePair(POST_FIELD_SKU, sku));
            
            SharedPreferences purchasePreferences = getSharedPreferences("purchases", Context.MODE_PRIVATE);

            NameValuePair dataNameValue = new BasicNameValuePair(POST_FIELD_DATA, POST_INITIAL_VALUE_DATA);
            NameValuePair signatureNameValue = new BasicNameValuePair(POST_FIELD_SIGNATURE, POST_INITIAL_VALUE_SIGNATURE);
            NameValuePair userIdNameValue = new BasicNameValuePair(POST_FIELD_USER_ID, purchasePreferences.getString("currentUserId", POST_INITIAL_VALUE_USER_ID));
            NameValuePair tokenNameValue = new BasicNameValuePair(POST_FIELD_TOKEN, POST_INITIAL_VALUE_TOKEN);
            NameValuePair paymentIdNameValue = new BasicNameValuePair(POST_FIELD_PAYMENT_ID, "");
            NameValuePair purchaseIdNameValue = new BasicNameValuePair(POST_FIELD_PURCHASE_ID, "");

            Log.d(TAG, "Getting SKU " + sku);
            // The product field was already added with the title's own sku, so this reassignment
            // only chooses which purchase's stored proof is sent: the required purchase, or the
            // bundle sku when the bundle is marked purchased.
            if (!title.free) {
                sku = title.requiresPurchaseOf;
                String allSku = getString(R.string.all_audio_books_sku);
                if (purchasePreferences.getBoolean("purchased:" + allSku, false)) {
                    sku = allSku;
                }

                // Each store sends different proof: a receipt token, a payment and purchase id
                // pair, or by default the original JSON and signature, used only when both are
                // non-empty.
                if ("amazon".equals(store)) {
                    String token = purchasePreferences.getString("receipt:" + sku, "");
                    tokenNameValue = new BasicNameValuePair(POST_FIELD_TOKEN, token);
                } else if ("samsung".equals(store)) {
                    String paymentId = purchasePreferences.getString("paymentId:" + sku, "");
                    String purchaseId = purchasePreferences.getString("purchaseId:" + sku, "");
                    paymentIdNameValue = new BasicNameValuePair(POST_FIELD_PAYMENT_ID, paymentId);
                    purchaseIdNameValue = new BasicNameValuePair(POST_FIELD_PURCHASE_ID, purchaseId);
                } else {
                    String signature = purchasePreferences.getString("signature:" + sku, "");
                    String json = purchasePreferences.getString("originalJson:" + sku, "");
                    if (!TextUtils.isEmpty(signature) && !TextUtils.isEmpty(json)) {
                        dataNameValue = new BasicNameValuePair(POST_FIELD_DATA, json);
                        signatureNameValue = new BasicNameValuePair(POST_FIELD_SIGNATURE, signature);
                    }
                }
            }

            // Every placeholder or replaced value is sent, so the server always receives all
            // fields.
            nameValuePairs.add(dataNameValue);
            nameValuePairs.add(signatureNameValue);
            nameValuePairs.add(tokenNameValue);
            nameValuePairs.add(userIdNameValue);
            nameValuePairs.add(paymentIdNameValue);
            nameValuePairs.add(purchaseIdNameValue);
            nameValuePairs.add(new BasicNameValuePair(POST_FIELD_IAP_VERSION, POST_IAP_VERSION));

            // The form body is URL-encoded using ISO-8859-1.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-1");

            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            // getContentLength is negative when the server gives no length, so the size check
            // below then never fails.
            final long fileSize = response.getEntity().getContentLength();

            int responseCode = response.getStatusLine().getStatusCode();
            // Any other status is read fully, logged and turned into an IOException, so it ends in
            // the same toast path.
            if (responseCode == 200 || responseCode == 206) {
                File outFile = fileManager.getOutputFile(fileManager.skuToPath(title.sku), fileSize);
                InputStream inputStream = response.getEntity().getContent();

                Log.d(TAG, "Downloading to " + outFile.getAbsolutePath());
                downloadFile(inputStream, outFile, title, fileSize);

                // A short file leaves the row not marked downloaded.
                if (outFile.length() < fileSize) {
                    throw new IOException("Download incomplete!");
                }

                title.storageType = fileManager.DEFAULT_STORAGE;
                title.downloaded = true;

                titlesDao.update(title);

                // On success the title is marked downloaded and its transient progress keys are
                // cleared.
                getSharedPreferences(DOWNLOAD_PREFERENCES, MODE_PRIVATE).edit()
                                                                        .putBoolean("downloaded:" + title.id, true)
                                                                        .remove("downloading:" + title.id)
                                                                        .remove("size:" + title.id)
                                                                        .remove("progress:" + title.id)
                                                                        .commit();

                sendUpdateEvent(title.id);
            } else {
                ByteArrayOutputStream errorContent = new ByteArrayOutputStream();
                response.getEntity().writeTo(errorContent);
                Log.i(TAG, "Content: " + errorContent.toString());
                throw new IOException("non-success HTTP answer: " + responseCode);
            }

        } catch (IOException e) {
            Log.e(TAG, "Problem with IO stuff", e);
            handler.post(new ToastRunnable(getString(R.string.download_failed)));
        } catch (SQLException e) {
            Log.e(TAG, "Database Problem", e);
            handler.post(new ToastRunnable(getString(R.string.download_failed)));
        } catch (Exception e) {
            Log.e(TAG, "General exception", e);
            handler.post(new ToastRunnable(getString(R.string.download_failed)));
        }

        // Runs after success and after any caught failure, so the running, size and progress keys
        // never outlive this call.
        getSharedPreferences(DOWNLOAD_PREFERENCES, MODE_PRIVATE).edit()
                                                                .remove("downloading:" + id)
                                                                .remove("size:" + id)
                                                                .remove("progress:" + id)
                                                                .commit();

        // This final broadcast has no titleId extra, so receivers get a general refresh.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EVENT_DOWNLOAD_UPDATE));
    }

    // Replaces any existing file, creates the parent directories and the file, marks the title
    // RUNNING with its size, then copies the stream and finally marks it FINISHED. Exceptions
    // reach onHandleIntent, so FINISHED is written only when the whole stream was copied.
    @SuppressLint("CommitPrefEdits")
    private void downloadFile(@NonNull InputStream is, @NonNull File outFile, @NonNull Title title, long contentLength) throws IOException,
                                                                                                                               android.database.SQLException {
        SharedPreferences prefs = getSharedPreferences(DOWNLOAD_PREFERENCES, MODE_PRIVATE);

        if (outFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outFile.delete();
        }

        // mkdirs returns false when the directory already exists, hence the second check.
        if (!outFile.getParentFile().mkdirs() && !outFile.getParentFile().exists()) {
            throw new IOException("Can't create directory of file " + outFile.getAbsolutePath());
        }

        if (!outFile.createNewFile()) {
            throw new IOException("Can't create file " + outFile.getAbsolutePath());
        }

        FileOutputStream os = new FileOutputStream(outFile);

        Log.d(TAG, "Starting download of " + outFile.getAbsolutePath());

        prefs.edit()
             .putInt("downloading:" + title.id, DOWNLOAD_RUNNING)
             .putLong("size:" + title.id, contentLength)
             .putLong("progress:" + title.id, 0L)
             .commit();
        // Receivers can read size and zero progress from preferences as soon as this event
        // arrives.
        sendUpdateEvent(title.id);

        long downloadProgress = 0;
        int counter = 0; // Counter to limit the events to send
        byte[] buffer = new byte[BUFFER_SIZE];
        int size;
        // The file is closed even when a read or write fails partway.
        try {
            while ((size = is.read(buffer)) != -1) {
                os.write(buffer, 0, size);
                downloadProgress += size;

                // Progress is committed after every read, so readers of the preferences see
                // current byte counts even between the throttled events.
                prefs.edit().putLong("progress:" + title.id, downloadProgress).commit();

                if (counter > SEND_THRESHOLD) {
                    sendUpdateEvent(title.id);
                    counter = 0;
                }
                counter++;
            }
        } finally {
            os.close();
        }

        prefs.edit().putInt("downloading:" + title.id, DOWNLOAD_FINISHED).commit();
        sendUpdateEvent(title.id);
        Log.d(TAG, "Done downloading of " + outFile.getAbsolutePath());
    }

    // Carries the title id as "titleId" so receivers can tell which download changed.
    private void sendUpdateEvent(long id) {
        Intent event = new Intent(EVENT_DOWNLOAD_UPDATE);
        event.putExtra("titleId", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);

    }

    // Shows a short toast with the given text when run; posted through the handler so it runs on
    // the main thread.
    private class ToastRunnable implements Runnable {

        String text;

        public ToastRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
