/*
 * Checks how title rows are bound, either through the real main screen or by binding one title
 * with a fresh adapter and reading the row's views. The tests cover long-press deletion of a
 * downloaded file, price labels for unpaid titles, running and waiting download states read from
 * download_preferences, the arrow on a category, and the pause icon on the title now playing.
 * Setup imports the catalog, so the ids follow it: 2 is the category, and 3 and 5 are stories
 * under it.
 */
package com.galrolia.library.audio.model.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.activity.MainActivityTest;
import com.galrolia.library.audio.activity.SplashActivity;
import com.galrolia.library.audio.model.UriSong;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import apphost.Host;

import static com.galrolia.library.audio.activity.MainActivityTest.click;
import static com.galrolia.library.audio.activity.MainActivityTest.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TitleListAdapterTest {

    private Application app;
    private Dao<Title, Long> titles;

    /** Installs the app and imports the catalog as the splash screen does. */
    @Before
    public void setUp() throws Exception {
        app = Host.install("google");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets the import finish before the table is read.
        Host.settle();
        titles = DatabaseHelper.with(app).getTitleDao();
    }

    /** The row that a new adapter binds for the title. */
    private TitleListAdapter.ViewHolder row(Title title) {
        TitleListAdapter adapter = new TitleListAdapter(app);
        // With a single title, position 0 binds it; a fresh adapter per call means each row sees
        // the preferences as they stand at that moment.
        adapter.setTitleList(Collections.singletonList(title));
        // A bare FrameLayout serves as the parent the row is created against.
        TitleListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void longPressDeletesADownloadedFileButNotAnAsset() throws Exception {
        File stories = new File(app.getDir("mp3", Context.MODE_PRIVATE), "stories");
        stories.mkdirs();
        // Title 3's file, placed in internal storage, so its row offers play and can be deleted.
        File one = Files.write(new File(stories, "one.mp3").toPath(), new byte[8]).toFile();
        Activity main = Host.launch();

        // Welcome is packed with the app, so its long press is not consumed and no dialog appears.
        assertFalse(MainActivityTest.row(main, "Welcome").performLongClick());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(MainActivityTest.row(main, "Short stories"));
        assertEquals(R.drawable.ic_action_play, icon(MainActivityTest.row(main, "Story one")));
        assertTrue(MainActivityTest.row(main, "Story one").performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog runs the delete.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertFalse(one.exists());
        assertEquals(app.getString(R.string.delete_succeeded_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_download, icon(MainActivityTest.row(main, "Story one")));
        // Deletion clears the flag in the table as well as removing the file.
        assertFalse(titles.queryForId(3L).downloaded);
    }

    @Test
    public void unpaidTitleShowsTheStorePriceOrItsOwnPrice() throws Exception {
        Title paid = titles.queryForId(5L);
        TitleListAdapter.ViewHolder holder = row(paid);
        assertEquals(View.VISIBLE, holder.btnPrice.getVisibility());
        assertEquals(View.GONE, holder.btnSpecial.getVisibility());
        // With no store price saved, the title's own price of 1.99 is shown with a euro sign.
        assertEquals("1.99 €", holder.btnPrice.getText().toString());

        // A price saved from the store under price:<sku> replaces the title's own; a new row picks
        // it up because binding reads it afresh.
        app.getSharedPreferences("purchases", Context.MODE_PRIVATE).edit()
                .putString("price:library.all.stories.three", "2,49 €").commit();
        assertEquals("2,49 €", row(paid).btnPrice.getText().toString());
    }

    @Test
    public void downloadingRowShowsPercentAndWaitingRowShowsSpinner() throws Exception {
        // Title 3 is downloading in state 2 with 512 of 2048 bytes done; title 4 has state 0,
        // which shows as waiting.
        app.getSharedPreferences("download_preferences", Context.MODE_PRIVATE).edit()
                .putInt("downloading:3", 2).putLong("size:3", 2048).putLong("progress:3", 512)
                .putInt("downloading:4", 0).commit();

        TitleListAdapter.ViewHolder running = row(titles.queryForId(3L));
        assertEquals(View.VISIBLE, running.progressBar.getVisibility());
        assertEquals(2048, running.progressBar.getMax());
        assertEquals(512, running.progressBar.getProgress());
        // 512 of 2048 is a quarter, so the label reads 25 %.
        assertEquals("25 %", running.percentLabel.getText().toString());
        assertEquals(View.GONE, running.secondaryProgress.getVisibility());
        assertEquals(View.GONE, running.btnSpecial.getVisibility());

        TitleListAdapter.ViewHolder waiting = row(titles.queryForId(4L));
        assertEquals(View.VISIBLE, waiting.secondaryProgress.getVisibility());
        assertEquals(View.GONE, waiting.progressBar.getVisibility());
        assertEquals(View.GONE, waiting.percentLabel.getVisibility());
    }

    @Test
    public void categoryShowsArrowAndPlayingTitleShowsPause() throws Exception {
        TitleListAdapter.ViewHolder category = row(titles.queryForId(2L));
        assertEquals(View.VISIBLE, category.subTreeArrow.getVisibility());
        assertEquals(View.GONE, category.btnSpecial.getVisibility());

        Title playing = titles.queryForId(3L);
        Title other = titles.queryForId(4L);
        // The flags are set on these objects only, not saved, so each row shows play or pause
        // instead of a download button.
        playing.downloaded = other.downloaded = true;
        File file = Files.write(new File(app.getFilesDir(), "one.mp3").toPath(), new byte[8]).toFile();
        UriSong song = new UriSong(Uri.fromFile(file), playing.name);
        // Linking the song to title 3 is what lets a row tell whether its title is the one loaded.
        song.titleData = playing;
        // The song is loaded with the flag set to true; after settling, title 3's row shows pause
        // and title 4's stays play.
        Host.playback.load(song, true);
        Host.settle();
        assertEquals(R.drawable.ic_action_pause, icon(row(playing).itemView));
        assertEquals(R.drawable.ic_action_play, icon(row(other).itemView));
    }
}
