package com.jaltaren.alquran.quran.mishary.alafasy;

public class StatusResetTask implements Runnable {
    public StatusResetTask(Podcast17684_Episode$AudioCacheServiceReceiver receiver) {}
    public void run() {}
}
