package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;

/**
 * State of one URI in the audio cache and its playback. getText gives the label the episode
 * screen shows.
 */
public enum CacheStatus {
    NONE(R.string.status_none),
    READY(R.string.status_ready),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    STREAMING(R.string.status_streaming),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped);

    private final int textId;

    CacheStatus(int textId) {
        this.textId = textId;
    }

    public String getText(Context context) {
        return context.getString(textId);
    }
}
