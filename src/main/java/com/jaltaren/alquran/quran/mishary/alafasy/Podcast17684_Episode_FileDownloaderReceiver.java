/*
 * Reflects FileDownloader broadcasts on the episode screen, but only for the displayed episode:
 * the FROM_URI extra must equal the current URI. PROGRESS writes a "downloaded of total" text and
 * drives the progress bar when the total size is known, and writes only the byte count otherwise.
 * CANCELLED and ERROR set the status and hide the bar. Each handled broadcast refreshes the menu
 * items, since download, cancel and delete depend on the cache status.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17684_Episode_FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast17684_Episode episode;
	
	public Podcast17684_Episode_FileDownloaderReceiver(final Podcast17684_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final long progressBytes = intent.getLongExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TOTAL_BYTES", 0);
				if (totalBytes > 0) {
					final String downloadText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.setStatusText(downloadText);
					// Both byte counts pass through the same conversion before becoming the bar's
					// int max and progress.
					int progressValue = TimeFormatter.toProgressValue(progressBytes);
					int totalValue = TimeFormatter.toProgressValue(totalBytes);
					if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalValue);
						episode.downloadProgress.setProgress(progressValue);
						// The bar hides once progress reaches the total, e.g. 5000 of 5000 gives
						// GONE.
						episode.downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
					}
				} else {
					// With the total unknown (0 or negative), only the bytes received so far are
					// shown and the bar is left unchanged.
					final String downloadText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					episode.setStatusText(downloadText);
				}
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateStatusText(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		} else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final String errorMessage = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
				// A non-empty message from the broadcast is shown inside the error text; otherwise
				// the generic ERROR status text is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.updateStatusText(CacheStatus.ERROR);
				}
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
	}

}
