/*
 * Tests caching end to end. setUp starts an HttpServer on a free loopback port whose handler,
 * serve, answers every request. launch writes a playlist of URLs on that server. Each test then
 * acts on the list and episode screens through AppHost and checks the files in the cache folder,
 * the status text, menus, toasts or the services' state. Receivers registered on the application
 * record the intents that the downloader, saver and loader broadcast, in arrival order.
 * acceptHeaders and midBody are shared with the server's threads, which is why one is synchronized
 * and the other volatile.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs (download for later, download and play, cancel, delete, failed downloads, cache
 * state across runs) through the screens and the real services, on files served from loopback;
 * then the downloader's and the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every intent extra key the tests put or read, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.jaltaren.alquran.quran.mishary.alafasy.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body of every audio response, 100000 bytes. A complete download must have exactly this
     * length, and serve sends it as two halves of 50000.
     */
    private final byte[] audio = new byte[100000];
    /**
     * The Accept header of each request, in arrival order. Server threads append to it under its
     * own lock, and the downloader test reads it after settle.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Runs on the server's thread in the middle of the body of "slow.mp3".
     */
    private volatile Runnable midBody;

    @Before
    public void setUp() throws IOException {
        // Storage must report as mounted before any screen or service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool rather than the dispatcher thread, so a slow.mp3 request blocked in midBody ties
        // up only its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void downloadForLaterShowsProgressThenDownloaded() throws Exception {
        AppHost host = launch("a.mp3", "b.mp3", "c.mp3");
        // Row 0's context action in group 12 downloads a.mp3. The test expects the file at full
        // length and the row showing "Downloaded".
        host.clickContext(12, 0);
        assertEquals(audio.length, cached("a.mp3").length());
        assertTrue(host.screenText().contains("a.mp3\nDownloaded\n"));

        Podcast17684_Episode episode = host.openEpisode(1);
        List<String> shown = new ArrayList<>();
        // At each progress broadcast, records the episode's status text and whether the progress
        // bar is shown, so the first entry proves that both appear while bytes are still arriving.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(statusText(episode) + (episode.findViewById(R.id.download_progress).isShown() ? " [bar]" : ""));
            }
        }, filter("FileDownloader.broadcast.PROGRESS"));
        host.clickOption(R.id.download);
        assertTrue(shown.toString(), shown.get(0).matches("Downloading .+ of .+ \\[bar\\]"));
        assertEquals("Downloaded", statusText(episode));
        assertEquals(audio.length, cached("b.mp3").length());

        host.openEpisode(2);
        // The download reached from the episode screen's context menu fetches the open track,
        // c.mp3.
        host.clickContext(0, 12);
        assertEquals(audio.length, cached("c.mp3").length());
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceDown() throws Exception {
        // commit writes synchronously, so the play mode is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        AppHost host = launch("a.mp3", "b.mp3");
        // Download-and-play on row 1. Once the file is down, the player is on track 1 and playing
        // the cached copy.
        host.clickContext(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying() && player.isPlayingFromCache() && player.getTrackIndex() == 1);

        Podcast17684_Episode episode = host.openEpisode(0);
        // In this mode, Play on episode 0 first downloads a.mp3 and then plays the local file.
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(cached("a.mp3").exists());
        assertTrue(player.isPlaying() && player.isPlayingFromCache() && player.getTrackIndex() == 0);
    }

    @Test
    public void cancelInFlightShowsCancelledAndOffersDownloadAgain() throws Exception {
        AppHost host = launch("slow.mp3");
        Podcast17684_Episode episode = host.openEpisode(0);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The server sends 50000 bytes of slow.mp3 and then blocks until cancelled is counted
        // down, so the download stays in flight while the test cancels it.
        midBody = () -> await(cancelled);
        host.leaveRunning(FileDownloader.class);
        host.clickOption(R.id.download);
        // Polls for up to 500 × 10 ms = 5 s, settling between checks so broadcasts reach the
        // screens. The assert below then reports a timeout as a failed check.
        for (int i = 0; i < 500 && episode.audioCache.getStatus(base + "slow.mp3") != CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(host.optionsMenu().findItem(R.id.cancel_download).isVisible());

        host.clickOption(R.id.cancel_download);
        // The second half is released only after the cancel click. The file must still not exist,
        // so the cancel has to discard what was written.
        cancelled.countDown();
        // The status arrives asynchronously, so this polls with the same 5 s bound.
        for (int i = 0; i < 500 && !"Download cancelled".equals(statusText(episode)); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertEquals("Download cancelled", statusText(episode));
        assertFalse(cached("slow.mp3").exists());
        assertTrue(host.optionsMenu().findItem(R.id.download).isVisible());
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 s, so a test that never counts down cannot hold a server thread
            // forever. An interrupt is restored rather than swallowed.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void deleteRemovesTheFileAndOffersDownloadAgain() throws Exception {
        AppHost host = launch("a.mp3");
        host.clickContext(12, 0);
        assertTrue(cached("a.mp3").exists());
        // The group 19 action deletes the file and toasts. Row 0's menu then offers group 12, the
        // download, again.
        host.clickContext(19, 0);
        assertFalse(cached("a.mp3").exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(hasGroup(host.contextMenu(0), 12));

        // a file that can't be deleted (here a folder that is not empty) is an error on the episode
        File folder = cached("full");
        // Making full/x leaves full a non-empty folder, and java.io.File.delete fails on a
        // non-empty folder.
        new File(folder, "x").mkdirs();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Pointing a.mp3's cache entry at that folder and marking it cached makes the episode
        // offer Delete, which then fails with the path in the message.
        cache.setPath(base + "a.mp3", folder.getPath());
        cache.setCached(base + "a.mp3", true);
        Podcast17684_Episode episode = host.openEpisode(0);
        assertTrue(host.optionsMenu().findItem(R.id.delete).isVisible());
        host.clickOption(R.id.delete);
        assertEquals("Error: Unable to delete " + folder.getPath(), statusText(episode));
    }

    @Test
    public void failedDownloadShowsTheErrorOnEpisodeAndToastOnList() throws Exception {
        AppHost host = launch("err.mp3", "page.mp3");
        // err.mp3 gets a 500. On the list screen the error shows only as a toast.
        host.clickContext(12, 0);
        assertEquals("HTTP 500 Internal Server Error", ShadowToast.getTextOfLatestToast());

        Podcast17684_Episode episode = host.openEpisode(1);
        // page.mp3 comes back as HTML. On the episode screen that is an error status, and no file
        // is kept.
        host.clickOption(R.id.download);
        assertTrue(statusText(episode).startsWith("Error"));
        assertFalse(cached("page.mp3").exists());
    }

    @Test
    public void cacheStateOutlivesTheRun() throws Exception {
        AppHost host = launch("a.mp3", "b.mp3", "c.mp3");
        Podcast17684_Episode episode = host.openEpisode(2);
        // Plays c for 5000 ms and pauses, giving track 2 a saved position near 5000.
        episode.findViewById(R.id.play).performClick();
        host.advance(5000);
        episode.findViewById(R.id.pause).performClick();
        host.back();
        host.clickContext(12, 0);
        // Downloads a, then plays it for 3000 ms, so a is still playing when the run ends.
        host.openEpisode(0).findViewById(R.id.play).performClick();
        host.advance(3000);
        host.back();
        // Saved only by the service's onDestroy, after the episode screen saved the rest.
        host.clickContext(12, 1);
        host.shutdown();

        // A second launch must rebuild the cache state from what the first run saved.
        host = AppHost.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(base + "a.mp3") && cache.isCached(base + "b.mp3"));
        // a was playing when the run ended: it comes back as a file that is down, not as playing
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(base + "a.mp3"));
        // a download on the episode keeps the position saved for the track
        host.openEpisode(2);
        host.clickOption(R.id.download);
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(base + "c.mp3"));
        // The delta of 1000 accepts any saved position from 4000 to 6000 ms after the 5000 ms
        // played.
        assertEquals(5000, cache.getProgress(base + "c.mp3"), 1000);
        host.back();
        host.openEpisode(0).findViewById(R.id.play).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying() && player.isPlayingFromCache());
        // Playback of a resumes near the 3000 ms reached before shutdown; 2000 leaves room for
        // timer granularity.
        assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 2000);
    }

    @Test
    public void downloaderChecksStatusAndTypeAndThrottlesProgress() throws Exception {
        // With no names, launch writes no playlist.
        AppHost host = launch();
        List<Intent> got = record("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        for (String name : new String[] {"a.mp3", "page.mp3", "missing.mp3"}) {
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + name)
                    .putExtra(EXTRA + "TO_PATH", cached(name).getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                    .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        }
        // cached("") is the cache folder itself. It is made before settle because every target
        // path lies in it.
        cached("").mkdirs();
        host.settle();
        assertEquals("[audio/*, audio/*, audio/*]", acceptHeaders.toString());
        // a.mp3: progress per 64 KB and at the end, then DOWNLOADED
        assertEquals(65536, got.get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
        assertEquals(audio.length, got.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(audio.length, got.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(got.get(2).getAction().endsWith("DOWNLOADED"));
        assertEquals(audio.length, cached("a.mp3").length());
        // an HTML page in place of audio, and a 404, are errors that leave no file
        assertEquals("Unacceptable content type text/html", got.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", got.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Five intents in all means the two failures sent one error each and no progress.
        assertEquals(5, got.size());
        assertFalse(cached("page.mp3").exists() || cached("missing.mp3").exists());
    }

    @Test
    public void cacheMapSurvivesParcelAndFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // a.mp3 gets every field set, while b.mp3 gets only a status, so the round trip covers
        // both a full entry and a sparse one.
        map.setItem(base + "a.mp3", 4200, CacheStatus.DOWNLOADED);
        map.setCached(base + "a.mp3", true);
        map.setPath(base + "a.mp3", "/x/a.mp3");
        map.setStatus(base + "b.mp3", CacheStatus.CANCELLED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start rather than from the end of
        // the written data.
        parcel.setDataPosition(0);
        // This is the local assertSame, which compares entry fields, not the JUnit identity check.
        assertSame(map, AudioCacheMap.CREATOR.createFromParcel(parcel));

        AppHost host = launch();
        List<Intent> got = record("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED");
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "AUDIO_CACHE", map).putExtra(EXTRA + "FILENAME", "t.dat"));
        // Settling here lets the save finish, so t.dat exists before the loaders start.
        host.settle();
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "t.dat"));
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "none.dat"));
        host.settle();
        // Recorded order: SAVED for t.dat, then LOADED for t.dat, then LOADED for none.dat.
        assertEquals("t.dat", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertSame(map, got.get(1).getParcelableExtra(EXTRA + "AUDIO_CACHE"));
        // a missing file (first run) loads as an empty map
        assertEquals("none.dat", got.get(2).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap none = got.get(2).getParcelableExtra(EXTRA + "AUDIO_CACHE");
        assertFalse(none.hasItem(base + "a.mp3"));
    }

    private void assertSame(AudioCacheMap expected, AudioCacheMap actual) {
        // Compares only a.mp3 and b.mp3, through status, cached flag, path and progress.
        for (String uri : new String[] {base + "a.mp3", base + "b.mp3"}) {
            assertEquals(expected.getStatus(uri), actual.getStatus(uri));
            assertEquals(expected.isCached(uri), actual.isCached(uri));
            assertEquals(expected.getFilePath(uri), actual.getFilePath(uri));
            assertEquals(expected.getProgress(uri), actual.getProgress(uri));
        }
    }

    /**
     * Each track takes three strings: URI, title and type. For example, launch("a.mp3") writes
     * {base + "a.mp3", "a.mp3", "REMOTE"}. With no names, nothing is written and the app starts
     * with whatever playlist it finds.
     */
    private AppHost launch(String... names) throws Exception {
        String[] tracks = new String[names.length * 3];
        for (int i = 0; i < names.length; i++) {
            tracks[3 * i] = base + names[i];
            tracks[3 * i + 1] = names[i];
            tracks[3 * i + 2] = "REMOTE";
        }
        if (names.length > 0) {
            AppHost.writePlaylist(System.currentTimeMillis(), tracks);
        }
        return AppHost.launch();
    }

    private File cached(String name) {
        // A file in the cache folder reported by a fresh AudioCacheMap. An empty name gives the
        // folder itself.
        return new File(new AudioCacheMap().getCachePath(), name);
    }

    private static String statusText(Podcast17684_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private static boolean hasGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefixes each action with the app's package. The default category is added so broadcasts
     * carrying it still match.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private List<Intent> record(String... actions) {
        // Intents are appended as the broadcasts are delivered, so indices follow send order.
        List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter(actions));
        return got;
    }

    /**
     * err.mp3 fails with 500, missing.mp3 with 404, page.mp3 is an HTML page; anything else is
     * audio, and slow.mp3 runs midBody in the middle of its body.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Pool threads can serve requests at the same time, hence the lock on the list.
        synchronized (acceptHeaders) {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        if (path.endsWith("err.mp3") || path.endsWith("missing.mp3")) {
            // Length -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(path.endsWith("err.mp3") ? 500 : 404, -1);
            exchange.close();
            return;
        }
        // The type is sent with a charset parameter, yet the downloader's error names only
        // text/html, so the comparison must ignore parameters.
        exchange.getResponseHeaders().add("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, audio.length / 2);
            // The flush puts the first 50000 bytes on the wire before midBody blocks, so the
            // client sees the download under way.
            out.flush();
            if (path.endsWith("slow.mp3")) {
                midBody.run();
            }
            out.write(audio, audio.length / 2, audio.length - audio.length / 2);
        } catch (IOException e) {
            // the client went away
        }
    }
}
