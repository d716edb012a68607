package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Closes the spinner (dialog 3) after a failed load and shows the track-info dialog (2) with the
 * item's title and description alone.
 */
public class TrackInfoFailedRunnable extends ShowTrackInfoRunnable {
    public TrackInfoFailedRunnable(Podcast17684 activity, AudioItem item) {
        super(activity, item, StreamMetadata.empty());
    }
}
