/*
 * Keeps the episode screen's status text, download bar and menu in step with the audio cache for
 * the track it shows. When a download finishes, it either starts playback or marks the file
 * downloaded in the cache, saving the service's position where one is known. LOADED matches this
 * podcast's cache file name and only refreshes the menu. The other branches need a non-empty URI
 * equal to getCurrentUri. The receiver reads and writes the episode's fields directly
 * (downloadProgress, audioCache, playlist, audioService, handler, currentTrackIndex).
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Cache broadcasts for the shown track only. Every branch compares the broadcast uri with
 * getCurrentUri first.
 */
public class Podcast17684_Episode_AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast17684_Episode episode;
	
	public Podcast17684_Episode_AudioCacheServiceReceiver(final Podcast17684_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
			// The menu is refreshed only after this podcast's cache file has been read, not for
			// other cache files.
			if (fileName != null && fileName.equals("Podcast17684_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			// When a download of the shown track starts, the menu is refreshed.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the download bar is hidden
			// and the menu refreshed.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// hide progress bar
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				// The bar is looked up once and kept in the field, and a layout without it is
				// skipped.
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
				// auto-play
				final boolean autoPlay = intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false);
				// The cache entry records the service's position when one is available. -1, or an
				// unbound service, updates the status alone.
				if (autoPlay) {
					final Intent playIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					// The status text shows PLAYING before the service is asked to play.
					episode.updateStatusText(CacheStatus.PLAYING);
					// The cache entry is written only when both the cache and the playlist exist.
					// Otherwise only the status text and the PLAY intent take effect.
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						int position = -1;
						if (episode.audioService != null) position = episode.audioService.getPosition();
						if (position != -1)
							episode.audioCache.setItem(uri, position, CacheStatus.PLAYING);
						else
							episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
					}
					// Unlike playTrack, this intent carries no SEEK_TO.
					playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", episode.currentTrackIndex);
					playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					// Without autoplay the file is just marked DOWNLOADED with the same position
					// rule.
					episode.updateStatusText(CacheStatus.DOWNLOADED);
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						int position = -1;
						if (episode.audioService != null) position = episode.audioService.getPosition();
						if (position != -1)
							episode.audioCache.setItem(uri, position, CacheStatus.DOWNLOADED);
						else
							episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
					}
				}
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DELETED".equals(action)) {
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The text comes straight from the string resource instead of going through
				// updateStatusText.
				episode.setStatusText(context.getString(R.string.status_deleted));
				// The deleted status stays up for 4500 ms before the posted reset task runs.
				if (episode.handler != null)
					episode.handler.postDelayed(new StatusResetTask(this), 4500);
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The menu is refreshed after the status so that it reflects the cancelled
				// download.
				episode.updateStatusText(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR".equals(action)) {
			// This broadcast carries its URI in the FILE extra, while DOWNLOADING, DOWNLOADED and
			// DELETED use FROM_URI.
			final String uri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				final String errorMessage = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error_message format. A missing or
				// empty one falls back to the generic ERROR status text.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.updateStatusText(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This broadcast carries its uri in the FILE extra, not FROM_URI.
			final String fileUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE");
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(episode.getCurrentUri())) {
				final String statusName = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.STATUS");
				// A missing STATUS extra leaves the status text and menu unchanged.
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant.
					final CacheStatus status = CacheStatus.valueOf(statusName);
					episode.updateStatusText(status);
					episode.updateMenuItems();
				}
			}
		}
	}

}
