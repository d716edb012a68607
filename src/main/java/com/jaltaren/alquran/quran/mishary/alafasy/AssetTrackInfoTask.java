package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset, opened by the list screen, into the callback's item.
 */
public class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor, Void> {
    private final LoadCallback callback;

    public AssetTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            readMetadata(retriever, callback.item);
        } catch (RuntimeException e) {
            // An unreadable file leaves the item as it was.
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // The descriptor was only read.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void none) {
        callback.onLoaded();
    }
}
