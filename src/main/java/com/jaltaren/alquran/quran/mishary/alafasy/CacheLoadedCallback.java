package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Listener of a map the loader brought in: each status change goes out as the service's
 * STATUS_CHANGE broadcast.
 */
public class CacheLoadedCallback implements CacheListener {
    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public CacheLoadedCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    public void onStatusChanged(String uri, CacheStatus status) {
        receiver.service.sendStatusChange(uri, status);
    }
}
