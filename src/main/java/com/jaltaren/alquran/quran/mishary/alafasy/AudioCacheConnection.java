package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioCacheConnection implements ServiceConnection {
    public AudioCacheConnection(Podcast17684_Episode episode) {}
    public void onServiceConnected(ComponentName name, IBinder binder) {}
    public void onServiceDisconnected(ComponentName name) {}
}
