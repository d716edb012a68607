package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Why the playlist moves on: a user asking for the next track, or the end of the current one.
 */
public enum AdvanceMode {
    MANUAL,
    AUTOMATIC
}
