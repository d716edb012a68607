package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

/**
 * Back on the track-info dialog does what OK does.
 */
public class TrackInfoCancelListener extends TrackInfoOkListener implements DialogInterface.OnCancelListener {
    public TrackInfoCancelListener(Podcast17684 activity) {
        super(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
