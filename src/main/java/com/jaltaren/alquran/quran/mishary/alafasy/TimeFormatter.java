package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;

public class TimeFormatter {
    public static String formatTime(int millis) { return ""; }
    public static String formatDuration(int seconds) { return ""; }
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) { return ""; }
    public static String formatBytes(Context context, long bytes, String format) { return ""; }
    public static int toProgressValue(long bytes) { return 0; }
}
