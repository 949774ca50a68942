/*
 * Plays one song at a time through a single MediaPlayer kept in static fields, so the static
 * queries can be answered without binding to the service. Clients bind through LocalBinder and
 * call load, which resets the player and prepares it asynchronously. The prepared callback marks
 * the song loaded, seeks, saves the position to shared preferences, broadcasts that the song is
 * loaded and may start it. start and pause switch the foreground notification, and
 * loadNext/loadPrev pick a neighbouring title from the database. Playback events go out as local
 * broadcasts matching MEDIA_EVENT_FILTER, and completion chains into loadNext.
 */
package com.galrolia.library.audio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.activity.MainActivity;
import com.galrolia.library.audio.model.Song;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "PlaybackService";

    /**
     * Passed to startForeground on every start, so each start replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 131386;

    private static final String MEDIA_EVENT_BASE = "com.neighr.audio.media";
    public static final String EVENT_MEDIA_LOADED = MEDIA_EVENT_BASE + ".loaded";
    public static final String EVENT_MEDIA_STARTED = MEDIA_EVENT_BASE + ".started";
    public static final String EVENT_MEDIA_PAUSED = MEDIA_EVENT_BASE + ".paused";
    public static final String EVENT_MEDIA_SEEKED = MEDIA_EVENT_BASE + ".seeked";
    public static final String EVENT_MEDIA_COMPLETED = MEDIA_EVENT_BASE + ".completed";
    public static final String EVENT_MEDIA_ERROR = MEDIA_EVENT_BASE + ".error";
    /**
     * Holds all six event actions once the static block below has run, for receivers registered
     * with LocalBroadcastManager.
     */
    public static final IntentFilter MEDIA_EVENT_FILTER = new IntentFilter();

    static {
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_LOADED);
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_STARTED);
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_PAUSED);
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_SEEKED);
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_COMPLETED);
        MEDIA_EVENT_FILTER.addAction(EVENT_MEDIA_ERROR);
    }

    /**
     * Static so the static accessors can read it. It is null before the first load, after
     * onDestroy, and from the reset in load until the new data source is set.
     */
    private static final AtomicReference<Song> currentSong = new AtomicReference<>();

    /**
     * Written only in onPrepared and not cleared by onDestroy, so it keeps the id of the last
     * prepared title; it is 0 until a song has been prepared.
     */
    public static volatile long playingTitleId = 0;
    /**
     * Shared by every instance of the service. The first load creates it, and onDestroy releases
     * it and sets it back to null.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Returns false when no player exists yet or after onDestroy.
     */
    public static synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Nullable
    public static synchronized Title getCurrentTitle() {
        Song song = currentSong.get();
        return song == null ? null : song.titleData;
    }

    public static int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * Also reports 0 while no song is set, for example when a new data source could not be set.
     */
    public static int getDuration() {
        return mediaPlayer == null || getCurrentTitle() == null ? 0 : mediaPlayer.getDuration();
    }

    /**
     * Created on the thread that builds the service and used by onError to show its toast on that
     * thread.
     */
    private final Handler handler = new Handler();
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;

    private final IBinder binder = new LocalBinder();
    /**
     * Pauses when audio output becomes noisy, such as when headphones are unplugged; only a
     * running player is paused, so no paused event is sent otherwise.
     */
    private final BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying()) {
                    pause();
                }
            }
        }
    };

    /**
     * Becomes true in onPrepared. Loading another song clears it until that song is prepared, and
     * onDestroy clears it.
     */
    private volatile boolean isLoaded = false;
    /**
     * wasPlaying and wasTransient record, at a focus loss, whether playback was running and
     * whether the loss was transient; a later focus gain resumes only when both are true.
     */
    private volatile boolean wasPlaying = false;
    private volatile boolean wasTransient = false;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on the context rather than with LocalBroadcastManager, because the noisy
        // action is a system broadcast.
        registerReceiver(audioNoisyReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // load sets currentSong only after the player exists, so the player is non-null here. The
        // keys match those written in onPrepared, so the last title and position survive the
        // service.
        if (currentSong.get() != null) {
            getSharedPreferences(Song.class.getSimpleName().toLowerCase(), MODE_PRIVATE).edit()
                    .putLong("lastPosition", mediaPlayer.getCurrentPosition())
                    .putLong("lastTitleId", currentSong.get().titleData.id).apply();
        }
        if (mediaPlayer != null) mediaPlayer.release();
        // Resetting the static fields makes the static queries return their defaults once the
        // service is gone.
        mediaPlayer = null;
        currentSong.set(null);
        isLoaded = false;
        audioManager.abandonAudioFocus(this);

        unregisterReceiver(audioNoisyReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public synchronized void load(@NonNull final Song song) throws IOException {
        load(song, false, 0);
    }

    public synchronized void load(@NonNull final Song song, final boolean autoStart) throws IOException {
        load(song, autoStart, 0);
    }

    /**
     * When the requested title id is already current, the player is not reset and startPosition is
     * ignored; it only starts if autoStart is set. Otherwise the method returns before preparation
     * ends, and an IOException from setting the source leaves currentSong null and isLoaded false.
     */
    public synchronized void load(@NonNull final Song song, final boolean autoStart, final long startPosition) throws IOException {
        Log.d(TAG, "Loading " + song.title);

        if (currentSong.get() != null && song.titleData.id == currentSong.get().titleData.id) {
            if (autoStart) start();
        } else {
            // Nothing is loaded until the new song is prepared; if its source cannot be set, the
            // reset player holds no song at all.
            isLoaded = false;
            currentSong.set(null);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
            } else {
                mediaPlayer.reset();
            }
            song.makeDataSource(this, mediaPlayer);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Set before prepareAsync so that onPrepared and getCurrentTitle see the new song.
            currentSong.set(song);
            // The listener captures song, autoStart and startPosition of this call; the next load
            // replaces it.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    playingTitleId = song.titleData.id;
                    isLoaded = true;
                    // The seek completes asynchronously, and onSeekComplete later writes the
                    // position it reached.
                    mediaPlayer.seekTo((int) startPosition);

                    getSharedPreferences(Song.class.getSimpleName().toLowerCase(), MODE_PRIVATE).edit()
                            .putLong("lastPosition", mediaPlayer.getCurrentPosition())
                            .putLong("lastTitleId", currentSong.get().titleData.id).apply();

                    broadcastManager.sendBroadcast(new Intent(EVENT_MEDIA_LOADED));
                    // Started here because start() does nothing until isLoaded is true.
                    if (autoStart) start();
                }
            });
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Looks for the downloadable title with the same parentId and the smallest sort above the
     * current one. Example: current sort 3, siblings with sort 2, 5 and 7 give 5. It returns -1
     * when that title has a song and was loaded with autostart, and the title's parentId when it
     * has no song.
     */
    public synchronized long loadNext() throws IOException, SQLException {
        // -2: nothing found, -1: next title loaded, otherwise the parent id of a title that has no song yet.
        long eventId = -2;

        if (currentSong.get() != null && currentSong.get().titleData != null) {
            Title oldTitle = currentSong.get().titleData;
            Dao<Title, Long> titlesDao = DatabaseHelper.with(this).getTitleDao();
            QueryBuilder<Title, Long> qb = titlesDao.queryBuilder();
            qb.where().eq("parentId", oldTitle.parentId).and()
                    .gt("sort", oldTitle.sort).and().eq("downloadable", true);
            qb.orderBy("sort", true);
            Title newTitle = titlesDao.queryForFirst(qb.prepare());
            if (newTitle != null) {
                Song newSong = FileManager.with(this).songForTitle(newTitle);

                if (newSong != null) {
                    load(newSong, true);
                    eventId = -1;
                } else {
                    eventId = newTitle.parentId;
                }
            }
        }

        return eventId;
    }

    /**
     * Mirror of loadNext, taking the largest sort below the current one. Example: current sort 3,
     * siblings with sort 1, 2 and 5 give 2. It uses the same return codes.
     */
    public synchronized long loadPrev() throws IOException, SQLException {
        long eventId = -2;

        // default to load the previous title if one is specified.
        if (currentSong.get() != null && currentSong.get().titleData != null) {
            Title oldTitle = currentSong.get().titleData;
            Dao<Title, Long> titlesDao = DatabaseHelper.with(this).getTitleDao();
            QueryBuilder<Title, Long> qb = titlesDao.queryBuilder();
            qb.where().eq("parentId", oldTitle.parentId).and()
                    .lt("sort", oldTitle.sort).and().eq("downloadable", true);
            qb.orderBy("sort", false);
            Title newTitle = titlesDao.queryForFirst(qb.prepare());
            if (newTitle != null) {
                Song newSong = FileManager.with(this).songForTitle(newTitle);

                if (newSong != null) {
                    load(newSong, true);
                    eventId = -1;
                } else {
                    eventId = newTitle.parentId;
                }
            }
        }

        return eventId;
    }

    /**
     * Puts the service in the foreground while playing. pause() removes the foreground state
     * together with its notification. Does nothing until a song is prepared.
     */
    public synchronized void start() {
        if (mediaPlayer != null && isLoaded) {
            // Focus is requested on every start; later changes arrive in onAudioFocusChange.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mediaPlayer.start();
            startNotification();
            broadcastManager.sendBroadcast(new Intent(EVENT_MEDIA_STARTED));
        }
    }

    public synchronized void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            // Passing true also removes the notification that startNotification posted.
            stopForeground(true);
            broadcastManager.sendBroadcast(new Intent(EVENT_MEDIA_PAUSED));
        }
    }

    public synchronized void seekTo(int msec) {
        // Seeks requested before the song is prepared are dropped.
        if (mediaPlayer != null && isLoaded) mediaPlayer.seekTo(msec);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    @Nullable
    public Song getCurrentSong() {
        return currentSong.get();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The completed event goes out before loadNext. Its return value is ignored, so when no
        // next title exists or it has no song, playback simply ends there.
        broadcastManager.sendBroadcast(new Intent(EVENT_MEDIA_COMPLETED));
        try {
            loadNext();
        } catch (Exception e) {
            Log.e(TAG, "No next song", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.post(new ToastRunnable(getString(R.string.file_load_error)));

        // Returning false makes MediaPlayer also call onCompletion, which moves on to the next
        // title.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // temporary loss of focus
                wasTransient = true;
                wasPlaying = false;
                if (mediaPlayer != null) {
                    wasPlaying = mediaPlayer.isPlaying();
                    // wasPlaying is read before pause() stops the player. pause() also sends the
                    // paused event and leaves the foreground.
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS: // permanent loss of audio focus
                // Clearing wasTransient means a later focus gain never resumes playback after a
                // permanent loss.
                wasTransient = false;
                wasPlaying = false;
                audioManager.abandonAudioFocus(this);
                if (mediaPlayer != null) {
                    wasPlaying = mediaPlayer.isPlaying();
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN: // gain of audio focus or temporary gain (other app finished)
                if (mediaPlayer != null) {
                    // Resumes only after a transient loss that interrupted playback, and clears
                    // the flag so a second gain does not start it again.
                    if (wasTransient && !mediaPlayer.isPlaying() && wasPlaying) {
                        wasTransient = false;
                        start();
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
        }
    }

    private void startNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_action_play);
        // currentSong is non-null here because start calls this only when isLoaded is true, and
        // isLoaded is set after currentSong.
        builder.setContentTitle(getString(R.string.app_name) + ": " + currentSong.get().title);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT reuses one pending intent for this request code and intent, so
        // repeated starts update it rather than adding more.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Ongoing and not auto-cancelled, so the notification stays until pause() removes it
        // through stopForeground.
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private class ToastRunnable implements Runnable {
        String text;

        public ToastRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Only the position is written here; the title id comes from onPrepared and onDestroy.
        getSharedPreferences(Song.class.getSimpleName().toLowerCase(), MODE_PRIVATE).edit()
                .putLong("lastPosition", mp.getCurrentPosition()).apply();
        broadcastManager.sendBroadcast(new Intent(EVENT_MEDIA_SEEKED));
    }
}
