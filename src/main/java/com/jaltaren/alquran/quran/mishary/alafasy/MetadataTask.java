package com.jaltaren.alquran.quran.mishary.alafasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reads the file of every cached track of the list's playlist and sets its duration (seconds),
 * artist, album and year on the item, then redraws the rows. Started when the podcast's cache
 * file is LOADED; the list cancels it in onStop.
 */
public class MetadataTask extends AsyncTask<Void, Void, Void> {
    private final Podcast17684 activity;
    private final Playlist playlist;

    public MetadataTask(Podcast17684 activity) {
        this.activity = activity;
        this.playlist = activity.playlist;
    }

    @Override
    protected Void doInBackground(Void... none) {
        if (playlist == null) {
            return null;
        }
        for (AudioItem item : playlist.getTracks()) {
            if (isCancelled()) {
                break;
            }
            if (!item.isLiveStream() && activity.isFileCached(item.getUri())) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(activity.audioCacheService.getFilePath(item.getUri()));
                    LoadTask.readMetadata(retriever, item);
                } catch (RuntimeException e) {
                    // A file that cannot be decoded keeps the item as it was.
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void none) {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
