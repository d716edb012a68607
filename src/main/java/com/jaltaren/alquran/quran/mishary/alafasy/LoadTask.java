package com.jaltaren.alquran.quran.mishary.alafasy;

import android.os.AsyncTask;

public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
