package com.jaltaren.alquran.quran.mishary.alafasy;

public class MetadataCallback {
    public MetadataCallback(Podcast17684 activity, AudioItem item) {}
}
