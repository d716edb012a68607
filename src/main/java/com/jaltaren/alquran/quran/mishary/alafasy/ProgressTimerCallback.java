package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Timer tick of the episode screen: shows the service's position while it is on the shown track.
 */
public class ProgressTimerCallback implements Runnable {
    private final Podcast17684_Episode episode;

    public ProgressTimerCallback(Podcast17684_Episode episode) {
        this.episode = episode;
    }

    public void run() {
        AudioService service = episode.audioService;
        if (service != null && episode.playlist != null && episode.playlist.isSameAs(service.getPlaylist())
                && service.getTrackIndex() == episode.currentTrackIndex) {
            episode.setCurrentTime(TimeFormatter.formatTime(service.getPosition()));
        }
    }
}
