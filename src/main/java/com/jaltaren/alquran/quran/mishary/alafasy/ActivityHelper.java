package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Activity;

/**
 * Stand-in for a hook of the ad and analytics layer, which is not rebuilt: init does nothing.
 */
public class ActivityHelper {

    public static void init(Activity activity) {
    }
}
