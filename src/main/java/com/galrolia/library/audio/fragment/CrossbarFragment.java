/*
 * Shows a horizontal strip of image links fetched as JSON over HTTP, hidden whenever the list is
 * empty, the fetch fails or the user has switched it off. On each resume, if the
 * pref_show_crossbar preference is on (default true), the fragment restarts a loader that
 * downloads and parses the list on a background thread. The loader callbacks then hand the items
 * to the adapter or hide the view. The adapter loads each icon with Picasso and, when an item has
 * a link, opens it with an ACTION_VIEW intent on click. HTTP responses go through one on-disk
 * cache shared by every loader in the process.
 */
package com.galrolia.library.audio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrolia.library.audio.R;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class CrossbarFragment extends Fragment {

    private static final String TAG = "CrossbarFragment";

    /**
     * These callbacks rely on listView and adapter already having been set in onCreateView.
     */
    private final LoaderManager.LoaderCallbacks<List<CrossbarItem>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<CrossbarItem>>() {
                @Override
                public Loader<List<CrossbarItem>> onCreateLoader(int id, Bundle args) {
                    return new CrossbarLoader(getActivity());
                }

                @Override
                public void onLoadFinished(Loader<List<CrossbarItem>> loader, List<CrossbarItem> data) {
                    // The loader returns null on any failure, so errors and empty lists both hide
                    // the strip.
                    if (data == null || data.isEmpty()) {
                        listView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        // The loader's list becomes the adapter's data directly, replacing any
                        // earlier list.
                        adapter.items = data;
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<CrossbarItem>> loader) {
                    // On reset the adapter keeps its old items; only the view is hidden.
                    listView.setVisibility(View.GONE);
                }
            };

    private RecyclerView listView = null;
    private CrossbarAdapter adapter = null;

    public static CrossbarFragment newInstance() {
        return new CrossbarFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_crossbar, container, false);
        listView = (RecyclerView) view.findViewById(android.R.id.list);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        adapter = new CrossbarAdapter();
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final boolean showCrossbar = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("pref_show_crossbar", true);

        if (showCrossbar) {
            // restartLoader discards any earlier loader with id 0, and forceLoad is needed because
            // the loader does not start loading on its own, so a fresh request goes out on every
            // resume.
            getLoaderManager().restartLoader(0, null, loaderCallbacks).forceLoad();
        } else {
            // When switched off, no request is made and the strip stays hidden until a later
            // resume with the preference on.
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Gson fills these two fields from the "icon" and "url" keys of each JSON object.
     */
    private class CrossbarItem implements Serializable {

        @SerializedName("icon")
        public String iconUrl;

        @SerializedName("url")
        public String affiliateUrl;
    }

    private class CrossbarAdapter extends RecyclerView.Adapter<CrossbarAdapter.ViewHolder> {

        public List<CrossbarItem> items = null;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_crossbar, parent, false);
            final ViewHolder viewHolder = new ViewHolder(view);
            // The image view is looked up once per holder here and reused on each bind.
            viewHolder.imageView = (ImageView) view.findViewById(android.R.id.icon);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (items != null) {
                final CrossbarItem item = items.get(position);

                if (item != null) {
                    // fit() scales the icon to the view's measured size, and centerInside() keeps
                    // the whole image visible inside it.
                    Picasso.with(holder.imageView.getContext())
                            .load(item.iconUrl)
                            .fit()
                            .centerInside()
                            .into(holder.imageView);

                    if (!TextUtils.isEmpty(item.affiliateUrl)) {
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Failures such as no app being able to open the link are caught
                                // and logged here instead of propagating out of the click.
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(item.affiliateUrl));
                                    v.getContext().startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Problem with click", e);
                                }
                            }
                        });
                    } else {
                        // Holders are recycled, so a listener left from an earlier item must be
                        // cleared when this item has no link.
                        holder.imageView.setOnClickListener(null);
                    }
                }

            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }


    public static class CrossbarLoader
            extends AsyncTaskLoader<List<CrossbarItem>> {

        private static final long SIZE_OF_CACHE = 10 * 1024 * 1024; // 10 MiB

        /**
         * One cache for every load in the process, since two caches must not share a directory.
         */
        private static Cache responseCache = null;

        public CrossbarLoader(Context context) {
            super(context);
        }

        @Override
        public List<CrossbarItem> loadInBackground() {
            // Stays null on any failure, which the callbacks treat as an empty strip.
            List<CrossbarItem> result = null;
            try {
                final String packageName = getContext().getApplicationContext().getPackageName();
                final OkHttpClient client = new OkHttpClient();

                try {
                    // The class lock makes concurrent loads create only one Cache over the cache
                    // directory.
                    synchronized (CrossbarLoader.class) {
                        if (responseCache == null) {
                            responseCache = new Cache(getContext().getCacheDir(), SIZE_OF_CACHE);
                        }
                    }
                    client.setCache(responseCache);
                } catch (Exception e) {
                    // If cache setup throws, the request below still goes out, just without
                    // caching.
                    Log.d(TAG, "Unable to set http cache", e);
                }

                // The app's package name is sent as the app query parameter, so the server can
                // answer per app.
                final Request request = new Request.Builder()
                        .get()
                        .url("https://www.crossbar.example/oaa/crossbar_android.php?app=" + packageName)
                        .build();
                final Response response = client.newCall(request).execute();

                try {
                    final Gson gson = new Gson();
                    result = gson.fromJson(response.body().charStream(), new TypeToken<List<CrossbarItem>>() {
                    }.getType());
                } finally {
                    // Closed in finally so the response body is released even when parsing throws.
                    response.body().close();
                }

            } catch (Exception e) {
                // Every error, network or JSON, is logged without its exception and ends in a null
                // result.
                Log.e(TAG, "Error loading crossbar items");
            }

            return result;
        }
    }
}
