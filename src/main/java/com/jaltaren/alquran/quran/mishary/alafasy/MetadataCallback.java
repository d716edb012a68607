package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Takes a live stream's status page on the main thread. A page that failed (null) is remembered
 * in lastBadHtml, so that stream's page is not asked for again, and only the title is shown.
 */
public class MetadataCallback {
    final Podcast17684 activity;
    final AudioItem item;

    public MetadataCallback(Podcast17684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onLoaded(StreamMetadata metadata) {
        if (metadata != null) {
            activity.showTrackInfo(item, metadata);
        } else {
            activity.lastBadHtml = item.getUri();
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }
}
