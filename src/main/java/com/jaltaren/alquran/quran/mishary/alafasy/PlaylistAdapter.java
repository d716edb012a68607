package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, and its state from the cache when one is set.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;
    private AudioCacheApi audioCache;

    public PlaylistAdapter(Context context, Playlist playlist, AudioCacheApi audioCache) {
        this.context = context;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        String state = audioCache != null ? audioCache.getStatus(item.getUri()).getText(context) : "";
        ((TextView) row.findViewById(R.id.status_text)).setText(state);
        return row;
    }
}
