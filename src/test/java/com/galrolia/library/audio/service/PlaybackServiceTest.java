package com.galrolia.library.audio.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.galrolia.library.audio.model.UriSong;
import com.galrolia.library.audio.model.database.Title;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private UriSong song;

    /** Loads a file Uri of title 3 into the service and starts it. */
    @Before
    public void play() throws Exception {
        Host.install("google");
        File file = Files.write(new File(Host.app.getFilesDir(), "one.mp3").toPath(), new byte[8]).toFile();
        song = new UriSong(Uri.fromFile(file), "Story one");
        song.titleData = new Title();
        song.titleData.id = 3;
        Host.playback.load(song, true);
        Host.settle();
    }

    @Test
    public void uriSongPlaysThroughLoad() {
        assertTrue(Host.playback.isLoaded());
        assertSame(song, Host.playback.getCurrentSong());
        assertEquals(3, PlaybackService.playingTitleId);
        assertEquals(Host.DURATION, PlaybackService.getDuration());
        assertTrue(PlaybackService.isPlaying());
    }

    @Test
    public void noisyAudioPauses() throws Exception {
        Host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertFalse(PlaybackService.isPlaying());
    }

    @Test
    public void transientFocusLossPausesAndResumesButPermanentLossDoesNotResume() {
        AudioManager audio = (AudioManager) Host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlaybackService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlaybackService.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlaybackService.isPlaying());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(PlaybackService.isPlaying());
    }
}
