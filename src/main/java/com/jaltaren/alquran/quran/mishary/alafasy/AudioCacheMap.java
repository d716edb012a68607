package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioCacheMap implements AudioCacheApi, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public String getCachePath() { return ""; }
    public void setListener(CacheListener listener) {}
    public void setProgress(String uri, int progress) {}
    public void setItem(String uri, int progress, CacheStatus status) {}
    public void setStatus(String uri, CacheStatus status) {}
    public void setPath(String uri, String filePath) {}
    public void setCached(String uri, boolean cached) {}
    public boolean hasItem(String uri) { return false; }
    public boolean isCached(String uri) { return false; }
    public int getProgress(String uri) { return -1; }
    public CacheStatus getStatus(String uri) { return CacheStatus.NONE; }
    public String getFilePath(String uri) { return ""; }
    public String getFileName(String uri) { return ""; }
    public String getTempPath(String uri) { return ""; }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) {}
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
