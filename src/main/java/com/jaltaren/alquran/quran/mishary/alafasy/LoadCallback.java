package com.jaltaren.alquran.quran.mishary.alafasy;

public class LoadCallback {
    public LoadCallback(Podcast17684 activity, AudioItem item) {}
}
