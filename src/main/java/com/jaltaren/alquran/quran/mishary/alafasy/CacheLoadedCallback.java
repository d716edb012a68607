package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Listener of a map the loader brought in: each status change goes out as the service's
 * STATUS_CHANGE broadcast.
 */
public class CacheLoadedCallback extends CacheListenerImpl {
    public CacheLoadedCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
