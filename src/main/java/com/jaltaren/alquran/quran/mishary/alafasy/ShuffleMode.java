/*
 * Order setting that the list screen copies onto each playlist the manager delivers.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}
