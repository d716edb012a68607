package com.jaltaren.alquran.quran.mishary.alafasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders. The list screen keeps the running one in pendingTrackInfoTask
 * and cancels it when the spinner is cancelled or the screen is destroyed.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Copies artist, album, year and duration (milliseconds in the file, seconds in the item) from
     * a retriever whose data source is set, then releases it.
     */
    static void readMetadata(MediaMetadataRetriever retriever, AudioItem item) {
        try {
            item.artist = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            String duration = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration.length() > 0) {
                item.duration = (int)(Long.parseLong(duration) / 1000);
            }
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is held any more once release was attempted.
            }
        }
    }

    private static String valueOf(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
