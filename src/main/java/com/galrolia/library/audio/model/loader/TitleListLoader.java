/*
 * Loads on a background thread the Title rows whose parentId equals the id given at construction,
 * leaving out the row that carries the "all audio books" sku. It caches the list the same way the
 * single-title loaders do: deliverResult stores it and forwards it while started, and
 * onStartLoading replays the cache before any reload. With the no-id constructor the parent id is
 * 0.
 */
package com.galrolia.library.audio.model.loader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TitleListLoader extends AsyncTaskLoader<List<Title>> {

    private static final String TAG = "TitleListLoader";

    /**
     * Parent to filter on; fixed for the loader's lifetime, so a different parent needs a new
     * loader.
     */
    private final long parentId;

    private List<Title> data;

    public TitleListLoader(Context context) {
        super(context);
        parentId = 0;
    }

    public TitleListLoader(Context context, long parentId) {
        super(context);
        this.parentId = parentId;
    }

    @Override
    public void deliverResult(List<Title> data) {
        if (isReset()) {
            return;
        }
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        // Reloads when a content change was flagged or no list is cached yet, including after a
        // failed query.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }


    @Nullable
    @Override
    public List<Title> loadInBackground() {
        List<Title> list = null;

        try {
            Dao<Title, Long> dao = DatabaseHelper.with(getContext()).getTitleDao();
            QueryBuilder<Title, Long> queryBuilder = dao.queryBuilder();

            String allSku = getContext().getString(R.string.all_audio_books_sku);

            // Builds WHERE parentId = ? AND sku <> ?, so the bundle entry never shows up among the
            // children even if its parentId matches.
            queryBuilder.where()
                        .eq("parentId", parentId)
                        .and()
                        .ne("sku", allSku);

            // get the PreparedQuery from the QueryBuilder
            PreparedQuery<Title> preQuery = queryBuilder.prepare();
            // An empty result is an empty list, not null; only a SQL failure leaves list null.
            list = dao.query(preQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Problem loading SQL data", e);
        }

        return list;
    }
}
