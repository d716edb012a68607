/*
 * Robolectric tests that drive the list, episode and preferences screens through AppHost. They
 * cover sharing from a row's context menu, and a default play mode chosen in preferences reaching
 * the episode screen. They also check each screen's title lines, menu items and up navigation, and
 * an episode opened with no track index or with no parked playlist.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void shareFromTheRowMenuSendsTheListeningToText() {
        AppHost host = AppHost.launch();

        // Group 4 on row 1 targets the second track, Al-Baqarah.
        host.clickContext(4, 1);

        // The share is the next activity the application was asked to start.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Al-Baqarah https://server8.mp3quran.net/afs/002.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesShowAndChangeTheDefaultPlayMode() {
        AppHost host = AppHost.launch();
        host.openEpisode(0);

        host.clickOption(R.id.preferences);
        PodcastPreferences preferences = host.follow();
        ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the current entry, "Stream" before any change.
        assertEquals("Stream", playMode.getSummary());
        playMode.setValue("DOWNLOAD_AND_PLAY");

        // Setting a value updates the summary to the new entry's label at once.
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(preferences));
        host.back();
        // After going back, the episode screen reads the changed default mode.
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, ((Podcast17684_Episode) host.top()).playMode);
    }

    @Test
    public void bothScreensHaveTheirTitleAndCommonItemsAndUpReturnsToTheList() {
        AppHost host = AppHost.launch();
        assertTrue(host.screenText().startsWith("Mishary Alafasy\n"));
        assertNotNull(host.optionsMenu().findItem(R.id.stop));
        assertNotNull(host.optionsMenu().findItem(R.id.preferences));

        host.openEpisode(2);
        // The episode screen adds the track title and its position, so index 2 of three reads "3
        // of 3".
        assertTrue(host.screenText(), host.screenText().startsWith("Mishary Alafasy\nAl-Imran\n3 of 3\n"));
        assertNotNull(host.optionsMenu().findItem(R.id.stop));
        host.clickOption(R.id.preferences);
        assertEquals(PodcastPreferences.class, host.follow().getClass());
        host.back();

        // The action bar's home item must lead back to the episode list.
        host.clickOption(android.R.id.home);
        assertTrue(host.follow() instanceof Podcast17684);
    }

    @Test
    public void episodeWithoutItsTrackOrPlaylistKeepsItsMenusAndSeekBar() {
        AppHost host = AppHost.launch();
        Podcast17684 list = host.list();
        // No TRACK_INDEX extra: the download item stays hidden and building the context menu must
        // still work.
        list.startActivity(new Intent(list, Podcast17684_Episode.class));
        Podcast17684_Episode episode = host.follow();
        assertFalse(host.optionsMenu().findItem(R.id.download).isVisible());
        episode.onCreateContextMenu(new ContextMenuBuilder(episode), episode.findViewById(R.id.play), null);
        host.back();

        // as when the episode comes back after the process ended: no playlist is parked for it
        Podcast17684_PlaylistManager.setCurrentPlaylist(null);
        list.startActivity(new Intent(list, Podcast17684_Episode.class).putExtra("TRACK_INDEX", 0));
        SeekBar bar = (SeekBar) host.follow().findViewById(R.id.seekbar);
        // A seek gesture: a progress change, 500 ms of time, then release; the test passes if none
        // of it throws.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.advance(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
