/*
 * Checks the crossbar strip on the main screen. With the local server running, the server's two
 * items fill a RecyclerView, and tapping an item's icon starts a view intent for that item's link.
 * With no server the strip is hidden.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrolia.library.audio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.Host;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossbarFragmentTest {

    /**
     * Only the first test starts a server, so the teardown checks for null.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static RecyclerView strip(Activity main) {
        // The list sits inside the crossbar fragment's view under the platform list id.
        return (RecyclerView) main.findViewById(R.id.crossbar).findViewById(android.R.id.list);
    }

    // The server's list fills the strip, and a tap on an icon opens its link.
    @Test
    public void stripShowsServerItemsAndTapOpensLink() throws Exception {
        Host.install("google");
        server = StandInServer.start();
        Activity main = Host.launch();

        RecyclerView strip = strip(main);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());
        // Both items are laid out as child views, not just counted by the adapter, which the click
        // below relies on.
        assertEquals(2, strip.getChildCount());

        // Taps the second row's icon, so the intent must carry the second item's link.
        strip.getChildAt(1).findViewById(android.R.id.icon).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.crossbar.example/apps/two", opened.getDataString());
    }

    // Without the server the strip is hidden.
    @Test
    public void stripHiddenWhenServerDown() throws Exception {
        Host.install("google");
        Activity main = Host.launch();

        assertEquals(View.GONE, strip(main).getVisibility());
    }
}
