package com.jaltaren.alquran.quran.mishary.alafasy;

import android.widget.BaseAdapter;

/**
 * Timer tick of the list screen: redraws the rows.
 */
public class PlaylistCallback implements Runnable {
    private final Podcast17684 activity;

    public PlaylistCallback(Podcast17684 activity) {
        this.activity = activity;
    }

    public void run() {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
