/*
 * Finds and opens the audio files of library titles across three stores: assets bundled in the
 * APK, app-specific external storage, and app-private internal directories. skuToPath turns a
 * title's sku into a relative path. findFile probes the stores in an order set by DEFAULT_STORAGE,
 * and songForTitle, getFile and getDataSourceFrom then open the file from the store where it was
 * found. getOutputFile picks where a new file should be written. DEFAULT_STORAGE is recomputed
 * from shared preferences on every with() call, so later lookups follow the current preference.
 */
package com.galrolia.library.audio.model.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.AssetFileDescriptorSong;
import com.galrolia.library.audio.model.FileDescriptorSong;
import com.galrolia.library.audio.model.Song;
import com.galrolia.library.audio.model.database.Title;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileManager {

    private static final String TAG = "FileManager";

    public enum StorageType {
        ASSETS, EXTERNAL, INTERNAL
    }
    /**
     * Public and mutable, and shared by every user of the singleton; findDefaultStorage rewrites
     * it each time with() is called, and findFile switches on it.
     */
    public StorageType DEFAULT_STORAGE;

    private static FileManager instance = null;

    /**
     * The sku prefix that skuToPath swaps for the root directory; it is read once from a string
     * resource.
     */
    private final String allAudioBooksSku;
    private final Context context;

    @NonNull
    public static synchronized FileManager with(@NonNull Context context) {

        if (instance == null) {
            instance = new FileManager(context.getApplicationContext());
        }

        // Runs even when the instance already exists, so a storage preference changed since the
        // last call takes effect.
        instance.findDefaultStorage();

        return instance;
    }


    private FileManager(Context context) {
        this.context = context;
        allAudioBooksSku= context.getString(R.string.all_audio_books_sku);
    }

    /**
     * Reads the "pref_storage_type" preference, falling back to a resource default, and parses it
     * with valueOf, which needs an exact, case-sensitive enum name. If the name does not match,
     * the result is EXTERNAL when external memory is available and INTERNAL otherwise.
     */
    private void findDefaultStorage() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        StorageType storageType = StorageType.INTERNAL;

        try {
            String storage = sharedPref.getString("pref_storage_type", context.getString(R.string.pref_storage_type_default));
            storageType = StorageType.valueOf(storage);
        } catch (IllegalArgumentException e) {

            if (MemoryStatus.externalMemoryAvailable()) { // if the user has an SDCard, store on that. Otherwise, store on the internal storage
                storageType = StorageType.EXTERNAL;
            }
        }

        DEFAULT_STORAGE = storageType;
        Log.d(TAG, "Choose memory type: " + DEFAULT_STORAGE);
    }


    public String skuToPath(String sku) {
        return skuToPath(sku, "mp3");
    }

    /**
     * Replaces every occurrence of the prefix, then turns every dot into a slash and adds ".mp3".
     * With allAudioBooksSku "com.app.all" and sku "com.app.all.book.ch1", the result is
     * "mp3.book.ch1", then "mp3/book/ch1.mp3".
     */
    public String skuToPath(String sku, String rootPath) {
        return sku.replace(allAudioBooksSku, rootPath).replace('.', '/') + ".mp3";
    }

    @Nullable
    public Song songForTitle(@NonNull Title title) throws IOException {

        final String path = skuToPath(title.sku);
        // Null means no store holds the file, and the method then returns null instead of
        // throwing.
        final StorageType storageType = findFile(path);

        if (storageType == null) {
            return null;
        }

        Song song = null;

        switch (storageType) {
            case ASSETS:
                // AssetManager.openFd only works for assets stored uncompressed in the APK, and
                // its IOException goes to the caller.
                AssetFileDescriptor afd = context.getAssets().openFd(path);
                song = new AssetFileDescriptorSong(title.name, afd);
                break;
            case INTERNAL:
            case EXTERNAL:
                // getFile never returns an asset; if the file has gone since findFile saw it, song
                // stays null and null is returned.
                final File file = getFile(path);
                if (file != null) {
                    FileInputStream inputStream = new FileInputStream(file);
                    song = new FileDescriptorSong(title.name, inputStream.getFD());
                }
                break;
        }

        if (song != null) {
            // Links the song back to its database row.
            song.titleData = title;
        }

        return song;
    }

    /**
     * Removes at most one leading separator: "/a" gives "a" and "//a" gives "/a". A null or empty
     * path is returned unchanged.
     */
    private String cleanLeadingPathSeparator(String path) {

        if (path != null &&
                path.length() > 0 &&
                path.charAt(0) == File.separatorChar) {
            path = path.substring(1);
        }

        return path;
    }

    /**
     * Lists the asset directory and compares each entry to the file name exactly. It returns
     * ASSETS on a match, and null when nothing matches or the listing throws.
     */
    private StorageType fileExistsInAssets(String relativePath) {

        AssetManager assetManager = context.getAssets();
        String relativeDirectoryPath = cleanLeadingPathSeparator(getRelativeDirectoryFromRelativePath(relativePath));
        String fileName = getFileNameFromRelativePath(relativePath);

        try {

            // For a bare file name the directory is the empty string, and the asset root is
            // listed.
            String[] assetListAtRelativePath = assetManager.list(relativeDirectoryPath);
            for (String anAssetListAtRelativePath : assetListAtRelativePath) {

                if (anAssetListAtRelativePath.equals(fileName)) {
                    return StorageType.ASSETS;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private StorageType fileExistsOnExternal(String relativePath) {

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        // getExternalFilesDir returns null when shared storage is unavailable, and the file then
        // counts as absent.
        File fileDirectory = context.getExternalFilesDir(relativeDirectory);

        if (fileDirectory != null) {
            String fileName = getFileNameFromRelativePath(relativePath);
            File file = new File(fileDirectory, fileName);
            if (file.exists()) {
                return StorageType.EXTERNAL;
            }
        }
        return null;
    }

    /**
     * Internal layout: the first directory segment names a getDir directory and the rest lies
     * below it. "mp3/book/ch1.mp3" gives directory "/mp3/book", then "mp3/book", root "mp3",
     * getDir("mp3"), subpath "/book", and file "book/ch1.mp3" under that directory.
     */
    private StorageType fileExistsOnInternal(String relativePath) {

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        relativeDirectory = cleanLeadingPathSeparator(relativeDirectory);
        String relativeDirectoryRoot = relativeDirectory.split(File.separator)[0];
        File fileDirectoryRoot = context.getDir(relativeDirectoryRoot, Context.MODE_PRIVATE);
        File fileDirectory = new File(fileDirectoryRoot, relativeDirectory.replace(relativeDirectoryRoot, ""));
        String fileName = getFileNameFromRelativePath(relativePath);
        File file = new File(fileDirectory, fileName);

        return file.exists() ? StorageType.INTERNAL : null;

    }

    /**
     * Probe order: INTERNAL checks internal, external, then assets; EXTERNAL checks external,
     * internal, then assets; ASSETS checks assets, external, then internal. It returns null when
     * no store has the file, and relies on with() having set DEFAULT_STORAGE.
     */
    public StorageType findFile(String relativePath) {

        StorageType result = null;

        switch (DEFAULT_STORAGE) {
            case INTERNAL:

                // Each probe runs only when the one before it returned null, and result keeps the
                // first non-null answer.
                if ((result = fileExistsOnInternal(relativePath)) == null && (result = fileExistsOnExternal(relativePath)) == null
                        ) {
                    result = fileExistsInAssets(relativePath);
                }

                break;

            case EXTERNAL:

                if ((result = fileExistsOnExternal(relativePath)) == null && (result = fileExistsOnInternal(relativePath)) == null
                        ) {
                    result = fileExistsInAssets(relativePath);
                }

                break;

            default:
                if ((result = fileExistsInAssets(relativePath)) == null && (result = fileExistsOnExternal(relativePath)) == null
                        ) {
                    result = fileExistsOnInternal(relativePath);
                }
                break;
        }

        return result;
    }

    /**
     * Never returns an asset. External storage is checked first when it is the default, and
     * after internal storage otherwise, as findFile does.
     */
    public File getFile(String relativePath) {

        File file = null;

        if (DEFAULT_STORAGE == StorageType.EXTERNAL) {
            file = getFileOnExternal(relativePath);
        }

        if (file == null) {
            file = getFileOnInternal(relativePath);
        }

        if (file == null) {
            file = getFileOnExternal(relativePath);
        }

        return file;
    }

    /**
     * Opens the asset only after finding it in its directory listing. The AssetFileDescriptor
     * becomes the owner, and offset and length come from it because the asset's bytes sit at that
     * range inside the APK file the descriptor refers to.
     */
    private DataSource getFileDescriptorFromAssets(String relativePath) {

        AssetManager assetManager = context.getAssets();
        String relativeDirectoryPath = cleanLeadingPathSeparator(getRelativeDirectoryFromRelativePath(relativePath));
        String fileName = getFileNameFromRelativePath(relativePath);

        try {

            String[] assetListAtRelativePath = assetManager.list(relativeDirectoryPath);

            for (String anAssetListAtRelativePath : assetListAtRelativePath) {

                if (anAssetListAtRelativePath.equals(fileName)) {

                    // The leading separator is removed because asset paths are relative to the
                    // asset root.
                    AssetFileDescriptor assetFileDescriptor = assetManager.openFd(cleanLeadingPathSeparator(relativePath));

                    return new DataSource(assetFileDescriptor,
                            assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private DataSource getFileDescriptorFromExternal(String relativePath) {

        Log.d(TAG, "> getFileDescriptorFromExternal " + relativePath);

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        File fileDirectory = context.getExternalFilesDir(relativeDirectory);

        Log.d(TAG, "> getFileDescriptorFromExternal external files dir " + fileDirectory);

        if (fileDirectory != null) {

            String fileName = getFileNameFromRelativePath(relativePath);
            File file = new File(fileDirectory, fileName);

            if (file.exists()) {

                try {

                    FileInputStream inputStream = new FileInputStream(file);

                    // A plain file is read whole, from offset 0 for file.length() bytes, and the
                    // stream is kept as the owner.
                    return new DataSource(inputStream,
                            inputStream.getFD(),
                            0,
                            file.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private DataSource getFileDescriptorFromInternal(String relativePath) {

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        relativeDirectory = cleanLeadingPathSeparator(relativeDirectory);
        String relativeDirectoryRoot = relativeDirectory.split(File.separator)[0];
        File fileDirectoryRoot = context.getDir(relativeDirectoryRoot, Context.MODE_PRIVATE);
        File fileDirectory = new File(fileDirectoryRoot, relativeDirectory.replace(relativeDirectoryRoot, ""));
        String fileName = getFileNameFromRelativePath(relativePath);
        File file = new File(fileDirectory, fileName);

        DataSource dataSource = null;
        if (file.exists()) {

            try {

                FileInputStream inputStream = new FileInputStream(file);

                dataSource = new DataSource(inputStream,
                        inputStream.getFD(),
                        0,
                        file.length());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dataSource;

    }

    /**
     * Returns the last segment: "a/b/c.mp3" gives "c.mp3", and a path with no separator comes back
     * whole.
     */
    private String getFileNameFromRelativePath(String relativePath) {
        String[] relativePathSplitted = relativePath.split(File.separator);
        return relativePathSplitted[relativePathSplitted.length - 1];
    }

    private File getFileOnExternal(String relativePath) {

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        File fileDirectory = context.getExternalFilesDir(relativeDirectory);

        if (fileDirectory != null) {
            String fileName = getFileNameFromRelativePath(relativePath);
            File file = new File(fileDirectory, fileName);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * Uses the same directory layout as fileExistsOnInternal, and returns the File instead of a
     * StorageType, or null when the file is absent.
     */
    private File getFileOnInternal(String relativePath) {

        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        relativeDirectory = cleanLeadingPathSeparator(relativeDirectory);
        String relativeDirectoryRoot = relativeDirectory.split(File.separator)[0];
        File fileDirectoryRoot = context.getDir(relativeDirectoryRoot, Context.MODE_PRIVATE);
        File fileDirectory = new File(fileDirectoryRoot, relativeDirectory.replace(relativeDirectoryRoot, ""));
        String fileName = getFileNameFromRelativePath(relativePath);
        File file = new File(fileDirectory, fileName);
        if (!file.exists()) {
            file = null;
        }

        return file;

    }

    /**
     * A missing file gives 0, which cannot be told apart from an empty file.
     */
    public long getFileSize(String relativePath) {

        final File file = getFile(relativePath);

        return file == null ? 0 : file.length();
    }

    /**
     * Only computes a path; it does not check for or create the file. External storage is used
     * when it is the default and its directory is available. Otherwise the internal path is
     * returned, which is never null.
     */
    public File getOutputFile(String relativePath) {

        File file = null;

        if (DEFAULT_STORAGE == StorageType.EXTERNAL) {
            file = getOutputFileOnExternal(relativePath);
        }

        if (file == null) {
            file = getOutputFileOnInternal(relativePath);
        }

        return file;
    }

    /**
     * Each store needs strictly more free space than probableFileSize. Asking for 100 MB with 80
     * MB free externally and 500 MB internally gives the internal path. The result is null when
     * neither store has room.
     */
    public File getOutputFile(String relativePath, long probableFileSize) {

        File file = null;

        if (DEFAULT_STORAGE == StorageType.EXTERNAL &&
                MemoryStatus.getAvailableExternalMemorySize() > probableFileSize) {
            file = getOutputFileOnExternal(relativePath);
        }

        if (file == null &&
                MemoryStatus.getAvailableInternalMemorySize() > probableFileSize) {
            file = getOutputFileOnInternal(relativePath);
        }

        return file;
    }

    /**
     * getExternalFilesDir also creates the directory, so the returned file can be written to at
     * once.
     */
    private File getOutputFileOnExternal(String relativePath) {
        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        File fileDirectory = context.getExternalFilesDir(relativeDirectory);

        if (fileDirectory != null) {
            Log.d(TAG, "> getOutputFileOnExternal chose " + fileDirectory.getAbsolutePath());
            String fileName = getFileNameFromRelativePath(relativePath);
            return new File(fileDirectory, fileName);
        } else {
            Log.d(TAG, "> getOutputFileOnExternal returns null");
        }
        return null;
    }

    private File getOutputFileOnInternal(String relativePath) {
        String relativeDirectory = getRelativeDirectoryFromRelativePath(relativePath);
        relativeDirectory = cleanLeadingPathSeparator(relativeDirectory);
        String relativeDirectoryRoot = relativeDirectory.split(File.separator)[0];
        File fileDirectoryRoot = context.getDir(relativeDirectoryRoot, Context.MODE_PRIVATE);
        File fileDirectory = new File(fileDirectoryRoot, relativeDirectory.replace(relativeDirectoryRoot, ""));
        String fileName = getFileNameFromRelativePath(relativePath);
        return new File(fileDirectory, fileName);
    }


    /**
     * "/mp3/book/ch1.mp3" becomes "mp3/book/ch1.mp3", then splits into ["mp3","book","ch1.mp3"],
     * giving "/mp3/book". The result starts with a separator, and is empty for a bare file name.
     */
    private String getRelativeDirectoryFromRelativePath(String relativePath) {

        relativePath = cleanLeadingPathSeparator(relativePath);
        // Relative path of the asset file
        String[] relativePathSplitted = relativePath.split(File.separator);

        // Relative path of the asset directory
        String relativeDirectoryPath = "";
        for (int i = 0; i < relativePathSplitted.length - 1; i++) {
            relativeDirectoryPath += File.separator + relativePathSplitted[i];
        }
        return relativeDirectoryPath;
    }

    /**
     * A given storage opens only that store, with no fallback. A null storage tries external, then
     * internal, then assets, whatever DEFAULT_STORAGE is. The result is null when the file is not
     * found or cannot be opened.
     */
    public DataSource getDataSourceFrom(String relativePath, @Nullable StorageType storage) {
        Log.d(TAG, "Get DataSource from " + relativePath + ", " + storage);
        DataSource sourceData;

        if (storage != null) {
            switch (storage) {
                case ASSETS:
                    sourceData = getFileDescriptorFromAssets(relativePath);
                    break;
                case INTERNAL:
                    sourceData = getFileDescriptorFromInternal(relativePath);
                    break;

                case EXTERNAL:
                    sourceData = getFileDescriptorFromExternal(relativePath);
                    break;

                default:
                    sourceData = null;
                    break;
            }
        } else {
            if ((sourceData = getFileDescriptorFromExternal(relativePath)) == null &&
                    (sourceData = getFileDescriptorFromInternal(relativePath)) == null) {
                sourceData = getFileDescriptorFromAssets(relativePath);
            }
        }

        return sourceData;
    }

}
