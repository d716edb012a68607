/*
 * Writes a playlist's fields and each track's fields as one JSON object to a private file, and
 * reads such a file back into a Playlist rebuilt through PlaylistExpander. save writes the
 * playlist passed to the constructor. A store made empty gets its playlist only from a load that
 * finishes, and until then getPlaylist returns null. state goes from RUNNING to FINISHED, or to
 * ERROR when JSON building, writing or parsing fails, and timestamp holds the write time that load
 * restores.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's files dir, with the time it was written in "timestamp",
 * and loads it back. state may be set to CANCELLED from another thread, which stops a load.
 */
public class PlaylistFileStore {
    /**
     * volatile so that a CANCELLED set by another thread is seen by load's read loop and parse
     * loop.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * Milliseconds since the epoch. save sets it when writing, and load copies it from the file's
     * "timestamp".
     */
    long timestamp;
    private Playlist playlist;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The context is unused. The result is the constructor's playlist or the one the last finished
     * load set, otherwise null.
     */
    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean hasError() {
        return state == TaskState.ERROR;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    /**
     * A JSONException is wrapped in an IOException and an IOException is rethrown as is; both set
     * ERROR first. Cancellation is not checked here.
     */
    public void save(Context context, String name) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONObject json = new JSONObject();
            json.put("id", playlist.getId());
            json.put("title", playlist.getTitle());
            json.put("description", playlist.getDescription());
            json.put("options", playlist.getOptions());
            json.put("position", playlist.getPosition());
            json.put("episodeActivity", playlist.getEpisodeActivity());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                JSONObject track = new JSONObject();
                track.put("uri", item.getUri());
                track.put("title", item.getTitle());
                track.put("description", item.getDescription());
                track.put("type", item.getTrackType().name());
                track.put("subtitle", item.getSubtitle());
                track.put("date", item.getDate());
                track.put("artist", item.getArtist());
                track.put("album", item.getAlbum());
                track.put("year", item.getYear());
                track.put("duration", item.getDuration());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            // The same value goes into the field and into the JSON, so a later load restores
            // exactly this timestamp.
            timestamp = System.currentTimeMillis();
            json.put("timestamp", timestamp);
            // MODE_PRIVATE replaces any existing file of this name, and try-with-resources closes
            // the stream even when write throws.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            state = TaskState.FINISHED;
        } catch (JSONException | IOException e) {
            state = TaskState.ERROR;
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for one that can't be read
     * or parsed. A store cancelled meanwhile returns with no playlist.
     */
    public void load(Context context, String name) throws IOException {
        // A store cancelled before the call does no IO and keeps its state and playlist.
        if (isCancelled()) {
            return;
        }
        state = TaskState.RUNNING;
        String text;
        // getFileStreamPath resolves the name in the same files dir that openFileOutput in save
        // writes to.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns no more bytes or the store is
            // cancelled.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString("UTF-8");
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject track = array.getJSONObject(i);
                // uri, title and type are read with get*, so a missing one throws JSONException.
                // The other fields use opt* and fall back to empty or 0. A type name that is not a
                // TrackType constant makes valueOf throw IllegalArgumentException. Both cases end
                // in ERROR and an IOException naming the file.
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.optString("description"), TrackType.valueOf(track.getString("type")));
                item.subtitle = track.optString("subtitle");
                item.date = track.optString("date");
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                item.duration = track.optInt("duration");
                tracks.add(item);
            }
            // A cancel during the track loop returns here and leaves the previous playlist and
            // timestamp as they were.
            if (isCancelled()) {
                return;
            }
            // save writes no shuffle, repeat or expand mode, so the rebuilt playlist gets the
            // expander's defaults for them.
            Playlist p = new PlaylistExpander(json.getString("id"), json.getString("title"))
                    .setDescription(json.optString("description"))
                    .setOptions(json.optString("options"))
                    .setEpisodeActivity(json.optString("episodeActivity"))
                    .setTracks(tracks)
                    .setPosition(json.optInt("position", -1))
                    .build();
            // timestamp and playlist are assigned only after every required field has parsed, so a
            // load that fails leaves both unchanged.
            timestamp = json.getLong("timestamp");
            playlist = p;
            state = TaskState.FINISHED;
        } catch (JSONException | IllegalArgumentException e) {
            state = TaskState.ERROR;
            throw new IOException("Unreadable playlist file " + name, e);
        }
    }
}
