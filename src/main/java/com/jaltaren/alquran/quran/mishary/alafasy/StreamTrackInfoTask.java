package com.jaltaren.alquran.quran.mishary.alafasy;

public class StreamTrackInfoTask extends LoadTask<String, Void> {
    public StreamTrackInfoTask(LoadCallback callback) {}
    protected Void doInBackground(String... uris) { return null; }
}
