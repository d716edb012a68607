package com.jaltaren.alquran.quran.mishary.alafasy;

public class ProgressTimerCallback implements Runnable {
    public ProgressTimerCallback(Podcast17684_Episode episode) {}
    public void run() {}
}
