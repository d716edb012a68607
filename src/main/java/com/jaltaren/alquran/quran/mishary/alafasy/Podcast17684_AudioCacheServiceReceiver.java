/*
 * Handles the audio cache's broadcasts on the playlist screen. It redraws the list on status
 * changes and when this podcast's cache file has loaded, then starts the metadata task. It starts
 * playback of a track in this playlist whose download was requested with AUTOPLAY, and shows
 * toasts for a deleted file from this playlist and for cache errors. It reads and writes the
 * activity's playlist, audioService and metadataTask fields directly, and CANCELLED is received
 * but changes nothing.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Receives AudioCacheService broadcasts for the activity between its onStart and onStop.
 */
public class Podcast17684_AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast17684 activity;

    public Podcast17684_AudioCacheServiceReceiver(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // A status change only redraws the rows, which read their state from the cache.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // Stays -1 when the activity has no playlist, and the check below treats that like
                // a URI that is not in the list.
                int playlistIndex = -1;
                if (activity.playlist != null) {
                    playlistIndex = activity.playlist.indexOf(fromUri);
                }
                // Only URIs in this playlist matter. Playback starts only if the download was
                // requested with AUTOPLAY. The service is bound afterwards in case it is not bound
                // yet.
                if (playlistIndex != -1) {
                    if (intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false)) {
                        // A bound service is given the playlist, player type 2 and the user-start
                        // flag directly. Without one, only the intent below carries the track
                        // index and player type.
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.setPlayerType(2);
                            activity.audioService.setStartedByUser(true);
                        }
                        // The PLAY intent names AudioService explicitly and carries the index
                        // found above, so a URI found at index 3 plays track 3.
                        Intent playIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY", null, activity, AudioService.class);
                        playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        activity.bindAudioService();
                    }
                }
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            // The toast shows only for URIs in this playlist, and an empty or missing URI is
            // ignored.
            if (fromUri != null && fromUri.length() > 0
                    && activity.playlist != null
                    && activity.playlist.indexOf(fromUri) != -1) {
                Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
            // LOADED is broadcast per cache file. Only this podcast's file starts the metadata
            // task and redraws the list.
            if (filename != null && filename.equals("Podcast17684_cache.dat")) {
                // Each LOADED broadcast for this file replaces the activity's metadataTask with a
                // new task and executes it, and then the rows are redrawn.
                activity.metadataTask = new MetadataTask(activity);
                if (activity.metadataTask != null) {
                    activity.metadataTask.execute();
                }
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR".equals(action)) {
            // Unlike the other branches, errors are not filtered by URI, so a cache error for any
            // file is shown here.
            String msg = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
            // An error with an empty or missing message shows no toast.
            if (msg != null && msg.length() > 0) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
