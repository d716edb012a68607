/*
 * Saves one audio cache map to a private file on the IntentService's worker thread, in the format
 * AudioCacheMap.write uses and AudioCacheLoader reads back. It reports the outcome by broadcast
 * and puts the file name in the reply, so a receiver can tell which podcast's cache it concerns.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in AUDIO_CACHE to the file FILENAME in the app's files dir and broadcasts SAVED,
 * or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUDIO_CACHE");
        Intent broadcast = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE replaces any earlier content of the file; try-with-resources closes the
        // stream, which flushes the buffer.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.ERROR");
            broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
