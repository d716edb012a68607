package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Takes the result of an on-demand track's info load on the main thread: the dialog shows the
 * item, or only its title when the file could not be read.
 */
public class LoadCallback {
    final Podcast17684 activity;
    final AudioItem item;

    public LoadCallback(Podcast17684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onLoaded(boolean loaded) {
        if (loaded) {
            activity.showTrackInfo(item, StreamMetadata.empty());
        } else {
            activity.pendingTrackInfoTask = null;
            activity.trackInfoItem = null;
            activity.runOnUiThread(new TrackInfoFailedRunnable(activity, item));
        }
    }
}
