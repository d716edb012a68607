/*
 * Binds either the list screen or the episode screen to AudioService. Each constructor sets
 * exactly one of the two fields, and both callbacks branch on which one is set. The service and
 * bound flag are stored on the screen before its refresh methods run.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connection of a screen to AudioService: it hands the screen the service and refreshes the
 * screen from it, and clears both once the service is gone.
 */
public class AudioServiceConnection implements ServiceConnection {
    private final Podcast17684 activity;
    private final Podcast17684_Episode episode;

    public AudioServiceConnection(Podcast17684 activity) {
        this.activity = activity;
        this.episode = null;
    }

    public AudioServiceConnection(Podcast17684_Episode episode) {
        this.activity = null;
        this.episode = episode;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder leaves the screen unbound.
        if (binder == null) return;
        AudioService service = (AudioService) ((LocalBinder) binder).getService();
        if (activity != null) {
            activity.audioService = service;
            activity.serviceBound = true;
            // The list screen's playlist goes to the service first; then the adapter redraws its
            // rows against the now bound service.
            activity.syncServicePlaylist(activity.playlist);
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            episode.audioService = service;
            episode.serviceBound = true;
            // The episode screen refreshes its seek bar and go-to-track item once the service is
            // bound.
            episode.updateSeekBar();
            episode.updateGotoTrackItem();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // Both the reference and the flag are cleared, so the screen's bound state matches the
        // lost service.
        if (activity != null) {
            activity.audioService = null;
            activity.serviceBound = false;
        } else {
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }
}
