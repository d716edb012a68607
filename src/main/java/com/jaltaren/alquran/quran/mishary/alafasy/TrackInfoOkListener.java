package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

public class TrackInfoOkListener implements DialogInterface.OnClickListener {
    public TrackInfoOkListener(Podcast17684 activity) {}
    public void onClick(DialogInterface dialog, int which) {}
}
