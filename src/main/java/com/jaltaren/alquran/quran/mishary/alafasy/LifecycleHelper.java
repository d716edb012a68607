package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the screens' ad and analytics layer, which is not rebuilt: its hooks do nothing,
 * and runAction runs the action at once.
 */
public class LifecycleHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void activityStopped(Activity activity) {
    }

    public static void setupLayout(Activity activity, ViewGroup layout) {
    }

    public static void runAction(Activity activity, Runnable action) {
        action.run();
    }
}
