/*
 * Shows a splash layout while a background task imports the bundled title list from a raw JSON
 * resource into the titles table, then starts the file service and opens the main screen. The
 * import runs only when the app's version name differs from the one saved in this activity's
 * preferences after the last import. The task returns its own duration so that onPostExecute can
 * keep the splash up for at least SPLASH_DELAY in total.
 */
package com.galrolia.library.audio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.service.FileService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class SplashActivity extends Activity {
    /**
     * Preference key for the version name of the last import; a match with the running version
     * lets the task skip the import.
     */
    private static final String KEY_VERSION = "version";
    private static final String TAG = "SplashActivity";
    /**
     * Minimum splash time in milliseconds, measured against the task's own duration.
     */
    private static final long SPLASH_DELAY = 1500L;

    private final Gson gson = new Gson();

    /**
     * Returns elapsed milliseconds rather than data; the value is used only to size the splash
     * delay.
     */
    private class LoadContentTask extends AsyncTask<Void, Void, Long> {
        @Override
        @SuppressLint("CommitPrefEdits")
        protected Long doInBackground(Void... voids) {
            long start = System.currentTimeMillis();

            final SharedPreferences sp = getPreferences(MODE_PRIVATE);

            final SharedPreferences downloadSp = getSharedPreferences("download_preferences", MODE_PRIVATE);

            // The download preferences are wiped on every launch, before the version check, so
            // this happens even when the import is skipped; commit() writes synchronously, which
            // suits this background thread.
            downloadSp.edit()
                    .clear()
                    .commit();

            // Stays null if the package lookup fails; then the check below is skipped and the
            // import runs on every launch.
            String version = null;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Own name not found", e);
            }

            if (!TextUtils.isEmpty(version)) {
                String vs = sp.getString(KEY_VERSION, null);
                if (vs != null && TextUtils.equals(vs, version)) {
                    return System.currentTimeMillis() - start;
                }
            }

            // The anonymous TypeToken subclass captures List<Title> so that Gson builds Title
            // elements.
            final Type t = new TypeToken<List<Title>>() {
            }.getType();

            final InputStream is = getResources().openRawResource(R.raw.content);
            final InputStreamReader isr = new InputStreamReader(is);

            final List<Title> titles = gson.fromJson(isr, t);

            DatabaseHelper h = DatabaseHelper.with(SplashActivity.this);

            try {
                isr.close();
                final Dao<Title, Long> titleDao = h.getTitleDao();
                // All rows are written through a single batch call on the title DAO rather than as
                // separate statements.
                titleDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (Title title : titles) {
                            // INSERT OR REPLACE overwrites the catalogue columns of an existing
                            // id, while the two COALESCE subqueries carry over that row's
                            // storageType and downloaded values; a new id gets NULL and 0. Path is
                            // always set to null and booleans are bound as "1"/"0" strings. For
                            // example, a title with id 7 already marked downloaded keeps
                            // downloaded = 1 after the refresh.
                            titleDao.executeRaw("INSERT OR REPLACE INTO titles (id, sku, path, sort, name, info, " +
                                            "downloadable, iap, parentId, samsungSku, highlight, price, free, hasChildren" +
                                            ", requiresPurchaseOf, storageType, downloaded) " +
                                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, " +
                                            "COALESCE((SELECT storageType FROM titles WHERE id = " + title.id + "), NULL), " +
                                            "COALESCE((SELECT downloaded FROM titles WHERE id = " + title.id + "), 0))",
                                    Long.toString(title.id), title.sku, null /* path */, Long.toString(title.sort), title.name, title.info,
                                    title.downloadable ? "1" : "0",
                                    title.iap ? "1" : "0",
                                    Long.toString(title.parentId),
                                    title.samsungSku,
                                    title.highlight ? "1" : "0",
                                    Float.toString(title.price),
                                    title.free ? "1" : "0",
                                    title.hasChildren ? "1" : "0",
                                    title.requiresPurchaseOf
                            );
                        }

                        return null;
                    }
                });
            } catch (SQLException e) {
                // Errors are logged, and no version is stored below, so the next launch imports
                // again.
                Log.e(TAG, "Shouldn't happen", e);
                version = null;
            } catch (Exception e) {
                Log.e(TAG, "Shouldn't happen as well", e);
                version = null;
            }

            sp.edit()
                    .putString(KEY_VERSION, version)
                    .apply();

            return System.currentTimeMillis() - start;
        }

        @Override
        protected void onPostExecute(final Long timeTaken) {
            super.onPostExecute(timeTaken);

            Log.v(TAG, "Time taken: " + timeTaken);

            // The file service is started only after the import has finished, before MainActivity
            // is scheduled.
            startService(new Intent(SplashActivity.this, FileService.class));

            // Pads the splash to at least SPLASH_DELAY: a 400 ms task gives a 1100 ms delay, while
            // a 2000 ms task gives a delay of 1 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
            }, timeTaken > SPLASH_DELAY ? 1 : (SPLASH_DELAY - timeTaken));
        }

    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The task runs on every onStart, not only on creation, so coming back to this activity
        // repeats the check and schedules MainActivity again.
        new LoadContentTask().execute();
    }
}
