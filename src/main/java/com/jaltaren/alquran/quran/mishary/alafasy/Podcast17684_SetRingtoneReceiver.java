/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; neither branch acts on the broadcast.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17684_SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast17684 activity;

    public Podcast17684_SetRingtoneReceiver(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
