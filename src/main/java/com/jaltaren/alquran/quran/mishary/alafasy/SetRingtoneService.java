package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

/**
 * Sets a track's audio file as the default sound of the given type (ringtone, notification or
 * alarm), and broadcasts RINGTONE_SET, or ERROR when the file is missing or the system refuses.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.AUDIO_ITEM");
        int type = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.ERROR";
        if (item != null) {
            File file = new File(item.getUri());
            try {
                if (file.exists()) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
                    action = "com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.RINGTONE_SET";
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
