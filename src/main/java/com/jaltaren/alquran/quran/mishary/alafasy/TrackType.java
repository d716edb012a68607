package com.jaltaren.alquran.quran.mishary.alafasy;

import java.util.Locale;

/**
 * Where a track comes from, as named in the track_types array: an asset bundled under the
 * playlist's folder, a local file, an on-demand remote file, or a live stream.
 */
public enum TrackType {
    ASSET,
    LOCAL,
    REMOTE,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isRemote() {
        return this == REMOTE || this == LIVE_STREAM;
    }

    static TrackType parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
