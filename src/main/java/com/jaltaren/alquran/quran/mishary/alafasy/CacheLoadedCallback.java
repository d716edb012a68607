package com.jaltaren.alquran.quran.mishary.alafasy;

public class CacheLoadedCallback implements CacheListener {
    public CacheLoadedCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {}
    public void onStatusChanged(String uri, CacheStatus status) {}
}
