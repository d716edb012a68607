/*
 * Tells whether external storage is mounted for reading and writing.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {
    public static boolean isExternalStorageAvailable() {
        // Read-only mounts return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
