package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Intent;

public class OpenPlaylistRunnable implements Runnable {
    public OpenPlaylistRunnable(Podcast17684 activity, Intent intent) {}
    public void run() {}
}
