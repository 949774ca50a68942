/*
 * Loads one Title by primary key on a background thread and caches it, so a restarted loader
 * delivers the cached row right away and queries again only after a content change or when nothing
 * is cached. A missing row or SQL failure yields null.
 */
package com.galrolia.library.audio.model.loader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class TitleLoader extends AsyncTaskLoader<Title> {

    private static final String TAG = "TitleLoader";

    private final long titleId;

    private Title data = null;

    public TitleLoader(@NonNull Context context, long titleId) {
        super(context);
        this.titleId = titleId;
    }

    @Override
    public void deliverResult(Title data) {
        if (isReset()) {
            return;
        }

        // The cache is updated even while stopped, so the next start can deliver it without a
        // query.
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

        // A null result keeps data null, so a title that is missing or failed to load is looked up
        // again on every start.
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
            // queryForId returns null when no row has this id.
            title = titleDao.queryForId(titleId);
        } catch (SQLException e) {
            Log.e(TAG, "SQL Problem loading title", e);
        }

        return title;
    }
}
