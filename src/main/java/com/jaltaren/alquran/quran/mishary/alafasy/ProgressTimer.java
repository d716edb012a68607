package com.jaltaren.alquran.quran.mishary.alafasy;

public class ProgressTimer {
    public ProgressTimer(Runnable tick) {}
    public void start() {}
    public void stop() {}
}
