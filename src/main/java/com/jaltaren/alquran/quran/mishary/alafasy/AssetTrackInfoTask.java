package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.res.AssetFileDescriptor;

public class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor, Void> {
    public AssetTrackInfoTask(LoadCallback callback) {}
    protected Void doInBackground(AssetFileDescriptor... fds) { return null; }
}
