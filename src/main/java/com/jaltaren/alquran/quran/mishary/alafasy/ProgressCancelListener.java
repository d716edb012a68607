package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.DialogInterface;

public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    public ProgressCancelListener(Podcast17684 activity) {}
    public void onCancel(DialogInterface dialog) {}
}
