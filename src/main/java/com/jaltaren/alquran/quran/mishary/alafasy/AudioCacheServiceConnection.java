package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioCacheServiceConnection implements ServiceConnection {
    public AudioCacheServiceConnection(Podcast17684 activity) {}
    public void onServiceConnected(ComponentName name, IBinder binder) {}
    public void onServiceDisconnected(ComponentName name) {}
}
