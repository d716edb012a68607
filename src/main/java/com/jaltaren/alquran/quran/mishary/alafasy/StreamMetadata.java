package com.jaltaren.alquran.quran.mishary.alafasy;

public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public static StreamMetadata empty() { return EMPTY; }
    public String getSongTitle() { return ""; }
    public int getStatus() { return 0; }
    public int getCurrentListeners() { return 0; }
    public int getUniqueListeners() { return 0; }
    public int getPeakListeners() { return 0; }
    public int getMaxListeners() { return 0; }
    public int getBitrate() { return 0; }
}
