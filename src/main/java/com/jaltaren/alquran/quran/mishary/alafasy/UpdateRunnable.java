package com.jaltaren.alquran.quran.mishary.alafasy;

import android.widget.BaseAdapter;

/**
 * Redraws the rows of the list screen.
 */
public class UpdateRunnable implements Runnable {
    private final Podcast17684 activity;

    public UpdateRunnable(Podcast17684 activity) {
        this.activity = activity;
    }

    public void run() {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
