package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    public TrackInfoCancelListener(Podcast17684 activity) {}
    public void onCancel(DialogInterface dialog) {}
}
