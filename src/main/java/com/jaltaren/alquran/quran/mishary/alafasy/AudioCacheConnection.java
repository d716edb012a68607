package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's connection to AudioCacheService: switches the service to this podcast's
 * cache and shows the cached status, position and menu items of the track on screen.
 */
public class AudioCacheConnection implements ServiceConnection {
    private final Podcast17684_Episode episode;

    public AudioCacheConnection(Podcast17684_Episode episode) {
        this.episode = episode;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = (AudioCacheService) ((LocalBinder) binder).getService();
        episode.audioCache = service;
        episode.audioCacheBound = true;
        service.switchCache("Podcast17684_cache.dat");
        // Only a track on screen has a status, position and menu items to show.
        if (episode.currentTrackIndex != -1 && episode.playlist != null) {
            String uri = episode.getCurrentUri();
            episode.updateStatusFor(uri);
            episode.updateProgressFromCache(uri);
            episode.updateMenuItems();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        episode.audioCache = null;
        episode.audioCacheBound = false;
    }
}
