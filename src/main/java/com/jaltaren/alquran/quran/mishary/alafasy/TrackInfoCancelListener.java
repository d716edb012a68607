package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

/**
 * Back on the track-info dialog: the dialog closes and is dropped, so the next one is created and
 * filled anew.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast17684 activity;

    public TrackInfoCancelListener(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
