package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports the outcome to its VerifyCallback.
 */
public class VerifyTask extends AsyncTask<String, Void, Boolean> {
    private final VerifyCallback callback;

    public VerifyTask(VerifyCallback callback) {
        this.callback = callback;
    }

    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDone(deleted);
    }
}
