package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    public IBinder onBind(Intent intent) { return new LocalBinder(this); }
    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPreviousAction() { return ""; }
    public String getNextAction() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public int getDuration() { return 0; }
    public int getPosition() { return 0; }
    public int getTrackIndex() { return -1; }
    public String getNowPlayingText() { return ""; }
    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public ShuffleMode getShuffleMode() { return ShuffleMode.SEQUENTIAL; }
    public boolean isActive() { return false; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPlayingFromCache() { return false; }
    public void seekTo(int position) {}
    public void setPlayerType(int playerType) {}
    public void setPlaylist(Playlist playlist) {}
    public void setPlaylistLoaded(boolean loaded) {}
    public void setRepeatMode(RepeatMode repeatMode) {}
    public void setStartedByUser(boolean startedByUser) {}
}
