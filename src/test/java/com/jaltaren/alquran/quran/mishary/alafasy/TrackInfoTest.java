/*
 * Robolectric tests of the track info dialog on the list screen, of a downloaded track's duration
 * on the episode screen, and of StreamMetadata.parse. Pages are served by JDK HttpServer instances
 * on loopback ports, which are stopped after each test. A live stream's info shows its name and
 * song plus a status block built from the /7.html page on the stream's host. A page that answered
 * 404 is fetched only once.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info and track metadata on the list screen, and the stream status page's rule.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every server started by serve is kept here so stopServers can stop it after each test, even
     * a failed one.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheTrackOrTheStreamStatusAndFetchesNoFailedPageTwice() throws Exception {
        AtomicInteger badFetches = new AtomicInteger();
        // The live host answers /7.html with a status body; the dead host answers 404 and counts
        // each fetch.
        String live = serve("/7.html", 200, "<html><body>5,1,9,100,4,128,Song, part 1</body></html>", null);
        String dead = serve("/7.html", 404, "", badFetches);
        String remote = live + "/001.mp3";
        // The on-demand track is read from its URL, as a device would decode it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alafasy");
        // Three rows: the on-demand track, then one live stream on each host, so their status
        // pages come from /7.html on the same host.
        AppHost.writePlaylist(System.currentTimeMillis(), remote, "Al-Fatihah", "REMOTE",
                live + "/stream", "Live", "LIVE_STREAM", dead + "/stream", "Dead", "LIVE_STREAM");
        AppHost host = AppHost.launch();

        // Row 0 is on-demand: it shows its description and hides the stream status block.
        View info = trackInfo(host, 0);
        assertEquals("Al-Fatihah", text(info, R.id.title_text));
        assertEquals("Al-Fatihah text", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Alafasy", host.list().playlist.getItem(0).getArtist());

        info = trackInfo(host, 1);
        String nl = System.lineSeparator();
        // A live stream's title is its name, a blank line, then the song title from the status
        // page.
        assertEquals("Live" + nl + nl + "Song, part 1", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // Fields 0, 4 and 5 of the page (5, 4, 128) feed the listener and bitrate lines; status 1
        // reads "online".
        assertTrue(status, status.contains("online") && status.contains("Listeners: 5 (4 unique)") && status.contains("Bitrate: 128 kbps"));

        // Opening the dead stream twice must hit its 404 page only once.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(host, 2);
            assertEquals("Dead", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(1, badFetches.get());
    }

    @Test
    public void downloadedTrackShowsItsDurationOnTheEpisodeScreenOnceTheCacheReloads() throws Exception {
        // Mounted external storage lets the download write its cache file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = serve("/001.mp3", 200, "ID3 audio", null) + "/001.mp3";
        AppHost.writePlaylist(System.currentTimeMillis(), uri, "Al-Fatihah", "REMOTE");
        AppHost host = AppHost.launch();
        // After group 12 on row 0 the track is in the audio cache, which the next lines check.
        host.clickContext(12, 0);
        String path = host.list().audioCacheService.getFilePath(uri);
        assertTrue(new File(path).exists());
        // 95000 ms is registered for the cached file; after the relaunch the episode shows it as
        // 95 s, "1:35".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "95000");
        host.shutdown();

        host = AppHost.launch();
        Podcast17684_Episode episode = host.openEpisode(0);
        assertEquals("1:35", ((TextView)episode.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void statusPageIsReadFromItsBodyAndTheSongTitleKeepsItsCommas() {
        // Body fields in order: current listeners, status, peak, max, unique, bitrate, then the
        // song title, which keeps any later commas.
        StreamMetadata m = StreamMetadata.parse("<html><head><title>x</title></head><body>5,0,9,100,4,128,Song, part 1</body></html>");
        assertEquals(5, m.getCurrentListeners());
        assertEquals(0, m.getStatus());
        assertEquals(9, m.getPeakListeners());
        assertEquals(100, m.getMaxListeners());
        assertEquals(4, m.getUniqueListeners());
        assertEquals(128, m.getBitrate());
        assertEquals("Song, part 1", m.getSongTitle());
        // A non-numeric field, fewer than seven fields, or no HTML body all parse to null.
        assertNull(StreamMetadata.parse("<html><body>5,1,x,100,4,128,Song</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>5,1,9</body></html>"));
        assertNull(StreamMetadata.parse("ICY 200 OK"));
    }

    /**
     * Opens track info for a row, as the context menu's group 6 does, and closes the dialog with
     * OK; returns the dialog's view.
     */
    private static View trackInfo(AppHost host, int position) {
        host.clickContext(6, position);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The view is taken before the dialog is closed so its text can still be read.
        View view = dialog.findViewById(R.id.scrollview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets any fetch started by the dialog finish before the next row is opened.
        host.settle();
        return view;
    }

    private static String text(View view, int id) {
        TextView text = (TextView)view.findViewById(id);
        // Hidden text counts as "", so the tests read hidden and empty views the same way.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * Serves one page on loopback; returns the server's base URL. Counts fetches when asked.
     */
    private String serve(String path, int code, String body, AtomicInteger fetches) throws Exception {
        // Port 0 lets the system pick a free port, read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext(path, exchange -> {
            if (fetches != null) {
                fetches.incrementAndGet();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 sends no body, which an empty 404 page needs, since 0 would mean a
            // chunked response.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
