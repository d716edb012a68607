package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the save in flight. SAVED, CANCELLED and ERROR all clear the
 * saving state and then start any pending load, so a switch always proceeds.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingName)) {
                this.service.sendSaved(filename);
                this.service.saving = false;
                this.service.savingName = "";
                // The saving state is cleared first, so a pending load is not affected by the
                // finished save. pendingName is cleared again here in case loadCache skipped it as
                // a duplicate.
                if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                    this.service.loadCache(this.service.pendingName);
                    this.service.pendingName = "";
                }
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename2 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename2 != null && filename2.equals(this.service.savingName)) {
                this.service.sendCancelled(filename2);
                this.service.saving = false;
                this.service.savingName = "";
                if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                    this.service.loadCache(this.service.pendingName);
                    this.service.pendingName = "";
                }
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename3 = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            if (filename3 != null && filename3.equals(this.service.savingName)) {
                // The error broadcast carries no file name.
                this.service.sendError();
                this.service.saving = false;
                this.service.savingName = "";
                if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                    this.service.loadCache(this.service.pendingName);
                    this.service.pendingName = "";
                }
            }
        }
    }
}
