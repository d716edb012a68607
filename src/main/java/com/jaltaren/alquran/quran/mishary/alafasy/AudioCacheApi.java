package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * The audio cache: for each URI a CacheItem with its status, cached flag, file path and saved
 * playback position (its progress).
 */
public interface AudioCacheApi {
    CacheItem getItem(String uri);

    /**
     * The folder that downloads go to.
     */
    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setItem(String uri, int progress, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setPath(String uri, String filePath);

    void setCached(String uri, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getTempPath(String uri);
}
