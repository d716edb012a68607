/*
 * Plays the tracks of the Playlist it is handed, driven by action intents (play, pause, stop,
 * previous, next) and by MediaPlayer callbacks. Each track change releases the old player, builds
 * a new one for the current track and prepares it asynchronously. onPrepared then applies any
 * pending seek and starts playback, unless a pause came in meanwhile. Every state change goes
 * through setState, which mirrors the state to the playlist, marks remote tracks in the bound
 * AudioCacheService and broadcasts STATE_CHANGED. While playing, a main-thread handler broadcasts
 * the position once a second.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of its playlist with a MediaPlayer: a bundled
 * asset, a local file, the cached copy of a remote track, or the streamed URL. It reports its
 * state, position, track and errors as broadcasts, and moves on at the end of a track by its
 * repeat mode, which it gives every playlist it is handed.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Null when nothing is loaded; a new instance is built for every track.
     */
    private MediaPlayer player;
    /**
     * The track the player holds.
     */
    private AudioItem loadedItem;
    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release; getDuration, getPosition, seekTo and a
     * resume through play check it before touching the player.
     */
    private boolean prepared;
    /**
     * True when a remote track is read from its URL rather than from its cached file; setState
     * then marks it STREAMING instead of PLAYING.
     */
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Where to start once the player is prepared.
     */
    private int pendingSeek;
    /**
     * Passed unchanged in every STATE_CHANGED broadcast; a PLAY intent without the extra keeps the
     * previous value.
     */
    private int playerType;
    private boolean startedByUser;
    private boolean playlistLoaded;

    /**
     * Null until the bind made in onCreate connects; until then a remote track is streamed even if
     * a cached copy exists, and no cache status is written.
     */
    private AudioCacheService audioCache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while Playing, so any other state ends the
            // chain.
            if (state == PlaybackState.Playing) {
                Intent broadcast = newBroadcast("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.POSITION_CHANGED");
                broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_POSITION", getPosition());
                broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE", loadedItem.getUri());
                sendBroadcast(broadcast);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", -1), intent.getIntExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_TO", -1));
        } else if (getPauseAction().equals(action)) {
            // A pause while preparing holds the track once it is prepared.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                // Before onPrepared there is no prepared player to pause; the Paused state alone
                // makes onPrepared hold the track.
                if (prepared) player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A false return leaves everything as it was; a successful move starts the new track
            // from 0.
            if (playlist != null && playlist.moveToPrevious()) startTrack(0);
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) startTrack(0);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Resumes the track at index when the player holds it, else starts it. An index that is not
     * valid means the current track, or the first. A seekTo of -1 keeps the position.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) return;
        // Worked case: index -1 with current index 3 becomes 3; with current index -1 it becomes
        // 0; on an empty playlist 0 is invalid too, and the next line returns.
        if (!playlist.isValidIndex(index)) index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index)) return;
        // The screens may select the track in the shared playlist before they send PLAY, so the
        // player's own track tells whether this is a resume.
        if (prepared && AudioItem.isSameTrack(loadedItem, playlist.getItem(index))) {
            if (seekTo >= 0) player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.selectTrack(index);
            // Math.max turns the -1 of "keep position" into 0, as a new track has no position to
            // keep.
            startTrack(Math.max(seekTo, 0));
        }
    }

    /**
     * Prepares a new player on the playlist's current track; it starts once prepared.
     */
    private void startTrack(int seekTo) {
        // release runs before loadedItem is replaced, so markCache marks the previous remote track
        // STOPPED and not the new one.
        release();
        AudioItem item = playlist.getCurrentItem();
        String uri = item.getUri();
        loadedItem = item;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder inside the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (item.isRemote() && audioCache != null && audioCache.isCached(uri)) {
                playingFromCache = true;
                player.setDataSource(audioCache.getFilePath(uri));
            } else {
                // A local file and an uncached remote URL both come here; only the remote one
                // counts as streaming.
                streaming = item.isRemote();
                player.setDataSource(uri);
            }
            sendBroadcast(newBroadcast("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.TRACK_CHANGED").putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", playlist.getCurrentIndex()));
            sendBroadcast(newBroadcast("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED"));
            // Preparing is set once streaming is known, so the cache already shows STREAMING or
            // PLAYING while the player prepares.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // sendError stops and releases the half-built player before it reports.
            sendError(e.getMessage());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            markCache(CacheStatus.STOPPED);
        }
        // With the player gone and prepared false, getDuration returns 0 and getPosition -1 until
        // the next track is prepared.
        player = null;
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    private void stop() {
        // Without a player nothing happens, so a STOP while idle broadcasts no STATE_CHANGED.
        if (player != null) {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    private void sendError(String message) {
        stop();
        // The message is formatted into R.string.error_message; from onError it has the form
        // what/extra, for example "1/-1004".
        sendBroadcast(newBroadcast("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.ERROR").putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE", getString(R.string.error_message, message)));
    }

    /**
     * Marks the loaded track in the cache when it is a remote one.
     */
    private void markCache(CacheStatus status) {
        if (audioCache != null && loadedItem != null && loadedItem.isRemote()) audioCache.setStatus(loadedItem.getUri(), status);
    }

    /**
     * Sets the state on the service and its playlist, marks the track in the cache (release marks
     * it STOPPED) and broadcasts the change.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.setPlaybackState(newState);
        // Stopped is skipped because release has already marked the track STOPPED.
        if (newState != PlaybackState.Stopped) {
            markCache(newState == PlaybackState.Paused ? CacheStatus.PAUSED : streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
        }
        // Removing first keeps at most one position chain running; Playing starts a fresh one at
        // once.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) handler.post(positionUpdater);
        Intent broadcast = newBroadcast("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.STATE", newState.name());
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", playerType);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pendingSeek of 0 is the start, so no seek is needed.
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        // A PAUSE that came while preparing leaves the player prepared but silent; a later PLAY
        // for the same track resumes it through play.
        if (state == PlaybackState.Paused) return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the repeat mode: the same track, the next one, or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply the repeat mode; false means there is no next track,
        // so the player is released and Stopped is broadcast.
        if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
            startTrack(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError(what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the playlist does not advance.
        return true;
    }

    public String getPlayAction() {
        return "com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.jaltaren.alquran.quran.mishary.alafasy.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.jaltaren.alquran.quran.mishary.alafasy.audio.action.NEXT";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public int getDuration() {
        // Milliseconds, as MediaPlayer reports them; nothing prepared gives 0 here and -1 from
        // getPosition.
        return prepared ? player.getDuration() : 0;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.getTitle() : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /**
     * Seeks now when prepared, else once the player is prepared.
     */
    public void seekTo(int position) {
        // Before prepare, the position is stored and applied by onPrepared.
        if (prepared) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the service's current state and repeat mode, which the service
        // keeps across playlist swaps.
        if (playlist != null) {
            playlist.setPlaybackState(state);
            playlist.setRepeatMode(repeatMode);
        }
    }

    public void setPlaylistLoaded(boolean loaded) {
        playlistLoaded = loaded;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Kept on the service as well, so a playlist set later gets the same mode.
        if (playlist != null) playlist.setRepeatMode(repeatMode);
    }

    public void setStartedByUser(boolean startedByUser) {
        this.startedByUser = startedByUser;
    }
}
