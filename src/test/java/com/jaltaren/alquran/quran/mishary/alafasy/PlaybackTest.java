/*
 * Tests playback end to end. Each test launches the app with AppHost's default three-track
 * playlist and shuts it down afterwards. Tests drive AudioService through clicks on the list and
 * episode screens, advance the clock, and check the service state, the widgets and the playlist.
 * ShadowMediaPlayer supplies the media; tests change its info provider or queue an exception for
 * one data source to reach the preparing and error paths. The last test calls Playlist's move
 * rules directly, without screens.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Playback from both screens through AudioService, as the app runs it, and the playlist's advance
 * and repeat rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.launch();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void episodeScreenPlaysPausesSeeksStopsAndGoesToTheCurrentTrack() {
        // Opens the second track (index 1); the checks below expect "2 of 3" for it later.
        Podcast17684_Episode episode = host.openEpisode(1);
        click(episode, R.id.play);
        host.advance(3000);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, service.getTrackIndex());
        assertEquals(episode.getString(R.string.status_streaming), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        // After 3000 ms of playback the clock reads 0:03, against a 10 s track shown as 0:10 and a
        // bar maximum of 10000 ms.
        assertEquals("0:03", text(episode, R.id.time_current));
        assertEquals("0:10", text(episode, R.id.time_total));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        // The lower bound lets the bar lag behind the 3000 ms played.
        assertTrue(bar.getProgress() >= 2000);

        click(episode, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(episode.getString(R.string.status_paused), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        bar.setProgress(6000);
        // setProgress alone does not seek. The seek happens when the listener receives the end of
        // the touch, so the test calls it as a finger lift would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.settle();
        assertEquals(6000, service.getPosition());
        host.clickOption(R.id.rewind);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        click(episode, R.id.play);
        host.advance(1000);
        assertTrue(service.isPlaying());
        // The episode's context stop resets the bar to 0 and shows Play again.
        host.clickContext(0, 17);
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        click(episode, R.id.play);
        // Opening another episode reuses the same activity and switches it to track 0.
        // goto_current_track then brings it back to the playing track, index 1, shown 1-based as
        // "2 of 3".
        assertSame(episode, host.openEpisode(0));
        assertEquals(0, episode.currentTrackIndex);
        host.clickOption(R.id.goto_current_track);
        assertEquals(1, episode.currentTrackIndex);
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void listScreenRowMenuTransportButtonsAndOptionsDrivePlayback() {
        Podcast17684 list = host.list();
        // Row 0's context actions: 14 plays, 16 pauses, 18 rewinds to 0, 15 plays again, and 17
        // stops.
        host.clickContext(14, 0);
        AudioService service = host.service(AudioService.class);
        assertPlaying(service, 0);
        host.advance(2000);
        host.clickContext(16, 0);
        assertTrue(service.isPaused());
        host.clickContext(18, 0);
        assertEquals(0, service.getPosition());
        host.clickContext(15, 0);
        assertPlaying(service, 0);
        host.clickContext(17, 0);
        assertTrue(service.isStopped());

        click(list, R.id.play);
        assertPlaying(service, 0);
        click(list, R.id.next);
        assertPlaying(service, 1);
        click(list, R.id.prev);
        assertPlaying(service, 0);
        click(list, R.id.pause);
        assertTrue(service.isPaused());
        click(list, R.id.stop);
        assertTrue(service.isStopped());

        // At the end of the last track ALL_TRACKS wraps, ONE_TRACK plays it again, OFF stops. The
        // service keeps its mode when the list, rebuilt, hands it the reloaded playlist.
        host.clickOption(R.id.repeat_mode_all);
        // The repeat mode is stored in the named preferences file, which lets it survive the
        // rebuild by rotate.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.jaltaren.alquran.quran.mishary.alafasy.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        host.rotate();
        list = host.list();
        click(list, R.id.next);
        // Two nexts from track 0 reach the last track, index 2.
        click(list, R.id.next);
        assertPlaying(service, 2);
        // The extra 500 ms carries the clock past the track's end. Under ALL_TRACKS playback wraps
        // to index 0.
        host.advance(AppHost.MEDIA_DURATION_MS + 500);
        assertPlaying(service, 0);
        host.clickOption(R.id.repeat_mode_single);
        host.advance(AppHost.MEDIA_DURATION_MS);
        assertPlaying(service, 0);
        host.clickOption(R.id.repeat_mode_off);
        // the repeat box cycles the modes
        for (RepeatMode next : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            click(list, R.id.indicator_repeat_box);
            assertEquals(next, list.playlist.getRepeatMode());
        }
        click(list, R.id.next);
        click(list, R.id.next);
        // With OFF, the end of the last track stops playback and leaves the index at 2.
        host.advance(AppHost.MEDIA_DURATION_MS + 500);
        assertTrue(service.isStopped());
        assertEquals(2, service.getTrackIndex());

        click(list, R.id.play);
        assertPlaying(service, 2);
        host.clickOption(R.id.stop);
        assertTrue(service.isStopped());
        click(list, R.id.play);
        host.clickOption(R.id.goto_current_track);
        // goto_current_track from the list starts the episode screen, and follow returns it,
        // showing the playing track 2 with Pause.
        Podcast17684_Episode episode = host.follow();
        assertEquals(2, episode.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // A pause while the stream is still preparing holds it once prepared, until Play.
        host.back();
        // A preparation delay of 1000 ms keeps the next stream in Preparing until the clock moves,
        // and position reads -1 meanwhile.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 1000));
        host.clickContext(14, 1);
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        // The pause during preparation is kept: after 2000 ms the stream is prepared but paused at
        // 0 until the play at 543.
        host.clickContext(16, 1);
        host.advance(2000);
        assertTrue(service.isPaused() && service.isPrepared());
        assertEquals(0, service.getPosition());
        host.clickContext(15, 1);
        assertPlaying(service, 1);
    }

    @Test
    public void screensRebuiltAfterRotationKeepTrackAndState() {
        // Row 1 via action 15 starts streaming track 1 before the rotation.
        host.clickContext(15, 1);
        host.advance(1000);
        host.rotate();
        Podcast17684 list = host.list();
        AudioService service = host.service(AudioService.class);
        // The rebuilt list binds the same service instance and restores the current index and
        // playing state.
        assertSame(service, list.audioService);
        assertEquals(1, list.playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, list.playlist.getPlaybackState());

        host.openEpisode(1);
        host.rotate();
        // top returns the episode activity recreated by the rotation.
        Podcast17684_Episode episode = host.top();
        assertEquals(1, episode.currentTrackIndex);
        assertSame(service, episode.audioService);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(episode.getString(R.string.status_streaming), text(episode, R.id.status_text));

        // The episode of a track the service is not on offers Play, which starts that track.
        host.back();
        Podcast17684_Episode other = host.openEpisode(2);
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.pause).getVisibility());
        click(other, R.id.play);
        assertPlaying(service, 2);
    }

    @Test
    public void playsTheCachedCopyOfARemoteTrackAndReportsOneThatCannotBeOpened() throws IOException {
        Podcast17684 list = host.list();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String cached = list.playlist.getItemUri(0);
        File file = File.createTempFile("track", ".mp3");
        // Marking track 0 cached with the path of an empty temp file makes the service play the
        // file instead of streaming, and sets the entry to PLAYING.
        cache.setPath(cached, file.getPath());
        cache.setCached(cached, true);
        host.clickContext(15, 0);
        AudioService service = host.service(AudioService.class);
        assertPlaying(service, 0);
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        assertEquals(CacheStatus.PLAYING, cache.getStatus(cached));

        String broken = list.playlist.getItemUri(1);
        // Opening track 1's URI now throws IOException("gone"). The service stops, track 0's entry
        // drops to STOPPED, and the message appears in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("gone"));
        host.clickContext(14, 1);
        assertTrue(service.isStopped());
        assertEquals(CacheStatus.STOPPED, cache.getStatus(cached));
        assertEquals(list.getString(R.string.error_message, "gone"), text(list, R.id.track_title));
    }

    @Test
    public void playlistMovesOnByRepeatMode() {
        Playlist playlist = new Playlist("f/p", "P", Arrays.asList(item("a"), item("b"), item("c")));
        // On a fresh playlist, previous fails and the first manual next gives index 0.
        assertFalse(playlist.moveToPrevious());
        assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToPrevious());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the track on automatic advance, but a manual next still moves on.
        assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.selectTrack(2);
        // With OFF, automatic advance from the last track fails and leaves the index at 2.
        assertFalse(playlist.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.selectTrack(2);
        // ALL_TRACKS wraps both ways: from 2 to 0 on next, and from 0 to 2 on previous.
        assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        Playlist empty = new Playlist("f/e", "E", Collections.<AudioItem>emptyList());
        empty.setRepeatMode(RepeatMode.ALL_TRACKS);
        // An empty playlist moves neither way, even under ALL_TRACKS.
        assertFalse(empty.moveToNext(AdvanceMode.MANUAL));
        assertFalse(empty.moveToPrevious());
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after each click runs posted work and broadcasts before the caller asserts.
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPlaying(AudioService service, int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getTrackIndex());
    }

    private static AudioItem item(String name) {
        // Gives an item with URI name.mp3, title name, an empty third field, and type REMOTE.
        return new AudioItem(name + ".mp3", name, "", TrackType.REMOTE);
    }
}
