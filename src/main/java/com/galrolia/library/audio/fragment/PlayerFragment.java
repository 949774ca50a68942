/*
 * Binds to PlaybackService while the fragment is started and drives its play/pause, previous, next
 * and seek controls. Once the service connects, loadSong restores the last played downloaded title
 * and offset from shared preferences and the title table, but only if the service has nothing
 * loaded yet. Between onResume and onPause, local broadcasts from the service refresh the play
 * button, seek bar and title. While a song plays, seekBarUpdater polls the position every 500 ms,
 * moves the bar and saves the millisecond position under KEY_LAST_POSITION, which loadSong reads
 * back. When previous or next returns a positive id, a dialog offers to open the title list
 * through the host activity.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.Song;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.galrolia.library.audio.service.PlaybackService;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

public class PlayerFragment extends Fragment {
    /**
     * True between onServiceConnected and onServiceDisconnected or onDestroy. Every control
     * handler checks it before touching playerService.
     */
    private boolean bound;
    /**
     * Set once bindService succeeds, before the connection arrives, so onDestroy knows to unbind.
     */
    private boolean bindRequested = false;
    /**
     * True while the user drags the seek bar, so the polling runnable does not move the thumb
     * under the finger.
     */
    private boolean seeking = false;
    private OnFragmentInteractionListener listener;
    /**
     * Application context taken in onAttach, used by loadSong for preferences, the database and
     * files.
     */
    private Context context;
    private static final String TAG = "PlayerFragment";

    /**
     * Name of the shared preferences file that holds the last title id and position.
     */
    public static final String SONG_PREFERENCES = "song";
    public static final String KEY_LAST_TITLE_ID = "lastTitleId";
    public static final String KEY_LAST_POSITION = "lastPosition";

    private PlaybackService playerService = null;
    private final ServiceConnection connection = new ServiceConnection() {
        // Runs after bindService succeeds. It keeps the service reference, then restores or syncs
        // the current song.
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playerService = binder.getService();
            bound = true;
            loadSong();
        }

        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    private ImageButton btnPlay;
    private SeekBar seekBar = null;
    /**
     * Reposts itself every 500 ms only while bound, attached and playing. Once playback stops it
     * ends, and the started broadcast, onResume or loadSong posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (bound && seekBar != null && getActivity() != null && PlaybackService.isPlaying()) {
                if (!seeking) {
                    // The bar works in whole seconds. For example, 125000 ms gives 125, shown as
                    // "2:05".
                    int position = PlaybackService.getCurrentPosition() / 1000;

                    seekBar.setProgress(position);

                    currentLabel.setText(DateUtils.formatElapsedTime(position));

                    SharedPreferences prefs = getActivity().getSharedPreferences(SONG_PREFERENCES, Context.MODE_PRIVATE);
                    // Stores the raw millisecond value, not the second value shown on the bar.
                    prefs.edit().putLong(KEY_LAST_POSITION, PlaybackService.getCurrentPosition()).apply();
                }
                handler.postDelayed(this, 500);
            }

        }
    };
    private TextView totalLabel = null;
    private TextView currentLabel = null;
    private TextView titleLabel = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The button icon is resynced from the service for every action before the
            // action-specific handling below.
            updatePlayButton();

            if ("com.neighr.audio.media.started".equals(action)) {
                btnPlay.setImageResource(R.drawable.btn_pause);
                handler.post(seekBarUpdater);
            } else if ("com.neighr.audio.media.paused".equals(action)) {
                btnPlay.setImageResource(R.drawable.btn_play);
            } else if ("com.neighr.audio.media.loaded".equals(action)) {
                try {
                    Song song = playerService.getCurrentSong();
                    // A newly loaded song may have a different length, so the maximum and total
                    // label are reset too.
                    updateSeekBar(true);
                    if (song != null && titleLabel != null) {
                        titleLabel.setText(song.title);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Problem updating stuff", e);
                }
            } else if ("com.neighr.audio.media.seeked".equals(action)) {
                // A seek keeps the duration, so only the position and current label change.
                updateSeekBar(false);
            } else if ("com.neighr.audio.media.completed".equals(action)) {
                btnPlay.setImageResource(R.drawable.btn_play);
            }
        }
    };
    private Handler handler;

    public PlayerFragment() {
        super();
        // Handler() attaches to the Looper of the thread that constructs the fragment, and
        // seekBarUpdater runs there.
        handler = new Handler();
    }

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        if (view != null) {
            btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
            btnPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (bound) {
                        if (PlaybackService.isPlaying()) {
                            playerService.pause();
                        } else {
                            playerService.start();
                        }
                    }
                }
            });

            ImageButton btnPrev = (ImageButton) view.findViewById(R.id.btnPrevious);
            btnPrev.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long result;
                    // Requires a loaded song. Without one, the press does nothing.
                    if (bound && playerService.isLoaded()) {
                        try {
                            // Three outcomes are handled: -2 shows a toast, a positive value is
                            // passed as an id to the download dialog, and any other value needs no
                            // further action here.
                            result = playerService.loadPrev();
                            // -2 marks the end of the playlist
                            if (result == -2) {
                                Toast.makeText(getActivity(), R.string.end_of_playlist, Toast.LENGTH_SHORT).show();
                            } else if (result > 0) {
                                // offer to download the title
                                showDownloadDialogBox(result);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "File load error", e);
                        } catch (SQLException e) {
                            Log.e(TAG, "SQLProblem", e);
                        }
                    }

                }

            });

            ImageButton btnNext = (ImageButton) view.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    long result;
                    if (bound && playerService.isLoaded()) {
                        try {
                            result = playerService.loadNext();
                            // -2 marks the end of the playlist
                            if (result == -2) {
                                Toast.makeText(getActivity(), R.string.end_of_playlist, Toast.LENGTH_SHORT).show();
                            } else if (result > 0) {
                                showDownloadDialogBox(result);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "File load error", e);
                        } catch (SQLException e) {
                            Log.e(TAG, "SQLProblem", e);
                        }

                    }
                }

            });

            seekBar = (SeekBar) view.findViewById(R.id.songProgressBar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    seeking = false;
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    seeking = true;
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the updater, so
                    // programmatic updates never seek. Progress is in seconds, so 90 becomes a
                    // seekTo of 90000 ms.
                    if (bound && fromUser) {
                        currentLabel.setText(DateUtils.formatElapsedTime(progress));
                        playerService.seekTo(progress * 1000);
                    }
                }
            });

            currentLabel = (TextView) view.findViewById(R.id.songCurrentDurationLabel);
            totalLabel = (TextView) view.findViewById(R.id.songTotalDurationLabel);
            titleLabel = (TextView) view.findViewById(R.id.songTitle);

            // initialize view since song might be loaded
            updateSeekBar(true);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface. The cast fails at attach time with a
            // clearer message instead of later at the first callback.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        context = activity.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the icon and restarts polling, because the runnable stops itself while the fragment
        // is not visible.
        if (PlaybackService.isPlaying()) {
            btnPlay.setImageResource(R.drawable.btn_pause);
            handler.post(seekBarUpdater);
        } else {
            btnPlay.setImageResource(R.drawable.btn_play);
        }

        updateSeekBar(true);

        if (getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
            // The receiver is only registered while resumed, so broadcasts sent while paused are
            // missed. The state above resyncs the views on return.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, PlaybackService.MEDIA_EVENT_FILTER);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        Intent intent = new Intent(getActivity(), PlaybackService.class);

        if (getActivity() != null) {
            // "|=" keeps the flag true once any bind has succeeded, even if a later onStart bind
            // returns false.
            bindRequested |= getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log.d(TAG, "Activity was not available onStart");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind succeeded, even if the connection has not arrived yet or
        // onServiceDisconnected cleared bound.
        if (bindRequested) {
            if (getActivity() != null) {
                getActivity().unbindService(connection);
            } else {
                // Logs the onStop name although this runs in onDestroy.
                Log.d(TAG, "Activity was not available onStop");
            }
            bound = false;
        }
    }

    /**
     * Runs on connection with playerService set. Reads preferences and the database on the calling
     * thread, then hands the load itself to the UI thread.
     */
    private void loadSong() {
        try {
            // An already loaded song, for example one still playing in the service, is never
            // replaced.
            if (!playerService.isLoaded()) {
                SharedPreferences prefs = context.getSharedPreferences(SONG_PREFERENCES, Context.MODE_PRIVATE);
                // A value of 0 means no title was saved, which selects the first-downloaded branch
                // below.
                long lastTitleId = prefs.getLong(KEY_LAST_TITLE_ID, 0);
                long lastPosition = prefs.getLong(KEY_LAST_POSITION, 0);

                Dao<Title, Long> titleDao = DatabaseHelper.with(context).getTitleDao();
                Title title = null;
                if (lastTitleId > 0) {
                    // get the last played title
                    title = titleDao.queryForId(lastTitleId);
                    // A saved title that is no longer downloaded leaves nothing to load. There is
                    // no fallback to another downloaded title in that case.
                    if (title != null && !title.downloaded) {
                        title = null;
                    }
                } else {
                    // get the first downloaded title - might be null
                    title = titleDao.queryForFirst(titleDao.queryBuilder().where().eq("downloaded", true).prepare());
                }

                if (title != null) {


                    // Only a non-null song is passed to the service. Otherwise nothing is loaded
                    // and the views below show the service's empty state.
                    final Song song = FileManager.with(context).songForTitle(title);

                    if (song != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(TAG, "Last position saved: " + lastPosition);
                                    // lastPosition is the millisecond value stored by seekBarUpdater.
                                    playerService.load(song, false, lastPosition);
                                } catch (IOException e) {
                                    Log.e(TAG, "Loading error", e);
                                    Toast.makeText(getActivity(), R.string.file_load_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Loading error", e);

            // Any failure in the lookup above ends in a toast on the UI thread, while the sync
            // below still runs.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.file_load_error, Toast.LENGTH_SHORT).show();

                }
            });
        }

        // Syncs the button and starts polling even when nothing new was loaded, since the service
        // may already be playing.
        if (PlaybackService.isPlaying()) {
            btnPlay.setImageResource(R.drawable.btn_pause);
            handler.post(seekBarUpdater);
        } else {
            btnPlay.setImageResource(R.drawable.btn_play);
        }
        // When load above has been posted but not run yet, isLoaded may still be false here, and
        // the loaded broadcast updates the views later.
        if (playerService.isLoaded() && seekBar != null && getActivity() != null) {
            updateSeekBar(true);

            updatePlayButton();

            if (playerService.getCurrentSong() != null) {
                titleLabel.setText(playerService.getCurrentSong().title);
            }
        }
    }

    /**
     * parentId is the positive value returned by loadPrev or loadNext. The Yes button passes it
     * unchanged to the listener's showTitleList.
     */
    private void showDownloadDialogBox(final long parentId) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.download_next_title));

            builder.setCancelable(true);
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The listener is null after onDetach, so a late click on Yes then
                            // does nothing.
                            if (listener != null) {
                                listener.showTitleList(parentId);
                            }
                        }
                    });
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Converts the service's millisecond position, and for updateMax also its duration, to seconds
     * for the bar and the labels.
     */
    private void updateSeekBar(boolean updateMax) {

        int position = PlaybackService.getCurrentPosition() / 1000;
        seekBar.setProgress(position);
        currentLabel.setText(DateUtils.formatElapsedTime(position));
        if (updateMax) {
            int duration = PlaybackService.getDuration() / 1000;
            seekBar.setMax(duration);
            totalLabel.setText(DateUtils.formatElapsedTime(duration));

        }
    }

    private void updatePlayButton() {
        if (PlaybackService.isPlaying()) {
            btnPlay.setImageResource(R.drawable.btn_pause);
        } else {
            btnPlay.setImageResource(R.drawable.btn_play);

        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public abstract void showTitleList(long parentId);
    }

}
