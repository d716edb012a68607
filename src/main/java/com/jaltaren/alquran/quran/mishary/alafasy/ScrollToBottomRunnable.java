package com.jaltaren.alquran.quran.mishary.alafasy;

import android.widget.ScrollView;

public class ScrollToBottomRunnable implements Runnable {
    public ScrollToBottomRunnable(Podcast17684 activity, ScrollView scrollView) {}
    public void run() {}
}
