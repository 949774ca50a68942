/*
 * Keeps one shared ORMLite helper for the "titles.db" SQLite database, which holds the Title
 * table. with() builds the helper once, bound to the application context. onCreate creates the
 * table. onUpgrade runs on any change of version: it drops the table and creates it again, so
 * every stored row is lost. onOpen turns on foreign key enforcement for writable connections. Both
 * DAO getters create their DAO on first use and then return the cached one.
 */
package com.galrolia.library.audio.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public final class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseOpenHelper";
    private static final String DATABASE_NAME = "titles.db";
    /**
     * Raising this value makes onUpgrade run on installs that already have the database, and that
     * wipes the titles table.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Shared instance, set only inside the synchronized with(), so two threads cannot each build
     * their own helper.
     */
    private static DatabaseHelper instance = null;

    private Dao<Title, Long> titleDao = null;
    private RuntimeExceptionDao<Title, Long> titleRuntimeDao = null;

    @NonNull
    public static synchronized DatabaseHelper with(@NonNull Context context) {

        if (instance == null) {
            // The application context is used so that the singleton does not keep a shorter-lived
            // context, such as an activity, alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    private DatabaseHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(@NonNull SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db, @NonNull ConnectionSource connectionSource) {

        try {

            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, Title.class);
        }
        catch (SQLException e) {

            Log.e(TAG, "Can't create database", e);
            // Wrapped in an unchecked exception because this override cannot throw SQLException,
            // so a failed create stops the database open.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, @NonNull ConnectionSource connectionSource, int oldVersion, int newVersion) {

        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        try {

            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The final true tells ORMLite to ignore errors, such as the table not existing, so
            // the recreate below still runs.
            TableUtils.dropTable(connectionSource, Title.class, true);

            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        }
        catch (SQLException e) {

            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        super.close();
        // Only the runtime DAO reference is cleared, so the next getTitleRuntimeDao call fetches
        // it again from the helper; titleDao stays cached.
        titleRuntimeDao = null;
    }

    /**
     * Creates the checked-exception DAO on the first call and returns the cached one after that;
     * this method is not synchronized.
     */
    public Dao<Title, Long> getTitleDao() throws SQLException {

        if (titleDao == null) {
            titleDao = getDao(Title.class);
        }
        return titleDao;
    }

    public RuntimeExceptionDao<Title, Long> getTitleRuntimeDao() {

        if (titleRuntimeDao == null) {
            titleRuntimeDao = getRuntimeExceptionDao(Title.class);
        }

        return titleRuntimeDao;
    }
}
