package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and re-sends them as AudioCache broadcasts.
 * Events for URIs not in the map are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This check is separate from the chain below. The actions differ, so at most one branch
        // runs per broadcast.
        if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            // onDestroy unregisters this receiver before it sets the cache to null.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String filepath = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                this.service.sendDownloading(fromUri, filepath);
            }
        }
        if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri2 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            if (fromUri2 != null && fromUri2.length() > 0 && this.service.cache.hasItem(fromUri2)) {
                String filepath2 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH");
                // The cached flag is set before the status, so anything reacting to DOWNLOADED
                // already sees the item as cached.
                this.service.cache.setCached(fromUri2, true);
                this.service.cache.setStatus(fromUri2, CacheStatus.DOWNLOADED);
                this.service.sendDownloaded(fromUri2, filepath2, intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false));
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri3 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            if (fromUri3 != null && fromUri3.length() > 0 && this.service.cache.hasItem(fromUri3)) {
                // A cancelled download only changes the status. No AudioCache broadcast is sent
                // from here.
                this.service.cache.setStatus(fromUri3, CacheStatus.CANCELLED);
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri4 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            if (fromUri4 != null && fromUri4.length() > 0 && this.service.cache.hasItem(fromUri4)) {
                this.service.cache.setStatus(fromUri4, CacheStatus.ERROR);
                String errorMsg = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
                // With no message, the generic error (empty FILE) is sent. Otherwise the message
                // goes out as ERROR_MESSAGE, with the URI in FILE.
                if (errorMsg == null || errorMsg.length() <= 0) {
                    this.service.sendError();
                } else {
                    this.service.sendErrorMessage(fromUri4, errorMsg);
                }
            }
        }
    }
}
