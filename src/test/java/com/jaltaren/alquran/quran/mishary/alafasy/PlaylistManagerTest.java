/*
 * Robolectric tests of how the episode list gets its playlist. On launch, a playlist file written
 * 23 hours ago is shown as is, while one 25 hours old or dated an hour ahead is replaced. A
 * replaced or missing file is rebuilt from the three built-in tracks and saved as JSON with a
 * tracks array and a timestamp. Refresh, stopping the list and the service's CANCEL and LOAD
 * intents are driven through AppHost. PlaylistFileStore and PlaylistExpander are also checked
 * directly. The tests share one file in the app's file-stream directory, which they write with
 * AppHost.writePlaylist, read, or delete to set up each case.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One hour in milliseconds, used to set file timestamps relative to System.currentTimeMillis.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The playlist file that the LOAD intent below names, so deleting or overwriting it here
     * changes what the app loads.
     */
    private final File file = context.getFileStreamPath("Podcast17684_playlist.json");

    /**
     * Joins every shown title with a trailing ';', so three rows give "A;B;C;" and an empty list
     * gives "".
     */
    private String titles(AppHost host) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < host.list().getListAdapter().getCount(); i++) {
            titles.append(((AudioItem) host.list().getListAdapter().getItem(i)).getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() throws Exception {
        AppHost host = AppHost.launch();

        assertEquals("Al-Fatihah;Al-Baqarah;Al-Imran;", titles(host));
        assertEquals(PlaylistStatus.SAVED, Podcast17684_PlaylistManager.readStatus(host.list()));
        // Index 1 of the saved tracks array is the second surah, whose uri is checked next.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(3, saved.getJSONArray("tracks").length());
        assertEquals("https://server8.mp3quran.net/afs/002.mp3", saved.getJSONArray("tracks").getJSONObject(1).getString("uri"));
        // The saved timestamp must be the save time, so it lies within an hour of now.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < HOUR);
    }

    @Test
    public void aFreshPlaylistFileIsTheOneShown() throws Exception {
        // At 23 hours old the file is still fresh, so its single remote track replaces the
        // built-in list.
        AppHost.writePlaylist(System.currentTimeMillis() - 23 * HOUR, "http://127.0.0.1/x.mp3", "Mine", "REMOTE");

        AppHost host = AppHost.launch();

        assertEquals("Mine;", titles(host));
        assertEquals("http://127.0.0.1/x.mp3", host.list().playlist.getItemUri(0));
    }

    @Test
    public void aStaleOrFutureFileIsExpandedAgain() throws Exception {
        // A file 25 hours old is stale, and -HOUR dates it an hour in the future; both must fall
        // back to the built-in tracks.
        for (long age : new long[] {25 * HOUR, -HOUR}) {
            AppHost.writePlaylist(System.currentTimeMillis() - age, "http://127.0.0.1/x.mp3", "Mine", "REMOTE");

            AppHost host = AppHost.launch();

            assertEquals("Al-Fatihah;Al-Baqarah;Al-Imran;", titles(host));
            // Shutting the host down lets the next age start from a new launch.
            host.shutdown();
        }
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone() throws Exception {
        AppHost host = AppHost.launch();
        // Deleting the file after launch lets the test tell whether refresh writes it again.
        file.delete();
        android.view.MenuItem refresh = host.optionsMenu().findItem(R.id.refresh);

        host.list().onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(refresh));
        // Straight after the tap the progress action view is set but nothing is saved yet; the
        // work only finishes in settle.
        assertTrue(refresh.getActionView() != null && !file.exists());
        host.settle();

        assertTrue(file.exists());
        assertEquals("Al-Fatihah;Al-Baqarah;Al-Imran;", titles(host));
        // The action view is cleared again once expansion is done.
        assertNull(refresh.getActionView());
    }

    @Test
    public void stoppingTheListSavesThePlaylistAndRestartReloadsIt() throws Exception {
        AppHost host = AppHost.launch();
        file.delete();

        // Opening preferences stops the list, and stopping saves the playlist.
        host.list().startActivity(new Intent(host.list(), PodcastPreferences.class));
        host.follow();
        assertTrue(file.exists());
        // Overwriting the saved file with a fresh one means going back must reload it and show
        // only "Reloaded".
        AppHost.writePlaylist(System.currentTimeMillis(), "http://127.0.0.1/y.mp3", "Reloaded", "REMOTE");
        host.back();

        assertEquals("Reloaded;", titles(host));
    }

    @Test
    public void cancelStopsALoadInFlight() {
        AppHost host = AppHost.launch();
        Playlist shown = host.list().playlist;

        // Both intents are queued before settle runs them, so the CANCEL that arrives first still
        // leaves the status at CANCELLED_LOADING.
        host.list().startService(new Intent("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.CANCEL", null, host.list(), Podcast17684_PlaylistManager.class));
        host.list().startService(new Intent("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.LOAD", null, host.list(), Podcast17684_PlaylistManager.class)
                .putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILENAME", "Podcast17684_playlist.json"));
        host.settle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast17684_PlaylistManager.readStatus(host.list()));
        // Identity check: the playlist object shown before the load is never replaced.
        assertTrue(shown == host.list().playlist);
    }

    @Test
    public void fileStoreRules() throws Exception {
        PlaylistFileStore store = new PlaylistFileStore();
        try {
            // A missing file surfaces as FileNotFoundException.
            store.load(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        // Malformed JSON must fail with a plain IOException, kept apart from the missing-file
        // case.
        Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
        try {
            new PlaylistFileStore().load(context, file.getName());
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
        AppHost.writePlaylist(7L, "a.mp3", "A", "LOCAL");
        // With the store already cancelled, load reads the file but getPlaylist yields null.
        store.state = TaskState.CANCELLED;
        store.load(context, file.getName());
        assertNull(store.getPlaylist(context));
        // A new store loads the same file: timestamp 7 comes back and the LOCAL type makes the
        // item local.
        store = new PlaylistFileStore();
        store.load(context, file.getName());
        assertEquals(7L, store.timestamp);
        assertTrue(store.getPlaylist(context).getItem(0).isLocal());
    }

    @Test
    public void expanderCancelledBuildsNothing() {
        PlaylistExpander expander = new PlaylistExpander("id", "t");
        expander.cancel();
        // Cancelled before adding tracks, so build returns null even though the arrays are valid.
        assertNull(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[0], new String[] {"REMOTE"}).build());
        assertTrue(expander.isCancelled());
    }
}
