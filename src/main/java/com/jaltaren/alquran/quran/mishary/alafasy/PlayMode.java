package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * What Play does with a remote track that is not cached. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
