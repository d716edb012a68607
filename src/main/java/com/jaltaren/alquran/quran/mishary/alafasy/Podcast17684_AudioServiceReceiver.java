/*
 * Relays audio service broadcasts to the activity, acting only while the activity's playlist is
 * the one the service holds. A state change redraws the rows, a position change moves the seek bar
 * and time label, and an error message replaces the track title; the now-playing and track-change
 * broadcasts take no action here.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17684_AudioServiceReceiver extends BroadcastReceiver {
    final Podcast17684 activity;

    public Podcast17684_AudioServiceReceiver(Podcast17684 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about another playlist are ignored, so this screen's list does not react to
        // playback started elsewhere.
        if (activity.isPlaylistPlaying()) {
            if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, and position updates are dropped until it is set
                // again.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    // Looked up once and then kept on the activity.
                    if (activity.timeCurrentView == null) {
                        activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
