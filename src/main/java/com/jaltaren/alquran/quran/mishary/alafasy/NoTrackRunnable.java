package com.jaltaren.alquran.quran.mishary.alafasy;

public class NoTrackRunnable implements Runnable {
    public NoTrackRunnable(Podcast17684 activity) {}
    public void run() {}
}
