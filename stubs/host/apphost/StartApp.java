/*
 * The start command (README): with the stand-in server up, launches the app in its host,
 * Robolectric, as a launcher tap would, then prints what the main screen shows and writes a
 * picture of it to target/screen.png. The installer comes from the system property "installer"
 * (google, amazon or samsung). It is no test: it asserts nothing.
 */
package apphost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrolia.library.audio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Host.install(System.getProperty("installer", "google"));
            Activity main = Host.launch();

            System.out.println("Billing: " + ((ActionBarActivity) main).getSupportFragmentManager()
                    .findFragmentByTag("billing").getClass().getSimpleName());
            System.out.println("Action bar: " + ((ActionBarActivity) main).getSupportActionBar().getTitle());
            View card = main.findViewById(R.id.buy_all_card);
            if (card.getVisibility() == View.VISIBLE) {
                System.out.println("Buy-all card: " + texts(card));
            }
            RecyclerView list = (RecyclerView) main.findViewById(R.id.container).findViewById(android.R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            RecyclerView crossbar = (RecyclerView) main.findViewById(R.id.crossbar).findViewById(android.R.id.list);
            // The icons arrive from the server through Picasso's own threads, once the strip is drawn.
            for (int i = 0; i < 100 && !iconsShown(crossbar); i++) {
                Host.pass(Duration.ofMillis(100));
            }
            Host.pass(Duration.ofSeconds(1));
            System.out.println("Cross-promotion items: "
                    + (crossbar.getVisibility() == View.VISIBLE ? crossbar.getAdapter().getItemCount() : 0));
            System.out.println("Player: " + texts(main.findViewById(R.id.player)));

            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static boolean iconsShown(RecyclerView crossbar) {
        for (int i = 0; i < crossbar.getChildCount(); i++) {
            if (((ImageView) crossbar.getChildAt(i).findViewById(android.R.id.icon)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** The texts of the visible text views (buttons included) in a view, joined by " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return joined.toString();
    }
}
