/*
 * Stand-in for the part of Android that Robolectric does not play for this app: the installer
 * that the store check reads, the storage's free space, the started services (run as the system
 * would), PlaybackService's bindings (answered with the real service), each media source's
 * duration, and the passing of queued work and time. Used by the start command and the tests.
 */
package apphost;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.util.IabHelper;
import com.galrolia.library.audio.service.PlaybackService;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** Duration that every media source reports, in milliseconds. */
    public static final int DURATION = 3 * 60 * 1000;

    private static final ThreadPoolExecutor BACKGROUND = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    public static Application app;
    public static PlaybackService playback;
    /** Whether started services run while the host settles; a test may hold them back to look at them. */
    public static boolean runServices;

    private Host() {
    }

    /**
     * Sets up a fresh device: the app's process-wide singletons and the stores' purchases are
     * cleared, the given installer ("google", "amazon" or "samsung") is recorded, PlaybackService
     * is bound to the real service.
     */
    public static Application install(String store) throws Exception {
        app = RuntimeEnvironment.getApplication();
        runServices = true;
        clearStatics();
        IabHelper.forgetPurchases();
        PurchasingService.forgetPurchases();
        SamsungIapHelper.forgetPurchases();
        if ("amazon".equals(store)) {
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        } else if ("samsung".equals(store)) {
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.sec.android.app.samsungapps");
        }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 900000, 900000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);

        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        playback = controller.get();
        IBinder binder = playback.onBind(new Intent(app, PlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        return app;
    }

    /** The app's singletons and playback state outlive a test in Robolectric's class loader. */
    private static void clearStatics() throws Exception {
        setStatic("com.galrolia.library.audio.model.database.DatabaseHelper", "instance", null);
        setStatic("com.galrolia.library.audio.model.file.FileManager", "instance", null);
        setStatic("com.galrolia.library.audio.fragment.CrossbarFragment$CrossbarLoader", "responseCache", null);
        setStatic("com.galrolia.library.audio.service.PlaybackService", "mediaPlayer", null);
        setStatic("com.galrolia.library.audio.service.PlaybackService", "playingTitleId", 0L);
        Field song = PlaybackService.class.getDeclaredField("currentSong");
        song.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicReference<?>) song.get(null)).set(null);
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the activity that the manifest's launcher intent names, lets the splash time pass
     * and returns the activity that it opened.
     */
    public static Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        settle();
        pass(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(nextClass, next).setup().get();
        settle();
        return main;
    }

    /** Runs every service that the app has started since the last call, in order. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends IntentService> controller =
                        Robolectric.buildService((Class<? extends IntentService>) serviceClass, intent).create();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            }
        }
    }

    /** Lets the work queued on the main thread, in the background and in started services finish. */
    public static void settle() throws Exception {
        until(() -> true);
    }

    /** Runs queued work until nothing is left to do and the condition holds. */
    public static void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5 || !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (runServices) {
                runStartedServices();
            }
            boolean busy = BACKGROUND.getActiveCount() > 0 || loaders().getActiveCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** The pool that the support library's loaders run on. */
    private static ThreadPoolExecutor loaders() throws Exception {
        Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        pool.setAccessible(true);
        return (ThreadPoolExecutor) pool.get(null);
    }

    /** Lets the given time pass on the main thread's clock, then settles. */
    public static void pass(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }
}
