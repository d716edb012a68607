package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results only when FILENAME matches the load in flight. A late result
 * from an earlier request cannot replace the current map.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingName)) {
                this.service.cacheName = filename;
                // The received map replaces the current one wholesale. The listener set in
                // onCreate stays on the old map, so a new one is attached below.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingName)) {
                    this.service.pendingName = "";
                }
                this.service.cache.setListener(new CacheLoadedCallback(this));
                this.service.sendLoaded(filename);
                this.service.loading = false;
                this.service.loadingName = "";
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            // A cancelled or failed load keeps the previous cache and cacheName, and only clears
            // the loading state.
            String filename2 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename2 != null && filename2.equals(this.service.loadingName)) {
                this.service.sendCancelled(filename2);
                this.service.loading = false;
                this.service.loadingName = "";
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename3 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename3 != null && filename3.equals(this.service.loadingName)) {
                this.service.sendError();
                this.service.loading = false;
                this.service.loadingName = "";
            }
        }
    }
}
