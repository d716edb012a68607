package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Takes the end of an on-demand track's info load on the main thread. The dialog shows the item's
 * title and description whether or not its file could be read.
 */
public class LoadCallback {
    final Podcast17684 activity;
    final AudioItem item;

    public LoadCallback(Podcast17684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onLoaded() {
        activity.showTrackInfo(item, StreamMetadata.empty());
    }
}
