/*
 * Checks the schema upgrade. An older titles.db at version 10, holding a two-column titles table
 * with one row, is opened through DatabaseHelper. The helper must drop that table and build the
 * current one.
 */
package com.galrolia.library.audio.model.database;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galrolia.library.audio.model.file.FileManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void upgradeDropsAndRecreatesTheTitlesTable() throws Exception {
        Application app = Host.install("google");
        SQLiteDatabase old = app.openOrCreateDatabase("titles.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE titles (id INTEGER PRIMARY KEY, sku TEXT)");
        old.execSQL("INSERT INTO titles VALUES (3, 'library.all.stories.one')");
        // The stored version makes opening this file take the upgrade path.
        old.setVersion(10);
        old.close();

        Dao<Title, Long> dao = DatabaseHelper.with(app).getTitleDao();
        // The old row is gone, not migrated.
        assertEquals(0, dao.countOf());
        Title title = new Title();
        title.id = 3;
        title.sku = "library.all.stories.one";
        title.storageType = FileManager.StorageType.INTERNAL;
        dao.create(title);
        // The old table lacked a storageType column, so this round trip shows the table was
        // rebuilt.
        assertEquals(FileManager.StorageType.INTERNAL, dao.queryForId(3L).storageType);
    }
}
