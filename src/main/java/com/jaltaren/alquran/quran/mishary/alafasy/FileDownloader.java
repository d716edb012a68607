/*
 * Runs downloads on the IntentService worker thread, one queued intent after another, while
 * cancelling runs on the main thread in onStartCommand. The two threads share only currentUri and
 * cancelled. The worker sets both before it connects and clears currentUri once the transfer ends.
 * onStartCommand sets cancelled only when a CANCEL names the URI held at that moment. Each
 * download sends DOWNLOADING, then any PROGRESS, then one result, all built by broadcast with
 * FROM_URI so receivers can match them to their track.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, broadcasting DOWNLOADING,
 * PROGRESS (per 64 KB and at the end), then DOWNLOADED, CANCELLED or ERROR. A non-2xx status or
 * a MIME type in UNACCEPTABLE_MIME_TYPES is an error. CANCEL, handled at once in onStartCommand,
 * stops the download of its FROM_URI at its next read. A download that does not complete leaves
 * no file.
 */
public class FileDownloader extends IntentService {
    /**
     * With full 8192-byte reads, progress is reported once every eight reads, at 65536, 131072 and
     * so on; with short reads, it is reported at the first total at least 64 KB past the last
     * report.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The download in flight, set by the worker; a CANCEL for its URI sets cancelled. (Closing the
     * connection from the main thread instead could block it on the worker's read.)
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service, and a CANCEL for any URI
        // other than the one in flight changes nothing.
        if (intent != null && "com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL still reaches the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Reset for each download, so a cancel of an earlier download cannot stop this one.
        cancelled = false;
        currentUri = fromUri;
        Intent downloading = broadcast("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        long done = 0;
        long total = -1;
        String error = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ACCEPT_HEADER");
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            int code = c.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            String type = c.getContentType();
            // A header such as "audio/mpeg; charset=UTF-8" gives "audio/mpeg".
            String mime = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptable != null && unacceptable.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime);
            }
            // This is -1 when the server gives no length, and that -1 goes out as TOTAL_BYTES.
            total = c.getContentLength();
            long reported = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Checked before each read, so a cancel takes effect once the read in progress
                // returns; the loop then ends without an exception and both streams close
                // normally.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        sendProgress(fromUri, done, total);
                        reported = done;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A null message becomes an empty string, so a non-null error alone marks the failure.
            error = e.getMessage() != null ? e.getMessage() : "";
        } finally {
            currentUri = null;
            if (c != null) {
                c.disconnect();
            }
        }
        // If a cancel and an error both happen, CANCELLED is sent with no message; either way the
        // partial file is deleted.
        if (cancelled || error != null) {
            file.delete();
            Intent result = broadcast(cancelled ? "com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED" : "com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR", fromUri);
            if (!cancelled) {
                result.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE", error);
            }
            sendBroadcast(result);
        } else {
            // This last report covers the bytes after the final 64 KB step, so receivers see the
            // full count before DOWNLOADED.
            sendProgress(fromUri, done, total);
            Intent downloaded = broadcast("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADED", fromUri);
            downloaded.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", toPath);
            // AUTOPLAY is passed on from the request, or false when it is absent.
            downloaded.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        }
    }

    private Intent broadcast(String action, String fromUri) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
        return broadcast;
    }

    private void sendProgress(String fromUri, long done, long total) {
        Intent progress = broadcast("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.PROGRESS", fromUri);
        progress.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TOTAL_BYTES", total);
        sendBroadcast(progress);
    }
}
