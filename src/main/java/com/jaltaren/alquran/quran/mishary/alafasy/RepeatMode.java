package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * What happens at the end of a track: stop after the last one, play the same track again, or wrap
 * around to the first.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
