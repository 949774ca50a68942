/*
 * Checks downloads end to end against the local server. The row's download button fetches a free
 * title into the file its sku maps to, then marks it downloaded in the table and in
 * download_preferences, broadcasts updates and turns the row to play. A refused download or a
 * missing network leaves every mark unset and shows a toast. The last three tests send title 5
 * through the service and check which values from the purchases preferences each store puts in the
 * form the server records.
 */
package com.galrolia.library.audio.service;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.file.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import apphost.Host;
import stubserver.StandInServer;

import static com.galrolia.library.audio.activity.MainActivityTest.click;
import static com.galrolia.library.audio.activity.MainActivityTest.icon;
import static com.galrolia.library.audio.activity.MainActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for all of the category's rows
public class DownloadServiceTest {

    /**
     * The value a form field carries when no stored purchase supplies one.
     */
    private static final String NONE = "transaction not found";
    /**
     * The sku of title 5, the paid story.
     */
    private static final String THREE = "library.all.stories.three";

    private StandInServer server;
    private Application app;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The store name is passed to install, and the server runs before the app launches.
     */
    private Activity launch(String store) throws Exception {
        app = Host.install(store);
        server = StandInServer.start();
        return Host.launch();
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    private static Activity openStories(Activity main) throws Exception {
        click(row(main, "Short stories"));
        return main;
    }

    /** Taps the row's special button, which must offer a download. */
    private static void clickDownload(View row) throws Exception {
        assertEquals(R.drawable.ic_action_download, icon(row));
        click(row.findViewById(R.id.btnSpecial));
    }

    /** Sends title 5 through the service and returns the form the server got. */
    private Map<String, String> form() throws Exception {
        // Starts the service directly with the title id, bypassing the row's button.
        app.startService(new Intent(app, DownloadService.class).putExtra("title_id", 5L));
        Host.settle();
        List<Map<String, String>> downloads = server.downloads();
        // The server keeps every request, so the last entry is the one just sent.
        Map<String, String> form = downloads.get(downloads.size() - 1);
        assertEquals(THREE, form.get("product"));
        return form;
    }

    // The download button fetches a free title, marks it downloaded, and the row turns to play.
    @Test
    public void downloadButtonStoresFreeTitleAndRowShowsPlay() throws Exception {
        Activity main = openStories(launch("google"));
        AtomicInteger updates = new AtomicInteger();
        // Counts every broadcast the service sends on its download filter.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, DownloadService.DOWNLOAD_EVENT_FILTER);
        clickDownload(row(main, "Story one"));

        FileManager files = FileManager.with(app);
        File file = files.getFile(files.skuToPath("library.all.stories.one"));
        // The stored file must match the server's data byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/server/data/files/library.all.stories.one.mp3")),
                Files.readAllBytes(file.toPath()));
        assertTrue(DatabaseHelper.with(app).getTitleDao().queryForId(3L).downloaded);
        // Only the finished mark remains; no in-progress key is left behind.
        assertEquals(Map.of("downloaded:3", true), prefs(DownloadService.DOWNLOAD_PREFERENCES).getAll());
        assertTrue(updates.get() > 0);
        assertEquals(R.drawable.ic_action_play, icon(row(main, "Story one")));
    }

    // A download the server refuses (paid track 5) shows the failure toast and marks nothing.
    @Test
    public void refusedDownloadToastsFailureAndMarksNothing() throws Exception {
        Activity main = launch("google");
        // Marking the sku as purchased makes the row offer a download, which the server then
        // refuses.
        prefs("purchases").edit().putBoolean("purchased:" + THREE, true).commit();
        clickDownload(row(openStories(main), "Story three"));

        // Exactly one request went out.
        assertEquals(1, server.downloads().size());
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(DatabaseHelper.with(app).getTitleDao().queryForId(5L).downloaded);
        assertTrue(prefs(DownloadService.DOWNLOAD_PREFERENCES).getAll().isEmpty());
        assertEquals(R.drawable.ic_action_download, icon(row(main, "Story three")));
    }

    // Offline, neither the row's button nor the service makes a request; both show not_connected.
    @Test
    public void offlineDownloadMakesNoRequest() throws Exception {
        Activity main = openStories(launch("google"));
        // With no active network the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With services left unrun, any start would stay queued, so the empty queue below shows
        // the button started no service.
        Host.runServices = false;
        clickDownload(row(main, "Story one"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

        // Cleared so the next check cannot pass on the button's toast.
        ShadowToast.reset();
        // This time the service runs, so its own connection check is the one tested.
        Host.runServices = true;
        app.startService(new Intent(app, DownloadService.class).putExtra("title_id", 3L));
        Host.settle();
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(server.downloads().isEmpty());
        assertTrue(prefs(DownloadService.DOWNLOAD_PREFERENCES).getAll().isEmpty());
    }

    // Google: data and signature go out only as a pair; with one missing both keep the default.
    @Test
    public void googleSendsDataAndSignatureOnlyAsPair() throws Exception {
        launch("google");
        prefs("purchases").edit().putString("signature:" + THREE, "sig").putString("originalJson:" + THREE, "json").commit();
        Map<String, String> form = form();
        assertEquals("google", form.get("os"));
        assertEquals("json", form.get("data"));
        assertEquals("sig", form.get("signature"));
        // No purchase token is sent for Google.
        assertEquals(NONE, form.get("purchasetoken"));

        // Each pass restores both values and then removes one; the form must then carry NONE for
        // both data and signature.
        for (String missing : new String[] {"originalJson:", "signature:"}) {
            prefs("purchases").edit().putString("signature:" + THREE, "sig").putString("originalJson:" + THREE, "json")
                    .remove(missing + THREE).commit();
            form = form();
            // The removed prefix is the assertion message, so a failure names the case.
            assertEquals(missing, NONE, form.get("data"));
            assertEquals(missing, NONE, form.get("signature"));
        }
    }

    // Amazon: the token is the stored receipt; a purchase of all books picks its receipt instead.
    @Test
    public void amazonSendsReceiptAndAllBooksPurchaseWins() throws Exception {
        launch("amazon");
        prefs("purchases").edit().putString("receipt:" + THREE, "r3").putString("receipt:library.all", "rAll").commit();
        Map<String, String> form = form();
        assertEquals("amazon", form.get("os"));
        assertEquals("r3", form.get("purchasetoken"));
        assertEquals("local-user", form.get("userid"));
        // The data field is left at NONE for Amazon.
        assertEquals(NONE, form.get("data"));

        // Once all books are marked purchased, their receipt replaces the title's own.
        prefs("purchases").edit().putBoolean("purchased:library.all", true).commit();
        assertEquals("rAll", form().get("purchasetoken"));
    }

    // Samsung: payment and purchase ids come from the stored purchase.
    @Test
    public void samsungSendsPaymentAndPurchaseIds() throws Exception {
        launch("samsung");
        prefs("purchases").edit().putString("paymentId:" + THREE, "pay").putString("purchaseId:" + THREE, "buy").commit();
        Map<String, String> form = form();
        assertEquals("samsung", form.get("os"));
        assertEquals("pay", form.get("paymentid"));
        assertEquals("buy", form.get("purchaseid"));
        // No purchase token is sent for Samsung.
        assertEquals(NONE, form.get("purchasetoken"));
    }
}
