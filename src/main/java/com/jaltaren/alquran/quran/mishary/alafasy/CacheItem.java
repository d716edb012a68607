package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * The audio cache's entry for one URI: its status, whether its file is downloaded, the file's
 * path and the saved playback position (progress, -1 for none).
 */
public class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    boolean cached;
    String path = "";
    int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
