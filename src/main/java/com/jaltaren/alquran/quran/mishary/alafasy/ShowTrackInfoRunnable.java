package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Replaces the "getting track info" spinner (dialog 3) with the track-info dialog (2), filled
 * from the item and the stream's metadata. The spinner is dropped, not only dismissed, so the next
 * showDialog(3) prepares it again and starts a new load.
 */
public class ShowTrackInfoRunnable implements Runnable {
    private final Podcast17684 activity;
    private final AudioItem item;
    private final StreamMetadata metadata;

    public ShowTrackInfoRunnable(Podcast17684 activity, AudioItem item, StreamMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, metadata);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
