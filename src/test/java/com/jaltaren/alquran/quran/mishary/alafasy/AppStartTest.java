/*
 * Launches the app through AppHost with no playlist written and checks that the list screen holds
 * three tracks, by adapter count and by each title ending a line of screen text.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsThePodcastTracksInTheList() {
        AppHost host = AppHost.launch();

        assertEquals(3, host.list().getListAdapter().getCount());
        String screen = host.screenText();
        assertTrue(screen, screen.contains("Al-Fatihah\n") && screen.contains("Al-Baqarah\n") && screen.contains("Al-Imran\n"));
    }
}
