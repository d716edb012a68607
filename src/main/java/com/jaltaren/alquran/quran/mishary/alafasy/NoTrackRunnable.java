package com.jaltaren.alquran.quran.mishary.alafasy;

import android.widget.Toast;

/**
 * Closes the spinner (dialog 3) when there is no item to load track info for.
 */
public class NoTrackRunnable implements Runnable {
    private final Podcast17684 activity;

    public NoTrackRunnable(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
