package com.jaltaren.alquran.quran.mishary.alafasy;

public class UpdateRunnable implements Runnable {
    public UpdateRunnable(Podcast17684 activity) {}
    public void run() {}
}
