/*
 * Shows a vertical list of titles, either every title or the children of one parent title id given
 * in the arguments, and passes row actions on to the host activity through
 * OnFragmentInteractionListener. Each resume restarts a loader whose result fills the
 * TitleListAdapter and can reveal the download-all menu item. Local broadcasts from the download
 * and playback services are registered on resume and removed on pause, and they refresh rows while
 * the fragment is visible. Download and purchase state is read from two private SharedPreferences
 * files, keyed by title id or SKU. onItemDownloadStart writes to the first of these before it
 * starts DownloadService.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.adapter.TitleListAdapter;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.loader.TitleListLoader;
import com.galrolia.library.audio.service.DownloadService;
import com.galrolia.library.audio.service.PlaybackService;
import com.galrolia.library.audio.ui.DividerItemDecoration;

import java.util.List;

public class TitleListFragment extends Fragment implements TitleListAdapter.OnItemClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so every use checks for null first.
     */
    private OnFragmentInteractionListener listener;
    /**
     * In the arguments and in the download broadcast extra, a value of 0 or a missing value means
     * no specific title.
     */
    private static final String KEY_TITLE_ID = "titleId";
    private static final String TAG = "TitleListFragment";

    /**
     * Created in onCreateView and null before the view exists, which is why the loader callbacks
     * and receivers check it.
     */
    private TitleListAdapter listAdapter;
    /**
     * Kept from onCreateOptionsMenu so that a finished load can reveal it; null until the menu is
     * built.
     */
    private MenuItem downloadAllItem = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment showing all titles.
     *
     * @return A new instance of fragment TitleListFragment.
     */
    public static TitleListFragment newInstance() {
        return new TitleListFragment();
    }

    /**
     * @param titleId Parent title id
     * @return A new instance of fragment TitleListFragment showing contents of title.
     */
    public static TitleListFragment newInstance(long titleId) {
        // The id goes into the arguments so it survives fragment recreation; the loader callback
        // reads it back from there.
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_TITLE_ID, titleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the download-all item is never
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_title_list, container, false);
        if (rootView != null) {
            RecyclerView listView = (RecyclerView) rootView.findViewById(android.R.id.list);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            listView.setLayoutManager(layoutManager);
            listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            listAdapter = new TitleListAdapter(getActivity());
            listView.setAdapter(listAdapter);
            // Registering this fragment routes row clicks, downloads, pauses and purchases to the
            // OnItemClickListener methods below.
            listAdapter.setOnItemClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader, unlike initLoader, discards any earlier result, so titles are re-read on
        // every resume and pick up changes made while paused.
        getLoaderManager().restartLoader(1, getArguments(), titleListCallback);
        if (getActivity() != null) {
            // Paired with the unregistration in onPause, so the list reacts to broadcasts only
            // while resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, DownloadService.DOWNLOAD_EVENT_FILTER);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateReceiver, PlaybackService.MEDIA_EVENT_FILTER);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at once, with a
            // ClassCastException naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops callbacks from reaching an activity this fragment is no
        // longer attached to.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_title_list, menu);
        downloadAllItem = menu.findItem(R.id.action_download_all);
        // Stays hidden until onLoadFinished finds at least one title that is downloadable,
        // purchased and not yet downloaded.
        downloadAllItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eaten = false;
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(
                        "download_preferences", Context.MODE_PRIVATE);
        final int itemId = item.getItemId();
        if (itemId == R.id.action_download_all) {
            // Start downloads for all purchased titles that are neither downloaded nor downloading.
            if (listAdapter != null && listAdapter.getTitleList() != null) {
                for (Title title : listAdapter.getTitleList()) {
                    // A title is queued only if all of these hold: it is downloadable, its object
                    // flag and its "downloaded:" preference are both false, its stored
                    // "downloading:" value is at most 0 (a missing entry reads as -1), and
                    // isPurchased is true. Example: a stored value of 40 skips the title, and no
                    // entry lets it pass.
                    if (title.downloadable && !title.downloaded && !sharedPreferences.getBoolean("downloaded:" + title.id, false) && sharedPreferences.getInt("downloading:" + title.id, -1) <= 0 && isPurchased(title)) {
                        onItemDownloadStart(title);
                    }
                }
            }
            // The item is reported as handled even when there is no list to walk.
            eaten = true;
        } else {
            eaten = super.onOptionsItemSelected(item);
        }
        return eaten;
    }

    private final LoaderManager.LoaderCallbacks<List<Title>> titleListCallback
            = new LoaderManager.LoaderCallbacks<List<Title>>() {

        @Override
        public Loader<List<Title>> onCreateLoader(int id, Bundle args) {
            // Reads the fragment's own arguments, the same bundle onResume passes as args. An id
            // above 0 loads that title's children; 0 or a missing id loads every title.
            if (getArguments() != null && getArguments().getLong(KEY_TITLE_ID, 0) > 0) {
                return new TitleListLoader(getActivity(),
                        getArguments().getLong(KEY_TITLE_ID));
            }
            return new TitleListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Title>> loader, List<Title> data) {
            if (listAdapter != null) {
                listAdapter.setTitleList(data);
                // Visibility is raised only when hasDownloadable finds a candidate in the new
                // data.
                if (downloadAllItem != null && hasDownloadable(data)) {
                    downloadAllItem.setVisible(true);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Title>> loader) {
            if (listAdapter != null) {
                // Clearing the list drops the adapter's reference to data owned by the loader
                // being reset.
                listAdapter.setTitleList(null);
            }
        }
    };
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Other actions matched by DOWNLOAD_EVENT_FILTER are ignored.
                if ("com.neighr.audio.download.update".equals(intent.getAction())) {
                    if (listAdapter != null) {
                        try {
                            long titleId = intent.getLongExtra(KEY_TITLE_ID, 0);
                            // A missing extra reads as 0 and redraws every row; otherwise only
                            // that title's row is refreshed. Example: an extra of 12 calls
                            // updateItem(12).
                            if (titleId == 0) {
                                listAdapter.notifyDataSetChanged();
                            } else {
                                listAdapter.updateItem(titleId);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Some problem", e);
                        }
                    }
                }
            }
        }
    };

    private final BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (listAdapter != null) {
                    // Started and paused events redraw every row; other media actions are ignored.
                    if ("com.neighr.audio.media.started".equals(intent.getAction()) || "com.neighr.audio.media.paused".equals(intent.getAction())) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(@NonNull Title title) {
        if (listener != null) {
            // The host is told first, then the clicked row is refreshed.
            listener.onItemChosen(title);
        }
        if (listAdapter != null) {
            listAdapter.updateItem(title.id);
        }
    }

    @Override
    public void onItemDownloadStart(@NonNull Title title) {
        if (getActivity() != null) {
            getActivity().getSharedPreferences(
                    "download_preferences", Context.MODE_PRIVATE)
                    .edit().putInt("downloading:" + title.id, 0).apply();
            Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
            downloadIntent.putExtra("title_id", title.id);
            getActivity().startService(downloadIntent);
            if (listAdapter != null) {
                // Redrawn after the preference write, so the row is rebuilt with the new download
                // entry already stored.
                listAdapter.updateItem(title.id);
            }
        }
    }

    @Override
    public void onItemPause() {
        if (listener != null) {
            listener.onPlaybackPause();
        }
    }

    @Override
    public void onItemPurchase(@NonNull String sku) {
        if (listener != null) {
            listener.onPurchaseStart(sku);
        }
    }

    @Override
    public boolean isTitleDownloaded(@NonNull Title title) {
        boolean downloaded = false;
        // The title's own flag wins; otherwise the "downloaded:<id>" preference decides. Without
        // an activity the result is false.
        if (title.downloaded) {
            downloaded = true;
        } else if (getActivity() != null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(
                            "download_preferences", Context.MODE_PRIVATE);
            downloaded = sharedPreferences.getBoolean("downloaded:" + title.id, false);
        }
        return downloaded;
    }

    private boolean isPurchased(Title title) {
        boolean purchased = false;
        // Free titles count as purchased, and so does any title while detached, because the
        // preferences cannot be read.
        if (title.free || getActivity() == null) {
            purchased = true;
        } else {
            String allSku = getActivity().getString(
                    R.string.all_audio_books_sku);
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(
                            "purchases", 0);
            // Either the all-titles SKU or the title's requiresPurchaseOf SKU unlocks it. Example:
            // requiresPurchaseOf "pack" with "purchased:pack" true gives true.
            if (sharedPreferences.getBoolean("purchased:" + allSku, false)
                    || sharedPreferences.getBoolean("purchased:" + title.requiresPurchaseOf, false)) {
                purchased = true;
            }
        }
        return purchased;
    }

    private boolean hasDownloadable(@NonNull List<Title> titles) {
        boolean hasDownloadable = false;
        // Stops at the first match; an empty list gives false.
        for (Title title : titles) {
            if (title.downloadable && isPurchased(title) && !isTitleDownloaded(title)) {
                hasDownloadable = true;
                break;
            }
        }
        return hasDownloadable;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onItemChosen(Title title);

        void onPlaybackPause();

        void onPurchaseStart(String sku);
    }
}
