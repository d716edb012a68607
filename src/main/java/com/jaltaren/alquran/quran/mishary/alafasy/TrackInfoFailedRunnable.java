package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Closes the spinner (dialog 3) after a failed load and shows the track-info dialog (2) with the
 * item's title and description alone.
 */
public class TrackInfoFailedRunnable implements Runnable {
    private final Podcast17684 activity;
    private final AudioItem item;

    public TrackInfoFailedRunnable(Podcast17684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, StreamMetadata.empty());
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
