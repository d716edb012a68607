package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick once a second on the main thread between start and stop.
 */
public class ProgressTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public ProgressTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 1000);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 1000);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
