package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's tracks with the playback position in them: the current index (-1 for none), the
 * player's state and the repeat and shuffle modes. Two playlists with the same id are the same
 * playlist, whatever tracks each copy holds.
 */
public class Playlist {
    private final String id;
    private final String title;
    String description = "";
    String options = "";
    String episodeActivity = "";
    ExpandMode expandMode = ExpandMode.MANUAL;
    private final List<AudioItem> tracks;
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = new ArrayList<>(tracks);
    }

    /**
     * True when the arrays hold at least one on-demand remote track: such a playlist is expanded
     * by the playlist manager and kept in its file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int count = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (TrackType.parse(types[i]) == TrackType.REMOTE) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getOptions() {
        return options;
    }

    public String getEpisodeActivity() {
        return episodeActivity;
    }

    /**
     * The folder of bundled assets: the part of the id before its last slash.
     */
    public String getFolder() {
        int slash = id.lastIndexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    public List<AudioItem> getTracks() {
        return new ArrayList<>(tracks);
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The saved position of the playlist is its current index.
     */
    public int getPosition() {
        return currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void selectTrack(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * Moves to the track after the current one. At the end of a track (AUTOMATIC) ONE_TRACK stays
     * on it; past the last track ALL_TRACKS wraps to the first, and otherwise nothing moves.
     * Returns whether there is a track to play.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one; from the first, ALL_TRACKS wraps to the last.
     */
    public boolean moveToPrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = tracks.size() - 1;
            return true;
        }
        return false;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isIdentical(Playlist other) {
        return this == other;
    }
}
