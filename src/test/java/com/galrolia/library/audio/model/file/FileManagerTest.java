/*
 * Checks how FileManager finds and opens audio files across internal app storage, external files
 * and assets packed with the app. Test files go under each storage's mp3 folder, so a path such as
 * mp3/stories/one.mp3 lands at stories/one.mp3 inside that folder. The tests cover data sources
 * with their offset and length, the mapping from sku to path, a search order led by the default
 * storage from preferences, and a data source sent through a Parcel.
 */
package com.galrolia.library.audio.model.file;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.preference.PreferenceManager;

import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager.StorageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import apphost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.install("google");
    }

    /** Writes the given bytes to a file, making its folders. */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The first byte records the size, so reading one byte through a descriptor shows which
        // file was opened. The size must be at least one, and sizes above 127 wrap in the cast.
        bytes[0] = (byte) size;
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File internal(String path) {
        return new File(app.getDir("mp3", Context.MODE_PRIVATE), path);
    }

    private File external(String path) {
        return new File(app.getExternalFilesDir("mp3"), path);
    }

    @Test
    public void dataSourceCoversTheFileInEachStorage() throws Exception {
        write(internal("stories/one.mp3"), 10);
        write(external("stories/two.mp3"), 20);
        FileManager files = FileManager.with(app);

        DataSource inside = files.getDataSourceFrom("mp3/stories/one.mp3", StorageType.INTERNAL);
        assertEquals(0, inside.getOffset());
        assertEquals(10, inside.getLength());
        // Reading through the descriptor gives 10, the first byte of the internal file.
        assertEquals(10, new FileInputStream(inside.getFileDescriptor()).read());
        DataSource outside = files.getDataSourceFrom("mp3/stories/two.mp3", StorageType.EXTERNAL);
        assertEquals(0, outside.getOffset());
        assertEquals(20, outside.getLength());
        // The hint limits the lookup to one storage, so a file kept only in internal storage is
        // not found under EXTERNAL.
        assertNull(files.getDataSourceFrom("mp3/stories/one.mp3", StorageType.EXTERNAL));

        AssetFileDescriptor asset = app.getAssets().openFd("mp3/welcome.mp3");
        // Both the ASSETS hint and no hint reach the packed welcome file, whose offset and length
        // match the asset's own descriptor.
        for (StorageType hint : new StorageType[]{StorageType.ASSETS, null}) {
            DataSource packed = files.getDataSourceFrom("mp3/welcome.mp3", hint);
            assertEquals(asset.getStartOffset(), packed.getOffset());
            assertEquals(asset.getLength(), packed.getLength());
        }
    }

    @Test
    public void skuToPathMapsTheAllBooksSkuToTheRootFolder() {
        FileManager files = FileManager.with(app);
        // The library.all prefix maps to the mp3 root, and the remaining dotted parts become
        // folders plus the .mp3 file name; the second form names the root folder itself.
        assertEquals("mp3/stories/one.mp3", files.skuToPath("library.all.stories.one"));
        assertEquals("audio/welcome.mp3", files.skuToPath("library.all.welcome", "audio"));
    }

    @Test
    public void findFileSearchesTheDefaultStorageFirst() throws Exception {
        write(internal("welcome.mp3"), 1);
        write(external("welcome.mp3"), 1);
        write(internal("stories/one.mp3"), 1);
        write(external("stories/one.mp3"), 1);
        // Each case lists the default storage, the path and the expected storage. welcome.mp3
        // exists in all three, so the default wins. stories/one.mp3 is absent from assets, so with
        // ASSETS as the default the search goes on and yields EXTERNAL, even though internal
        // storage holds the file too.
        String[][] cases = {
                {"INTERNAL", "mp3/welcome.mp3", "INTERNAL"},
                {"EXTERNAL", "mp3/welcome.mp3", "EXTERNAL"},
                {"ASSETS", "mp3/welcome.mp3", "ASSETS"},
                {"ASSETS", "mp3/stories/one.mp3", "EXTERNAL"},
        };
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_storage_type", c[0]).commit();
            // A new FileManager is built for each case, after the preference is written.
            assertEquals(c[0] + " " + c[1], StorageType.valueOf(c[2]), FileManager.with(app).findFile(c[1]));
        }

        // A title found only on the storage that is not the default still plays.
        write(external("stories/two.mp3"), 1);
        // two.mp3 exists only in external storage while INTERNAL is the default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_storage_type", "INTERNAL").commit();
        Title title = new Title();
        title.sku = "library.all.stories.two";
        assertNotNull(FileManager.with(app).songForTitle(title));
    }

    @Test
    public void dataSourceSurvivesAParcel() throws Exception {
        write(internal("stories/one.mp3"), 10);
        DataSource source = FileManager.with(app).getDataSourceFrom("mp3/stories/one.mp3", StorageType.INTERNAL);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        source.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Rebuilt from the same parcel, the copy keeps the offset, length and title, and its
        // descriptor still reads the byte 10.
        DataSource copy = DataSource.CREATOR.createFromParcel(parcel);
        assertEquals(0, copy.getOffset());
        assertEquals(10, copy.getLength());
        assertEquals(source.getTitle(), copy.getTitle());
        assertEquals(10, new FileInputStream(copy.getFileDescriptor()).read());
    }
}
