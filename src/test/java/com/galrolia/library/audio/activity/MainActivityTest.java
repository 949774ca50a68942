package com.galrolia.library.audio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.util.IabHelper;
import com.galrolia.library.audio.R;
import com.galrolia.library.audio.fragment.billing.AmazonBillingFragment;
import com.galrolia.library.audio.fragment.billing.GoogleBillingFragment;
import com.galrolia.library.audio.fragment.billing.SamsungBillingFragment;
import com.galrolia.library.audio.fragment.PlayerFragment;
import com.galrolia.library.audio.fragment.TimerFragment;
import com.galrolia.library.audio.fragment.TitleListFragment;
import com.galrolia.library.audio.model.file.FileManager;
import com.galrolia.library.audio.service.PlaybackService;
import com.galrolia.library.audio.thread.TimeTimer;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apphost.Host;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen does, driven through the real fragments from a launcher start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {

    /** Puts the track files of the given skus where FileManager finds them, before the launch. */
    static void addFiles(String... skus) throws Exception {
        FileManager files = FileManager.with(Host.app);
        for (String sku : skus) {
            File file = files.getOutputFile(files.skuToPath(sku));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[16]);
            }
        }
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /** The shown row of the title with the given name. */
    public static View row(Activity activity, String name) {
        return list(activity).getChildAt(names(activity).indexOf(name));
    }

    /** The image that the row's special button shows. */
    public static int icon(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.btnSpecial)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the view and lets what it starts finish. */
    public static void click(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void browsesTopLevelAndCategory() throws Exception {
        Host.install("google");
        MainActivity activity = (MainActivity) Host.launch();
        assertEquals(Arrays.asList("Short stories", "Welcome"), names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_all_card).getVisibility());
        assertEquals("9.99 \u20ac", text(activity, R.id.btn_all_items_price));

        click(row(activity, "Short stories"));
        assertEquals(Arrays.asList("Story one", "Story two", "Story three"), names(activity));
        assertEquals("Short stories", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        Host.settle();
        assertEquals(Arrays.asList("Short stories", "Welcome"), names(activity));
        assertEquals("Audio Library", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void playsChosenTitleAndPauses() throws Exception {
        Host.install("google");
        // A last title that is not downloaded: the player starts empty.
        Host.app.getSharedPreferences(PlayerFragment.SONG_PREFERENCES, 0).edit()
                .putLong(PlayerFragment.KEY_LAST_TITLE_ID, 5).commit();
        MainActivity activity = (MainActivity) Host.launch();
        assertEquals("00:00", text(activity, R.id.songTotalDurationLabel));

        click(row(activity, "Welcome").findViewById(R.id.btnSpecial));
        assertTrue(PlaybackService.isPlaying());
        assertEquals(6, PlaybackService.getCurrentTitle().id);
        assertEquals("Welcome", text(activity, R.id.songTitle));
        assertEquals("03:00", text(activity, R.id.songTotalDurationLabel));

        click(activity.findViewById(R.id.btnPlay));
        assertFalse(PlaybackService.isPlaying());
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() throws Exception {
        Host.install("google");
        addFiles("library.all.stories.one", "library.all.stories.two");
        MainActivity activity = (MainActivity) Host.launch();
        click(row(activity, "Welcome"));
        click(activity.findViewById(R.id.btnNext));
        assertEquals("End of playlist", ShadowToast.getTextOfLatestToast());

        click(row(activity, "Short stories"));
        click(row(activity, "Story one"));
        click(activity.findViewById(R.id.btnNext));
        assertEquals(4, PlaybackService.getCurrentTitle().id);
        assertTrue(PlaybackService.isPlaying());
        click(activity.findViewById(R.id.btnPrevious));
        assertEquals(3, PlaybackService.getCurrentTitle().id);

        click(activity.findViewById(R.id.btnNext));
        click(activity.findViewById(R.id.btnNext));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TitleListFragment);
        assertEquals(Arrays.asList("Story one", "Story two", "Story three"), names(activity));
    }

    @Test
    public void downloadsAllPurchasedMissingTitles() throws Exception {
        Host.install("google");
        addFiles("library.all.stories.one");
        MainActivity activity = (MainActivity) Host.launch();
        Host.runServices = false;
        activity.showTitleList(2);
        Host.settle();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_download_all).isVisible());

        menu.performIdentifierAction(R.id.action_download_all, 0);
        Host.settle();
        // Story one is downloaded and Story three unpaid: only Story two is fetched.
        List<Long> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(Host.app).getNextStartedService()) != null) {
            started.add(intent.getLongExtra("title_id", 0));
        }
        assertEquals(Arrays.asList(4L), started);
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() throws Exception {
        Host.install("google");
        MainActivity activity = (MainActivity) Host.launch();
        final View indicator = activity.findViewById(R.id.timeIndicator).findViewById(android.R.id.text1);
        menu(activity).performIdentifierAction(R.id.action_timer, 0);
        Host.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimerFragment);

        click(activity.findViewById(R.id.btnTimerStartStop));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        click(activity.findViewById(R.id.btnTimerStartStop));
        assertEquals(View.GONE, indicator.getVisibility());

        click(activity.findViewById(R.id.btnPlay));
        assertTrue(PlaybackService.isPlaying());
        activity.startNewTimeTimer(0, 0);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        Host.until(() -> !PlaybackService.isPlaying() && indicator.getVisibility() == View.GONE);

        // A timer cancelled while it sleeps no longer runs.
        TimeTimer cancelled = new TimeTimer(60000, activity);
        cancelled.start();
        Host.until(cancelled::isRunning);
        cancelled.interrupt();
        cancelled.join();
        assertFalse(cancelled.isRunning());
    }

    /** Gives the all-books title a price in each store's stand-in (null takes it away). */
    static void priceAllBooks(String price) {
        IabHelper.setTestPrice("library.all", price);
        PurchasingService.setTestPrice("library.all", price);
        SamsungIapHelper.setTestPrice("000001000001", price);
    }

    @After
    public void clearPrices() {
        priceAllBooks(null);
    }

    /**
     * The store's billing fragment is held, the store's all-books price is recorded and, after a
     * refresh, reaches the shown buy-all card (not for Samsung, whose item list brings prices
     * without a refresh), a paid title keeps its price button, and a purchase attempt leaves it
     * locked.
     */
    private static void purchaseFails(String store, Class<?> billing, String allBooksPrice) throws Exception {
        Host.install(store);
        priceAllBooks(allBooksPrice);
        MainActivity activity = (MainActivity) Host.launch();
        Host.pass(Duration.ofSeconds(2));
        assertEquals(billing, activity.getSupportFragmentManager().findFragmentByTag("billing").getClass());
        assertEquals(allBooksPrice, Host.app.getSharedPreferences("purchases", 0).getString("price:library.all", null));
        if (billing != SamsungBillingFragment.class) {
            assertEquals(allBooksPrice, text(activity, R.id.btn_all_items_price));
        }

        click(row(activity, "Short stories"));
        View price = row(activity, "Story three").findViewById(R.id.btnPrice);
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals("1.99 \u20ac", ((TextView) price).getText().toString());
        click(price);
        answerPurchaseScreen(activity, Activity.RESULT_CANCELED);
        assertEquals(View.VISIBLE, row(activity, "Story three").findViewById(R.id.btnPrice).getVisibility());
    }

    /** Answers the store's purchase screen, where the store opened one (Google's), as Android would. */
    private static void answerPurchaseScreen(MainActivity activity, int resultCode) throws Exception {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen != null) {
            shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent());
            Host.settle();
        }
    }

    /**
     * A purchase of all books through the buy-all card that the store confirms is recorded in the
     * "purchases" preferences with the store's proof under each of the given keys, and the paid
     * Story three then offers a download. The app's own mark of it is then dropped and the app
     * started again, and the store gives the purchase back.
     */
    private static SharedPreferences purchaseConfirmed(String store, String... proofKeys) throws Exception {
        Host.install(store);
        MainActivity activity = (MainActivity) Host.launch();
        Host.pass(Duration.ofSeconds(2));
        click(activity.findViewById(R.id.btn_all_items_price));
        answerPurchaseScreen(activity, Activity.RESULT_OK);
        SharedPreferences purchases = Host.app.getSharedPreferences("purchases", 0);
        assertPurchased(activity, purchases, proofKeys);

        purchases.edit().remove("purchased:library.all").commit();
        activity = (MainActivity) Host.launch();
        Host.pass(Duration.ofSeconds(2));
        assertPurchased(activity, purchases, proofKeys);
        return purchases;
    }

    private static void assertPurchased(MainActivity activity, SharedPreferences purchases, String... proofKeys)
            throws Exception {
        assertTrue(purchases.getBoolean("purchased:library.all", false));
        for (String key : proofKeys) {
            assertFalse(key, purchases.getString(key + ":library.all", "").isEmpty());
        }
        click(row(activity, "Short stories"));
        View story = row(activity, "Story three");
        assertEquals(View.VISIBLE, story.findViewById(R.id.btnSpecial).getVisibility());
        assertEquals(R.drawable.ic_action_download, icon(story));
    }

    @Test
    public void googlePurchaseIsRecorded() throws Exception {
        IabHelper.confirmNextPurchase();
        purchaseConfirmed("google", "signature", "originalJson");
    }

    @Test
    public void amazonPurchaseIsRecorded() throws Exception {
        PurchasingService.confirmNextPurchase();
        purchaseConfirmed("amazon", "receipt");
    }

    @Test
    public void samsungPurchaseIsRecordedAndRegistered() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            SamsungIapHelper.confirmNextPurchase();
            SharedPreferences purchases = purchaseConfirmed("samsung", "paymentId", "purchaseId");
            String pair = purchases.getString("paymentId:library.all", "") + "/"
                    + purchases.getString("purchaseId:library.all", "");
            assertEquals(Arrays.asList(pair, pair), server.registrations());
        } finally {
            server.stop();
        }
    }

    @Test
    public void googlePurchaseIsCancelled() throws Exception {
        purchaseFails("google", GoogleBillingFragment.class, "7,77 X");
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonPurchaseFails() throws Exception {
        purchaseFails("amazon", AmazonBillingFragment.class, "6,66 Y");
    }

    @Test
    public void samsungPurchaseIsCancelled() throws Exception {
        purchaseFails("samsung", SamsungBillingFragment.class, "5,55 Z");
    }
}
