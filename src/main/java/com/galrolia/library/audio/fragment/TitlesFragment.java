/*
 * Shows a list of titles, either every title or the children of a parent id from the arguments,
 * under a card offering the all-items purchase. It passes row and purchase actions on to the host
 * through OnFragmentInteractionListener. Each resume restarts up to three loaders: id 0 sets the
 * action bar title from the parent title, id 1 fills the TitleListAdapter, and id 2 fills or hides
 * the purchase card. Local broadcasts from the download and playback services are registered on
 * resume and removed on pause; they refresh rows and reload the card. Purchase and download state
 * comes from two private preference files, and a download starts only when a network connection is
 * active.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.adapter.TitleListAdapter;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.loader.AllItemsTitleLoader;
import com.galrolia.library.audio.model.loader.TitleListLoader;
import com.galrolia.library.audio.model.loader.TitleLoader;
import com.galrolia.library.audio.service.DownloadService;
import com.galrolia.library.audio.service.PlaybackService;
import com.galrolia.library.audio.ui.DividerItemDecoration;

import java.util.List;

public class TitlesFragment extends Fragment implements TitleListAdapter.OnItemClickListener {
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
     * These card views are bound in onCreateView, and loader 2 sets their visibility and text.
     * Before the view exists they are null.
     */
    private CardView cardViewAllItems = null;
    private TextView allItemsName = null;
    private TextView allItemsInfo = null;
    private Button allTitlesButton = null;
    /**
     * Created in onCreateView and null before the view exists, which is why the loader callbacks
     * and receivers check it.
     */
    private TitleListAdapter listAdapter;
    private MenuItem downloadAllItem = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment showing all titles.
     *
     * @return A new instance of fragment TitlesFragment.
     */
    public static TitlesFragment newInstance() {
        return new TitlesFragment();
    }

    /**
     * @param titleId Parent title id
     * @return A new instance of fragment TitlesFragment showing contents of title.
     */
    public static TitlesFragment newInstance(long titleId) {
        TitlesFragment fragment = new TitlesFragment();
        Bundle args = new Bundle();
        // The id goes into the arguments so it survives fragment recreation; all three loader
        // paths read it back from there.
        args.putLong(KEY_TITLE_ID, titleId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_titles, container, false);
        if (rootView != null) {
            cardViewAllItems = (CardView) rootView.findViewById(R.id.buy_all_card);
            allItemsName = (TextView) rootView.findViewById(android.R.id.text1);
            allItemsInfo = (TextView) rootView.findViewById(android.R.id.text2);
            allTitlesButton = (Button) rootView.findViewById(R.id.btn_all_items_price);
            // One listener serves both the card and its button; it starts a purchase of the
            // all-items SKU, read from resources at click time.
            View.OnClickListener buyListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPurchaseStart(getString(R.string.all_audio_books_sku));
                    }
                }
            };
            cardViewAllItems.setOnClickListener(buyListener);
            allTitlesButton.setOnClickListener(buyListener);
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
        Log.d(TAG, "onResume");
        if (getArguments() != null) {
            long titleId = getArguments().getLong(KEY_TITLE_ID, 0);
            if (titleId > 0) {
                // Loader 0 starts only for a positive id, because its onCreateLoader returns null
                // otherwise.
                getLoaderManager().restartLoader(0, getArguments(), singleTitleLoaderCallback);
            }
        }
        // restartLoader discards any earlier result, so the list is re-read on every resume; ids
        // 0, 1 and 2 each belong to one callback.
        getLoaderManager().restartLoader(1, getArguments(), titleListCallback);
        // Restarted on every resume, so the card reflects purchases made while the fragment was
        // paused.
        getLoaderManager().restartLoader(2, null, allItemsTitleLoaderCallback);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, DownloadService.DOWNLOAD_EVENT_FILTER);
            // Paired with the unregistration in onPause, so the fragment reacts to broadcasts only
            // while resumed.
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

    private final LoaderManager.LoaderCallbacks<List<Title>> titleListCallback
            = new LoaderManager.LoaderCallbacks<List<Title>>() {

        @Override
        public Loader<List<Title>> onCreateLoader(int id, Bundle args) {
            if (getArguments() != null) {
                long titleId = getArguments().getLong(KEY_TITLE_ID, 0);
                // An id above 0 loads that title's children; 0 or a missing id loads every title.
                if (titleId > 0) {
                    return new TitleListLoader(getActivity(), titleId);
                }
            }
            return new TitleListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Title>> loader, List<Title> data) {
            if (listAdapter != null) {
                listAdapter.setTitleList(data);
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

    private final LoaderManager.LoaderCallbacks<Title> singleTitleLoaderCallback = new LoaderManager.LoaderCallbacks<Title>() {
        @Override
        public Loader<Title> onCreateLoader(int id, Bundle args) {
            if (getArguments() != null) {
                long titleId = getArguments().getLong(KEY_TITLE_ID, 0);
                if (titleId > 0) {
                    return new TitleLoader(getActivity(), titleId);
                }
            }
            // This point is not reached from onResume, which starts loader 0 only for a positive
            // id.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Title> loader, Title data) {
            if (getActivity() != null) {
                // The host must be an ActionBarActivity with a support action bar. A null result
                // falls back to the app name.
                if (data != null) {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(data.name);
                } else {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
                }
            }
        }

        // Nothing to release; the action bar title is left as it was.
        @Override
        public void onLoaderReset(Loader<Title> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<Title> allItemsTitleLoaderCallback = new LoaderManager.LoaderCallbacks<Title>() {
        @Override
        public Loader<Title> onCreateLoader(int id, Bundle args) {
            return new AllItemsTitleLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Title> loader, Title data) {
            if (getActivity() != null) {
                // With no all-items title, the card is hidden.
                if (data == null) {
                    cardViewAllItems.setVisibility(View.GONE);
                } else {
                    SharedPreferences sharedPreferences =
                            getActivity().getSharedPreferences(
                                    "purchases", 0);
                    // The card shows only while "purchased:<sku>" is false, so after a purchase
                    // the next reload hides it.
                    if (!sharedPreferences.getBoolean("purchased:" + data.sku, false)) {
                        cardViewAllItems.setVisibility(View.VISIBLE);
                        allItemsName.setText(data.name);
                        allItemsInfo.setText(data.info);
                        // A stored price string is preferred. If it is empty or missing,
                        // data.price is formatted with two decimals in the default locale and a
                        // euro sign is appended. Example: 4.5 becomes "4.50 €" in a locale that
                        // uses a dot separator.
                        String price = sharedPreferences.getString("price:" + data.sku, "");
                        if (TextUtils.isEmpty(price)) {
                            price = String.format("%.2f", data.price) + " \u20ac";
                        }
                        allTitlesButton.setText(price);
                    } else {
                        cardViewAllItems.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Title> loader) {
            // Hidden on reset so the card does not show data from a discarded loader.
            cardViewAllItems.setVisibility(View.GONE);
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
                            // Each download event also restarts loader 2, so the card's visibility
                            // and price are re-read from preferences.
                            getLoaderManager().restartLoader(2, null, allItemsTitleLoaderCallback);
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
                        try {
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e(TAG, "Some problem", e);
                        }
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

    private boolean isNetworkAvailable() {
        // Called only from onItemDownloadStart, after its check that the activity is present.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onItemDownloadStart(@NonNull Title title) {
        if (getActivity() != null) {
            // When offline, a toast is shown and the method returns before anything is written, so
            // the title is not marked as downloading.
            if (!isNetworkAvailable()) {
                Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                return;
            }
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
            // Either the all-items SKU or the title's requiresPurchaseOf SKU unlocks it. Example:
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
        // Stops at the first title that is downloadable, purchased and not downloaded; an empty
        // list gives false.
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
