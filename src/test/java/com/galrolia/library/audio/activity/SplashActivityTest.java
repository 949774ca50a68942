/*
 * Checks the splash screen's launch work. It must import the bundled catalog into the titles
 * table, clear stale entries in download_preferences, start FileService, and open MainActivity
 * only after two seconds have passed. The second test covers re-import. A launch with the same
 * stored version leaves edited rows alone. A launch with an older stored version re-imports the
 * catalog text but keeps each title's downloaded flag and storage type, then records the new
 * version.
 */
package com.galrolia.library.audio.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.galrolia.library.audio.service.FileService;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchImportsCatalogThenStartsFileServiceAndMainScreen() throws Exception {
        Application app = Host.install("google");
        // Started services are left unrun, so the next check can read FileService off the
        // application's queue of started services.
        Host.runServices = false;
        SharedPreferences downloads = app.getSharedPreferences("download_preferences", Context.MODE_PRIVATE);
        // A leftover in-progress entry for title 3; the launch must remove it, as the
        // empty-preferences check below shows.
        downloads.edit().putInt("downloading:3", 2).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.settle();
        assertEquals(FileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Nothing has been started yet, because MainActivity waits until the clock moves by two
        // seconds.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.pass(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(downloads.getAll().isEmpty());

        Dao<Title, Long> dao = DatabaseHelper.with(app).getTitleDao();
        // Title 5 is checked field by field as the import fills it; its storageType stays null
        // because no file for it exists.
        assertEquals(6, dao.countOf());
        assertTrue(dao.queryForId(2L).hasChildren);
        Title paid = dao.queryForId(5L);
        assertEquals("library.all.stories.three", paid.sku);
        assertEquals("Story three", paid.name);
        assertEquals("The third short story.", paid.info);
        assertEquals(3, paid.sort);
        assertEquals(2, paid.parentId);
        assertEquals(1.99f, paid.price, 0f);
        assertTrue(paid.iap && paid.downloadable && !paid.free && !paid.hasChildren && !paid.downloaded);
        assertEquals("library.all.stories.three", paid.requiresPurchaseOf);
        assertEquals("100000100001/000001000005", paid.samsungSku);
        assertNull(paid.storageType);
    }

    @Test
    public void relaunchImportsAgainOnlyForANewVersionKeepingDownloadState() throws Exception {
        Application app = Host.install("google");
        Host.runServices = false;
        // The first launch imports the catalog and stores the current version.
        Host.launch();
        Dao<Title, Long> dao = DatabaseHelper.with(app).getTitleDao();
        Title title = dao.queryForId(3L);
        title.name = "Changed";
        title.downloaded = true;
        title.storageType = FileManager.StorageType.INTERNAL;
        dao.update(title);
        SharedPreferences downloads = app.getSharedPreferences("download_preferences", Context.MODE_PRIVATE);
        downloads.edit().putBoolean("downloaded:3", true).commit();

        // On a relaunch with the same version the edited name survives, so no import ran, yet the
        // download preferences are still cleared.
        Host.launch();
        assertEquals("Changed", dao.queryForId(3L).name);
        assertTrue(downloads.getAll().isEmpty());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // The version lives in the splash activity's own preferences, so it is written before
        // setup lets onCreate read it.
        SharedPreferences versions = splash.get().getPreferences(Context.MODE_PRIVATE);
        versions.edit().putString("version", "3.0.1").commit();
        splash.setup();
        Host.settle();
        title = dao.queryForId(3L);
        assertEquals("Story one", title.name);
        // The import restored the name from the catalog but kept the local download state.
        assertTrue(title.downloaded);
        assertEquals(FileManager.StorageType.INTERNAL, title.storageType);
        assertEquals("3.0.2", versions.getString("version", null));
    }
}
