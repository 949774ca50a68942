/*
 * Tests PlaybackService under Robolectric. Before each test, Host.install sets up a fresh app with
 * the real service bound, and a small file-Uri song with title id 3 is passed to load(song, true)
 * and settled. Each test therefore starts from that song. The tests check what loading reports and
 * that a file-descriptor region reaches the media player as an offset and length. They also check
 * that a failed open leaves nothing loaded, and that noisy-audio broadcasts and audio-focus
 * changes pause or resume playback. Playing state, title id and duration are read from
 * PlaybackService's statics.
 */
package com.galrolia.library.audio.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.galrolia.library.audio.model.FileDescriptorSong;
import com.galrolia.library.audio.model.UriSong;
import com.galrolia.library.audio.model.database.Title;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private UriSong song;

    /** Loads a file Uri of title 3 into the service and starts it. */
    @Before
    public void play() throws Exception {
        Host.install("google");
        // The eight bytes are only filler: the media info provider set in Host.install reports
        // Host.DURATION for any source, whatever its content.
        File file = Files.write(new File(Host.app.getFilesDir(), "one.mp3").toPath(), new byte[8]).toFile();
        song = new UriSong(Uri.fromFile(file), "Story one");
        song.titleData = new Title();
        song.titleData.id = 3;
        Host.playback.load(song, true);
        // Loading finishes only once queued work runs, as the region test shows, so the tests
        // start from a prepared, playing song.
        Host.settle();
    }

    @Test
    public void uriSongPlaysThroughLoad() {
        assertTrue(Host.playback.isLoaded());
        assertSame(song, Host.playback.getCurrentSong());
        assertEquals(3, PlaybackService.playingTitleId);
        // Host.DURATION is 3 * 60 * 1000 = 180000 ms, the value that the media info provider
        // reports.
        assertEquals(Host.DURATION, PlaybackService.getDuration());
        assertTrue(PlaybackService.isPlaying());
    }

    @Test
    public void nextSongIsLoadedOnlyOncePreparedAndPlaysOnlyItsRegion() throws Exception {
        final List<DataSource> sources = new ArrayList<>();
        // Replaces the provider so that every DataSource given to the player is recorded, while
        // still reporting Host.DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
        });
        File shared = Files.write(new File(Host.app.getFilesDir(), "shared.mp3").toPath(), new byte[16]).toFile();
        FileDescriptor descriptor = new FileInputStream(shared).getFD();
        FileDescriptorSong region = new FileDescriptorSong("Story two", descriptor);
        region.offset = 4;
        region.length = 8;
        region.titleData = new Title();
        region.titleData.id = 4;

        Host.playback.load(region, true);
        // Preparation is asynchronous, so the region is not yet loaded right after load returns.
        assertFalse(Host.playback.isLoaded());
        Host.settle();
        assertTrue(Host.playback.isLoaded());
        assertTrue(PlaybackService.isPlaying());
        // The first recorded source is the region's. Offset 4 and length 8 select the middle 8 of
        // the file's 16 bytes, not the whole descriptor.
        assertEquals(DataSource.toDataSource(descriptor, 4, 8), sources.get(0));
    }

    @Test
    public void songThatCannotBeOpenedLeavesNothingLoadedAndTheLastSongCanBeChosenAgain() throws Exception {
        Uri gone = Uri.fromFile(new File(Host.app.getFilesDir(), "gone.mp3"));
        // Makes the shadow player throw this IOException when given that source, and load lets it
        // through to the caller.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app, gone), new IOException("No such file"));
        UriSong missing = new UriSong(gone, "Story two");
        missing.titleData = new Title();
        missing.titleData.id = 4;
        try {
            Host.playback.load(missing, true);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(Host.playback.isLoaded());
        // The failed load also drops the song loaded in setup, so no current song remains.
        assertNull(Host.playback.getCurrentSong());

        // The same song object can be loaded again after a failure.
        Host.playback.load(song, true);
        Host.settle();
        assertTrue(PlaybackService.isPlaying());
    }

    @Test
    public void noisyAudioPauses() throws Exception {
        Host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Settling delivers the broadcast to the service's receiver.
        Host.settle();
        assertFalse(PlaybackService.isPlaying());
    }

    @Test
    public void transientFocusLossPausesAndResumesButPermanentLossDoesNotResume() {
        AudioManager audio = (AudioManager) Host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the focus request that the service made while loading in
        // setup.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlaybackService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlaybackService.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlaybackService.isPlaying());
        // Permanent loss abandons focus with the same listener that requested it.
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After permanent loss, a later gain does not restart playback.
        assertFalse(PlaybackService.isPlaying());
    }
}
