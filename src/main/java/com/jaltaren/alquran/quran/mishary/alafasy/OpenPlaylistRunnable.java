package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Intent;

/**
 * Opens the screen that the intent names from the list screen.
 */
public class OpenPlaylistRunnable implements Runnable {
    private final Podcast17684 activity;
    private final Intent intent;

    public OpenPlaylistRunnable(Podcast17684 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        activity.startActivity(intent);
    }
}
