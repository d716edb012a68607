package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

/**
 * OK on the track-info dialog: the dialog closes and is dropped, so the next one is created and
 * filled anew.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
    private final Podcast17684 activity;

    public TrackInfoOkListener(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
