package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * The player's state. Broadcasts carry it by name, so the constants keep this spelling.
 */
public enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
