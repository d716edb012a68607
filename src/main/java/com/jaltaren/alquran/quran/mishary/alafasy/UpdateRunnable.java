package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Redraws the rows of the list screen, as the list's timer tick does.
 */
public class UpdateRunnable extends PlaylistCallback {
    public UpdateRunnable(Podcast17684 activity) {
        super(activity);
    }
}
