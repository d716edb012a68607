package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.AsyncTask;

public class VerifyTask extends AsyncTask<String, Void, Boolean> {
    public VerifyTask(VerifyCallback callback) {}
    protected Boolean doInBackground(String... paths) { return false; }
}
