/*
 * Re-syncs the download flags in the database with the files actually on storage. For each Title
 * marked downloadable it asks FileManager where the file for its sku is found, sets downloaded and
 * storageType from that answer, and saves the row. A SQL failure stops the pass and is logged; the
 * elapsed time is logged in either case.
 */
package com.galrolia.library.audio.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class FileService extends IntentService {

    private static final String TAG = "FileService";

    public FileService() {
        super("FileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper helper = DatabaseHelper.with(this);
        FileManager fileManager = FileManager.with(this);

        long startTime = System.currentTimeMillis();
        try {
            Dao<Title, Long> titleDao = helper.getTitleDao();

            // Only rows with downloadable set to true are checked; other rows keep their stored
            // flags.
            List<Title> titles = titleDao.queryForEq("downloadable", true);
            for (Title title: titles) {
                FileManager.StorageType type = fileManager.findFile(fileManager.skuToPath(title.sku));
                // A null storage type means the file was not found, so the title is marked not
                // downloaded and its storage type is cleared.
                title.downloaded = type != null;
                title.storageType = type;
                titleDao.update(title);
            }
        } catch (SQLException e) {
            Log.e(TAG, "SQL problem", e);
        }

        // Elapsed time in milliseconds, logged whether or not the pass succeeded.
        Log.d(TAG, "Done in " + (System.currentTimeMillis() - startTime));
    }
}
