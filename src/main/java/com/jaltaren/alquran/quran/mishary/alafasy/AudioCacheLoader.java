package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from the file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR, with FILENAME. A missing file (first run) loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
        Intent broadcast = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // first run: the empty map
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.ERROR");
            broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
