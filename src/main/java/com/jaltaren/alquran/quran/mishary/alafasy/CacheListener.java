package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
