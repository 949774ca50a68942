/*
 * Loads the single Title row whose sku equals the "all audio books" sku string resource, running
 * the query on a background thread and caching the row. deliverResult keeps each result in the
 * data field and forwards it only while the loader is started; onStartLoading hands back the
 * cached row at once, then reloads when content changed or nothing is cached. Any SQL failure is
 * logged and yields null.
 */
package com.galrolia.library.audio.model.loader;

import android.content.Context;
import android.support.annotation.NonNull;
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

public class AllItemsTitleLoader extends AsyncTaskLoader<Title> {

    private static final String TAG = "TitleLoader";

    private Title data;

    public AllItemsTitleLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Title data) {
        // Results that arrive after the loader is reset are dropped and not cached.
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

        // A null result leaves data null, so when no row matches or the query failed, every start
        // queries again.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }


    @Nullable
    @Override
    public Title loadInBackground() {
        Title title = null;

        try {
            Dao<Title, Long> titleDao = DatabaseHelper.with(getContext()).getTitleDao();
            QueryBuilder<Title, Long> queryBuilder = titleDao.queryBuilder();

            queryBuilder.where().eq("sku", getContext().getString(R.string.all_audio_books_sku));

            PreparedQuery<Title> preQuery = queryBuilder.prepare();
            // queryForFirst gives the first matching row, or null when no row has that sku.
            title = titleDao.queryForFirst(preQuery);
        } catch (SQLException e) {
            Log.e(TAG, "SQL Problem loading title", e);
        }

        return title;
    }
}
