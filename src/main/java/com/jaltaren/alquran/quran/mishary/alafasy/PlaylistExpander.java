/*
 * Collects a playlist's properties and tracks through chained setters, and build copies them into
 * a new Playlist. A private state moves from PENDING to RUNNING on the first addTracks, to
 * FINISHED in build, and to CANCELLED in cancel. Cancelling stops addTracks between tracks and
 * makes build return null, so tracks must be added before build is called. Unset fields keep their
 * defaults: empty strings, position -1, MANUAL expansion, sequential order and repeat off.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist: from an existing one's properties plus the four track arrays (the playlist
 * manager's expansion), or from a name and the track resources (the list screen). cancel may come
 * from another thread; a cancelled expander builds nothing.
 */
public class PlaylistExpander {
    private String id;
    private String title;
    private String description = "";
    private String options = "";
    private String episodeActivity = "";
    /**
     * -1 is what build passes to selectTrack when setPosition is never called;
     * PlaylistFileStore.load falls back to the same -1 for a missing position.
     */
    private int position = -1;
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * volatile so that a cancel written by another thread is seen by the addTracks loop and by
     * build without locking.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Starts with an empty id and the app name as title; setName can supply the id afterwards.
     */
    public PlaylistExpander(Context context) {
        this("", context.getString(R.string.app_name));
    }

    public PlaylistExpander setName(String name) {
        this.id = name;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setOptions(String options) {
        this.options = options;
        return this;
    }

    public PlaylistExpander setEpisodeActivity(String episodeActivity) {
        this.episodeActivity = episodeActivity;
        return this;
    }

    /**
     * Replaces rather than appends: the elements are copied into the expander's own list, so later
     * changes to the argument list don't reach it.
     */
    public PlaylistExpander setTracks(List<AudioItem> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistExpander setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistExpander setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * The four resource arrays are read as parallel arrays, so entry i of each one describes the
     * same track.
     */
    public PlaylistExpander setTrackResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    /**
     * Appends one track per file; a missing title or description is empty.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only a pending expander becomes RUNNING; a cancelled one stays cancelled, so the loop
        // below adds nothing.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // The state is checked again before each track, so a cancel from another thread stops
        // appending between tracks and keeps the tracks already added. With 3 files and 2 titles,
        // the third track gets an empty title.
        for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", TrackType.parse(types[i])));
        }
        return this;
    }

    /**
     * Null once cancelled.
     */
    public Playlist build() {
        if (state == TaskState.CANCELLED) {
            return null;
        }
        // The modes go through Playlist's setters, and selectTrack runs last, after the tracks and
        // modes are in place.
        Playlist playlist = new Playlist(id, title, tracks);
        playlist.description = description;
        playlist.options = options;
        playlist.episodeActivity = episodeActivity;
        playlist.expandMode = expandMode;
        playlist.setShuffleMode(shuffleMode);
        playlist.setRepeatMode(repeatMode);
        playlist.selectTrack(position);
        state = TaskState.FINISHED;
        return playlist;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }
}
