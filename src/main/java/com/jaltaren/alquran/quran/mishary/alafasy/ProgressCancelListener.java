package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" spinner: the running load is cancelled, so its result never
 * opens the track-info dialog.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast17684 activity;

    public ProgressCancelListener(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.pendingTrackInfoTask != null) {
            activity.pendingTrackInfoTask.cancel(true);
            activity.pendingTrackInfoTask = null;
        }
        activity.trackInfoItem = null;
        activity.removeDialog(3);
    }
}
