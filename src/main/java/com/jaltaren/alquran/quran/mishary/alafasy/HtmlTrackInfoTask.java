package com.jaltaren.alquran.quran.mishary.alafasy;

public class HtmlTrackInfoTask extends LoadTask<String, Void> {
    public HtmlTrackInfoTask(MetadataCallback callback) {}
    protected Void doInBackground(String... uris) { return null; }
}
