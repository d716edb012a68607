package com.jaltaren.alquran.quran.mishary.alafasy;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI. Downloads go to the app's folder on external storage,
 * named after the URI's last path segment. The listener is told of every status change. The map
 * travels as a Parcelable and is stored with write/read in a plain DataOutputStream format; read
 * turns the states of a running player or download into DOWNLOADED or READY.
 * Access to the items is synchronized, as the saver's worker thread may write out a live map.
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Created on demand for the setters.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.jaltaren.alquran.quran.mishary.alafasy/cache";
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setItem(String uri, int progress, CacheStatus status) {
        synchronized (this) {
            item(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    public void setStatus(String uri, CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setPath(String uri, String filePath) {
        item(uri).path = filePath;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The item's path, or where its download would go.
     */
    public String getFilePath(String uri) {
        String path = getItem(uri).path;
        return path.length() > 0 ? path : getTempPath(uri);
    }

    public String getFileName(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    public String getTempPath(String uri) {
        return getCachePath() + "/" + getFileName(uri);
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.status = CacheStatus.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
            // Only a running player or download is in these states; the file alone outlives a run.
            switch (item.status) {
                case QUEUED: case DOWNLOADING: case STREAMING: case PLAYING: case PAUSED:
                    item.status = item.cached ? CacheStatus.DOWNLOADED : CacheStatus.READY;
            }
        }
        return map;
    }

    public int describeContents() {
        return 0;
    }

    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
