/*
 * Checks that FileService rescans storage and sets each title's downloaded flag and storage type
 * from the files it finds. A present file marks its title INTERNAL, a deleted file clears both
 * fields, and a packed asset marks its title ASSETS.
 */
package com.galrolia.library.audio.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager.StorageType;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {

    @Test
    public void marksTitlesByTheFilesFound() throws Exception {
        Application app = Host.install("google");
        File stories = new File(app.getDir("mp3", Context.MODE_PRIVATE), "stories");
        stories.mkdirs();
        Files.write(new File(stories, "one.mp3").toPath(), new byte[8]);
        // Title 4's file is kept so it can be deleted after the first scan.
        File two = Files.write(new File(stories, "two.mp3").toPath(), new byte[8]).toFile();
        Host.launch();
        Dao<Title, Long> dao = DatabaseHelper.with(app).getTitleDao();
        // The launch has already run a scan, so title 4 starts out marked.
        assertEquals(StorageType.INTERNAL, dao.queryForId(4L).storageType);

        assertTrue(two.delete());
        // A second scan must notice that two.mp3 is gone.
        app.startService(new Intent(app, FileService.class));
        Host.settle();

        Title found = dao.queryForId(3L);
        assertTrue(found.downloaded);
        assertEquals(StorageType.INTERNAL, found.storageType);
        Title gone = dao.queryForId(4L);
        assertFalse(gone.downloaded);
        // Both the flag and the storage type are cleared.
        assertNull(gone.storageType);
        Title welcome = dao.queryForId(6L);
        // Welcome ships as an asset, so it counts as downloaded with no file on disk.
        assertTrue(welcome.downloaded);
        assertEquals(StorageType.ASSETS, welcome.storageType);
    }
}
