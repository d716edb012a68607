package com.jaltaren.alquran.quran.mishary.alafasy;

public class StorageUtils {
    public static boolean isExternalStorageAvailable() { return true; }
}
