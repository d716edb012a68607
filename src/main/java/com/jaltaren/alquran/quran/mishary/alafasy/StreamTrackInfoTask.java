package com.jaltaren.alquran.quran.mishary.alafasy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of an on-demand track into the callback's item: from the cached file when
 * the cache holds one, otherwise from the URI itself (a local path or a URL).
 */
public class StreamTrackInfoTask extends LoadTask<String, Void> {
    private final LoadCallback callback;

    public StreamTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        Podcast17684 activity = callback.activity;
        String path = activity.isFileCached(uris[0]) ? activity.audioCacheService.getFilePath(uris[0]) : uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (path.startsWith("/")) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(path, new HashMap<String, String>());
            }
            readMetadata(retriever, callback.item);
        } catch (RuntimeException e) {
            // An unreadable file leaves the item as it was.
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void none) {
        callback.onLoaded();
    }
}
