package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Life of a background task. CANCELLED may be set from another thread to stop it.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED,
    ERROR
}
