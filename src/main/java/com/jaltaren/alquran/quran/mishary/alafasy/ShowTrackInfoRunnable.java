package com.jaltaren.alquran.quran.mishary.alafasy;

public class ShowTrackInfoRunnable implements Runnable {
    public ShowTrackInfoRunnable(Podcast17684 activity, AudioItem item, StreamMetadata metadata) {}
    public void run() {}
}
