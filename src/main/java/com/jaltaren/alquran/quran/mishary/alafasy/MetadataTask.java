package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.AsyncTask;

public class MetadataTask extends AsyncTask<Void, Void, Void> {
    public MetadataTask(Podcast17684 activity) {}
    protected Void doInBackground(Void... none) { return null; }
}
