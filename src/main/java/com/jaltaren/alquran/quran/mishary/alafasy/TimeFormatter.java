/*
 * Static helpers turn milliseconds, seconds and byte counts into display text; formatTime feeds
 * formatDuration, and the byte helpers use the platform's short size format.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of times (m:ss, or h:mm:ss from an hour) and of byte sizes.
 */
public class TimeFormatter {
    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as 0:01.
        return formatDuration(millis / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 once hours are shown: 3725 s gives 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        // The format must take two string arguments, progress first and total second.
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes in KB, for a progress bar.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
