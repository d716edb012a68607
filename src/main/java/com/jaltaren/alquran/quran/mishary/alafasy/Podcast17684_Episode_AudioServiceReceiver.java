/*
 * Turns AudioService broadcasts into updates of the episode screen. STATE_CHANGED is applied only
 * when the player type is 2 and the broadcast item is the playlist's current item, which must also
 * be the one displayed; any other state broadcast resets the progress and shows the play button.
 * POSITION_CHANGED moves the seek bar and the cached progress for the displayed URI. TRACK_CHANGED
 * redraws when the index differs, and ERROR shows an error status while the service is bound.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17684_Episode_AudioServiceReceiver extends BroadcastReceiver {
	final Podcast17684_Episode episode;
	
	public Podcast17684_Episode_AudioServiceReceiver(final Podcast17684_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.STATE_CHANGED".equals(action)) {
			final String state = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.STATE");
			final int player = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.CURRENT_ITEM");
			// A broadcast about another player type, track or item falls to the else branch, which
			// shows this screen as not playing.
			final boolean isValid = player == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex && currentItem.isSameItem(episode.playlist.getCurrentItem());
			if (isValid) {
				// Enum valueOf throws for a state name that is null or not a PlaybackState
				// constant.
				final PlaybackState pstate = PlaybackState.valueOf(state);
				episode.updatePlayPauseButtons(pstate == PlaybackState.Playing);
				if (pstate == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.showCurrentTime();
					final CacheStatus status = episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING);
					episode.updateStatusText(status);
				} else if (pstate == PlaybackState.Paused) {
					episode.stopProgressTimer();
					episode.updateStatusText(CacheStatus.PAUSED);
				} else if (pstate == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.showCurrentTime();
					final CacheStatus status = episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED);
					episode.updateStatusText(status);
				} else if (pstate == PlaybackState.Preparing) {
					episode.showCurrentTime();
					// check for buffering
					if (episode.playlist != null) {
						AudioItem currentPlayItem = episode.playlist.getItem(episode.currentTrackIndex);
						if (currentPlayItem != null && currentPlayItem.isRemote()) {
							final boolean isCached = episode.audioCache != null ? episode.audioCache.isCached(currentPlayItem.getUri()) : false;
							if (!isCached) episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				// The goto item is refreshed only on Playing, when the service's track can have
				// moved away from the displayed one.
				if (pstate == PlaybackState.Playing) episode.updateGotoTrackItem();
			} else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.showCurrentTime();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.POSITION_CHANGED".equals(action)) {
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE");
	
			if (episode.isCurrentFile(uri)) {
				final int position = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_POSITION", 0);
	
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatTime(position));
				}
				// Keeps the cached progress in step with the service, so the position survives
				// when the service moves to another track.
				if (episode.audioCache != null) episode.audioCache.setProgress(uri, position);
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// do nothing
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.TRACK_CHANGED".equals(action)) {
			final int trackIndex = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", -1);
			// showTrack returns early for an index without an item, such as the -1 used when the
			// extra is missing.
			if (trackIndex != episode.currentTrackIndex) { // not updated yet
				episode.showTrack(trackIndex);
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.updateStatusText(CacheStatus.ERROR);
			}
		}
	}

}
