package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset, opened by the list screen, into the callback's item.
 * The result tells whether the file could be read.
 */
public class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor, Boolean> {
    private final LoadCallback callback;

    public AssetTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            readMetadata(retriever, callback.item);
            return Boolean.TRUE;
        } catch (RuntimeException e) {
            return Boolean.FALSE;
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // The descriptor was only read.
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        callback.onLoaded(loaded.booleanValue());
    }
}
