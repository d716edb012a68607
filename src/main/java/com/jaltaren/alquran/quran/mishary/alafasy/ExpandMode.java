package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * How a playlist is expanded from its track resources.
 */
public enum ExpandMode {
    MANUAL
}
