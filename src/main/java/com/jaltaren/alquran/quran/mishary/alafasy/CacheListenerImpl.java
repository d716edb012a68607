package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Listener of the service's first map: each status change goes out as a STATUS_CHANGE broadcast.
 */
public class CacheListenerImpl implements CacheListener {
    private final AudioCacheService service;

    public CacheListenerImpl(AudioCacheService service) {
        this.service = service;
    }

    public void onStatusChanged(String uri, CacheStatus status) {
        service.sendStatusChange(uri, status);
    }
}
