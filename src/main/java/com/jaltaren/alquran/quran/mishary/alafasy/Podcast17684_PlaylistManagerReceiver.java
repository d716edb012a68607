/*
 * Turns playlist manager broadcasts into changes on the activity. A loaded or expanded playlist is
 * taken from the manager's static slot, given repeat OFF and the shuffle mode in use, synced with
 * the audio service and shown, and the options menu is rebuilt; a loaded one is also saved again.
 * A failed load falls back to expansion, and an ERROR_EXPANDING status, like a finished expansion,
 * stops the refresh spinner.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17684_PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast17684 activity;

    public Podcast17684_PlaylistManagerReceiver(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced: true when the service has no playlist
            // or holds the one about to be replaced, so it should follow the new one.
            boolean currentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Podcast17684_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                // The loaded list replaces the activity's, with repeat reset to OFF and shuffle
                // carried over from the list it replaces.
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                // Written back right away; the expansion branch does not save here because the
                // expand intent already asked the manager to save afterwards.
                activity.savePlaylist();
                if (currentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(2);
                }
                activity.invalidateOptionsMenu();
            }
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the list is rebuilt by expansion instead.
            activity.expandPlaylist();
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean currentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist expandedPlaylist = Podcast17684_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                if (currentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(2);
                }
                activity.invalidateOptionsMenu();
            }
            // The spinner stops even when the manager's slot held no playlist.
            activity.hideRefreshProgress();
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
