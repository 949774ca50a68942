package com.galrolia.library.audio.model.file;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the internal and external storage, in bytes.
 */
public final class MemoryStatus {

    private MemoryStatus() {
    }

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * 0 when no external storage is mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (!externalMemoryAvailable()) {
            return 0;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
