package com.jaltaren.alquran.quran.mishary.alafasy;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view down to the offset saved with the instance state, once its text
 * has been laid out. The offset is used once; a later dialog opens at the top.
 */
public class ScrollToBottomRunnable implements Runnable {
    private final Podcast17684 activity;
    private final ScrollView scrollView;

    public ScrollToBottomRunnable(Podcast17684 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
        activity.trackInfoScrollY = 0;
    }
}
