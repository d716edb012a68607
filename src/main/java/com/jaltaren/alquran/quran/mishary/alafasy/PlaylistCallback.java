package com.jaltaren.alquran.quran.mishary.alafasy;

public class PlaylistCallback implements Runnable {
    public PlaylistCallback(Podcast17684 activity) {}
    public void run() {}
}
