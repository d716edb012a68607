package com.jaltaren.alquran.quran.mishary.alafasy;

public class TrackInfoFailedRunnable implements Runnable {
    public TrackInfoFailedRunnable(Podcast17684 activity, AudioItem item) {}
    public void run() {}
}
