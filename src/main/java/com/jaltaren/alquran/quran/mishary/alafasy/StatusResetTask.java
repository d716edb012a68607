package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Posted after a delete: puts the episode's status line back to the track's status in the cache.
 */
public class StatusResetTask implements Runnable {
    private final Podcast17684_Episode_AudioCacheServiceReceiver receiver;

    public StatusResetTask(Podcast17684_Episode_AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public void run() {
        Podcast17684_Episode episode = receiver.episode;
        episode.updateStatusFor(episode.getCurrentUri());
    }
}
