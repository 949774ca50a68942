/*
 * Checks how the player restores the last session on launch from the title id and position saved
 * in PlayerFragment's preferences. A title with a file on disk is loaded paused at the saved
 * position, with its name and progress shown. A title with no file leaves the player empty.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.service.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    private Application app;

    /** Title 3 ("Story one") is downloaded to internal storage; 4 is not. */
    @Before
    public void setUp() throws Exception {
        app = Host.install("google");
        File stories = new File(app.getDir("mp3", Context.MODE_PRIVATE), "stories");
        stories.mkdirs();
        // Eight bytes are enough for the file to count as present; its content is never played
        // here.
        Files.write(new File(stories, "one.mp3").toPath(), new byte[8]);
    }

    /**
     * Writes the two values the player reads at start; commit makes them visible before the
     * launch.
     */
    private void saveLast(long titleId, long position) {
        app.getSharedPreferences(PlayerFragment.SONG_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(PlayerFragment.KEY_LAST_TITLE_ID, titleId)
                .putLong(PlayerFragment.KEY_LAST_POSITION, position).commit();
    }

    @Test
    public void boundPlayerLoadsTheSavedTitleAtTheSavedPositionWithoutPlaying() throws Exception {
        saveLast(3, 75000);
        Activity main = Host.launch();

        assertTrue(Host.playback.isLoaded());
        assertEquals(3, Host.playback.getCurrentSong().titleData.id);
        assertEquals(75000, PlaybackService.getCurrentPosition());
        assertFalse(PlaybackService.isPlaying());
        // The bar reads 75 for the saved 75000, a thousandth of it.
        assertEquals(75, ((SeekBar) main.findViewById(R.id.songProgressBar)).getProgress());
        assertEquals("Story one", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());
    }

    @Test
    public void savedTitleThatIsNotDownloadedLoadsNothing() throws Exception {
        // Title 4 has no file on disk, so restoring it must load nothing.
        saveLast(4, 75000);
        Host.launch();

        assertFalse(Host.playback.isLoaded());
        assertNull(Host.playback.getCurrentSong());
    }
}
