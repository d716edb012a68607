/*
 * Runs when the list screen's bind to AudioCacheService succeeds, and clears the screen's
 * reference when the service goes.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to AudioCacheService: switches the service to this podcast's cache
 * and hands it to the list's rows.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
    private final Podcast17684 activity;

    public AudioCacheServiceConnection(Podcast17684 activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = (AudioCacheService) ((LocalBinder) binder).getService();
        activity.audioCacheService = service;
        activity.audioCacheBound = true;
        // The switch comes before the adapter gets the service, so the rows read this podcast's
        // cache and not another one.
        service.switchCache("Podcast17684_cache.dat");
        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        // A list without an adapter yet gets no cache here.
        if (adapter != null) {
            adapter.setAudioCache(service);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        activity.audioCacheService = null;
        activity.audioCacheBound = false;
    }
}
