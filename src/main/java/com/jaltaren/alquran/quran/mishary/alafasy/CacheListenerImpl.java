package com.jaltaren.alquran.quran.mishary.alafasy;

public class CacheListenerImpl implements CacheListener {
    public CacheListenerImpl(AudioCacheService service) {}
    public void onStatusChanged(String uri, CacheStatus status) {}
}
