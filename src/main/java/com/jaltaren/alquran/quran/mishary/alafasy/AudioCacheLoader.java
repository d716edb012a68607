package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    protected void onHandleIntent(Intent intent) {}
}
