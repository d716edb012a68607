/*
 * Runs as an Android service that keeps an in-memory map of audio download state keyed by source
 * URI, and drives three helper services: FileDownloader fetches files, AudioCacheSaver writes the
 * map out and AudioCacheLoader reads one back. Requests arrive as start intents or through a bound
 * LocalBinder. The helpers answer with broadcasts, which three nested receivers turn into status
 * updates on the map and into this service's own AudioCache broadcasts. The loading, saving and
 * pending fields coordinate switching between named cache files: the current map is saved before
 * another is loaded, and completion broadcasts are matched by filename so results for other files
 * are ignored.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheApi by forwarding each call to the current map in cache. Every forwarder
 * tolerates a null cache, which is the state after onDestroy. In that case it returns a neutral
 * value (empty item, empty string, NONE, false or -1) or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Current map. It starts as a fresh AudioCacheMap and is replaced wholesale by the parcel
     * carried in a matching LOADED broadcast.
     */
    AudioCacheApi cache = new AudioCacheMap();
    /**
     * Filename of the map last loaded. Empty means no file has been loaded yet, so switchCache
     * loads directly without saving first.
     */
    String cacheName = "";
    /**
     * Listener handed in through setListener; it is only stored here and is not passed on to the
     * map.
     */
    CacheListener listener;
    /**
     * Set by loadCache and cleared by the loader receiver on any outcome. loadingName is compared
     * with each loader broadcast, so results for other files are dropped, and a second load of the
     * same file is not started while one runs.
     */
    boolean loading;
    String loadingName;
    /**
     * Cache filename waiting for the current save to finish. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR, then empties it.
     */
    String pendingName = "";
    /**
     * Mirrors loading for AudioCacheSaver runs. savingName also stops a second save of the same
     * file from starting while one is in flight.
     */
    boolean saving;
    String savingName;
    /**
     * Receivers are created and registered once in onCreate and unregistered in onDestroy; a
     * non-null value means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final CacheItem getItem(String str) {
        return this.cache != null ? this.cache.getItem(str) : CacheItem.empty();
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setProgress(String filename, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(filename, progress);
        }
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setItem(String filename, int progress, CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setItem(filename, progress, cacheStatus);
        }
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setStatus(String fromUri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setPath(String fileName, String filePath) {
        if (this.cache != null) {
            this.cache.setPath(fileName, filePath);
        }
    }

    /**
     * Relays a finished download under this service's DOWNLOADED action, carrying the source URI,
     * destination path and the autoplay flag the download was started with.
     */
    final void sendDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", toPath);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", autoPlay);
        sendBroadcast(broadcast);
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final void setCached(String fromUri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(fromUri, cached);
        }
    }

    /**
     * Returns true when the request was handled, either from cache or by starting FileDownloader.
     * Returns false for a null or empty URI, a null map, or no network; the offline case leaves
     * the item's status untouched.
     */
    public final boolean download(String fromUri, boolean overwriting, boolean autoPlay) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut applies only when overwriting is off, the map marks the URI as cached
            // and the file is actually on disk. A cached entry whose file is gone falls through to
            // a fresh download.
            if (!overwriting && this.cache.isCached(fromUri)) {
                String toPath = this.cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // Status goes to READY and ALREADY_IN_CACHE is broadcast instead of
                    // DOWNLOADED, so no downloader is started.
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            if (NetworkUtil.isOnline()) {
                // QUEUED is set before the downloader starts; the downloader's DOWNLOADING
                // broadcast later moves it on. cancelDownload ignores items still in this state.
                this.cache.setStatus(fromUri, CacheStatus.QUEUED);
                // Creates the cache directory tree if it is missing; mkdirs simply returns false
                // when the directory already exists.
                new File(this.cache.getCachePath()).mkdirs();
                String tempPath = this.cache.getTempPath(fromUri);
                // While the download runs, the item's stored path is the temp path, whereas the
                // downloader is given the final file path as TO_PATH.
                this.cache.setPath(fromUri, tempPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
                i.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", this.cache.getFilePath(fromUri));
                i.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", autoPlay);
                i.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.OVERWRITE", overwriting);
                // The accept header and this list of unacceptable MIME types are passed along to
                // FileDownloader; only text/html is listed.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Three methods share the ERROR action. This one sends an empty FILE, sendErrorMessage adds
     * ERROR_MESSAGE, and sendFileError sets only FILE to the given text.
     */
    final void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Status goes out as the enum constant's name, so a receiver can turn it back with
     * CacheStatus.valueOf.
     */
    final void sendStatusChange(String fileName, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.STATUS", status.name());
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    final void sendDownloading(String fromUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", filePath);
        sendBroadcast(broadcast);
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final boolean hasItem(String fromUri) {
        return this.cache != null && this.cache.hasItem(fromUri);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final boolean isCached(String fileName) {
        return this.cache != null && this.cache.isCached(fileName);
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final int getProgress(String fromUri) {
        if (this.cache != null) {
            return this.cache.getProgress(fromUri);
        }
        return -1;
    }

    final void sendErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Error whose FILE extra holds the given text.
     */
    final void sendFileError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILE", file);
        sendBroadcast(broadcast);
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final CacheStatus getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final String getFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override // com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheApi
    public final String getTempPath(String fileName) {
        return this.cache != null ? this.cache.getTempPath(fileName) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra, which requires cache to be
     * an AudioCacheMap at runtime. Null or empty names do nothing, so onDestroy with no loaded
     * file saves nothing. A name equal to savingName is skipped, so a save already running is not
     * repeated.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
            this.saving = true;
            this.savingName = filename;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file. The map is not replaced here but later, when the
     * matching LOADED broadcast arrives. A request for the file already loading is ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
            this.loading = true;
            this.loadingName = filename;
            startService(intent);
            // Clears pendingName when the load being started is the pending one, so the saver
            // receiver does not load it a second time.
            if (filename.equals(this.pendingName)) {
                this.pendingName = "";
            }
        }
    }

    /**
     * Example: with cacheName "a.dat", switchCache("b.dat") sets pendingName to "b.dat" and saves
     * "a.dat"; when the saver reports on "a.dat", its receiver calls loadCache("b.dat"). If a save
     * of "a.dat" is already running, saveCache skips, but the pending load still follows that
     * save. With cacheName empty the load starts at once, and asking for the current name clears
     * any pending switch.
     */
    public final void switchCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (this.cacheName == null || this.cacheName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(this.cacheName)) {
                // Save the current cache first; the pending one is loaded once saving finishes.
                this.pendingName = filename;
                saveCache(this.cacheName);
            } else {
                this.pendingName = "";
            }
        }
    }

    /**
     * Sends a CANCEL request to FileDownloader only for an item in DOWNLOADING status; QUEUED and
     * every other status are left alone. This method does not change the status itself.
     * FileDownloaderReceiver sets CANCELLED if the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = this.cache.getStatus(fromUri);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false unless the map exists, the URI is non-empty, the device is online and the
     * entry is marked cached. Otherwise it returns true, including when the stored path is empty
     * and nothing is done.
     */
    public final boolean verify(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isOnline() && this.cache.isCached(fromUri)) {
            String filepath = this.cache.getFilePath(fromUri);
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {
                    // An existing file is checked asynchronously by VerifyTask, which reports to a
                    // VerifyCallback holding this service, the URI and the path.
                    new VerifyTask(new VerifyCallback(this, fromUri, filepath)).execute(filepath);
                } else {
                    // A cached entry whose file is missing is marked uncached and READY at once,
                    // without a network check.
                    this.cache.setCached(fromUri, false);
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void sendSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    final void sendLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    final void sendCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    /**
     * RECEIVER_NOT_EXPORTED exists from Android 13 (API 33), and with it the receiver gets only
     * broadcasts from this app. Earlier versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Replaces a null map or the AudioCacheMap.EMPTY constant with a fresh instance, so later
     * setters never write into that constant. Then it registers one receiver per helper service.
     */
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheListenerImpl(this));
        if (this.downloaderReceiver == null) {
            IntentFilter dfilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADED");
            dfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADING");
            dfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED");
            dfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR");
            // Android matches a broadcast to a filter only if every category the intent carries is
            // listed in the filter, so adding CATEGORY_DEFAULT lets broadcasts that carry it
            // through.
            dfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, dfilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter sfilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.SAVED");
            sfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.CANCELLED");
            sfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.ERROR");
            sfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, sfilter);
                // Saving flags start cleared along with registration, so the first saveCache call
                // is not blocked by a stale savingName.
                this.saving = false;
                this.savingName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter lfilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.LOADED");
            lfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.CANCELLED");
            lfilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, lfilter);
                this.loading = false;
                this.loadingName = "";
            }
        }
    }

    /**
     * Dispatches on the action. START, SET_ITEM and unknown actions do nothing here beyond
     * starting the service. SAVE_CACHE and LOAD_CACHE fall back to the default cache filename when
     * FILENAME is missing or empty. DOWNLOAD reads OVERWRITE and AUTOPLAY, each defaulting to
     * false, and DELETE passes the URI to verify.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.START")) {
            if (action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                saveCache((filename == null || filename.length() == 0) ? "com.jaltaren.alquran.quran.mishary.alafasy_cache.dat" : filename);
            } else if (action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                loadCache((filename == null || filename.length() == 0) ? "com.jaltaren.alquran.quran.mishary.alafasy_cache.dat" : filename);
            } else if (!action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI"), intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.OVERWRITE", false), intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false));
                } else if (action.equals("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DELETE")) {
                    verify(intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI"));
                }
            }
        }
        // If the process is killed, the service is recreated only on a new start request.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered and their flags cleared before the final save, so saveCache is
     * not blocked by a stale savingName and the save's result broadcast is no longer handled here.
     * The save must come before cache is nulled, since saveCache does nothing with a null map.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingName = "";
        }
        saveCache(this.cacheName);
        if (this.cache != null) {
            // Removes the listener so the map keeps none tied to this service once it is gone.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into map updates. Each branch first requires a non-empty URI
     * that the current map holds, so reports for URIs absent from the map, such as after the map
     * was replaced by a load, are dropped.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested with a separate if rather than joining the else-if chain; the
            // actions differ, so each broadcast still runs at most one branch.
            if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    String filepath = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH");
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    this.service.sendDownloading(fromUri, filepath);
                }
            }
            if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    String filepath = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TO_PATH");
                    // Marks the entry cached before setting DOWNLOADED. A later download call
                    // without overwrite can then take the ALREADY_IN_CACHE shortcut while the file
                    // exists.
                    this.service.cache.setCached(fromUri, true);
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    this.service.sendDownloaded(fromUri, filepath, intent.getBooleanExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false));
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    // A cancelled download only updates the status; no broadcast of this service
                    // is sent for it.
                    this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMsg = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.ERROR_MESSAGE");
                    // With no message, the generic error (empty FILE) is sent. Otherwise the message
                    // goes out as ERROR_MESSAGE, with the URI in FILE.
                    if (errorMsg == null || errorMsg.length() <= 0) {
                        this.service.sendError();
                    } else {
                        this.service.sendErrorMessage(fromUri, errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes the same way apart from the broadcast relayed. Only a
     * report for savingName counts; the saving flags are then cleared and any pending switch
     * target is loaded. So a cancelled or failed save still lets the switch go on.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingName)) {
                    this.service.sendSaved(filename);
                    this.service.saving = false;
                    this.service.savingName = "";
                    // loadCache already empties pendingName when it starts that load. Clearing it
                    // again also covers a load skipped because the same file was already loading.
                    if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                        this.service.loadCache(this.service.pendingName);
                        this.service.pendingName = "";
                    }
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingName)) {
                    this.service.sendCancelled(filename);
                    this.service.saving = false;
                    this.service.savingName = "";
                    if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                        this.service.loadCache(this.service.pendingName);
                        this.service.pendingName = "";
                    }
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingName)) {
                    // The failure is relayed through sendError, so the outgoing ERROR carries an
                    // empty FILE rather than the filename that failed.
                    this.service.sendError();
                    this.service.saving = false;
                    this.service.savingName = "";
                    if (this.service.pendingName != null && this.service.pendingName.length() > 0) {
                        this.service.loadCache(this.service.pendingName);
                        this.service.pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on reports whose filename equals loadingName, so a late result for an earlier load
     * request is ignored.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingName)) {
                    // On LOADED the map from the broadcast replaces the current one outright, and
                    // cacheName becomes the file it came from, so the next switchCache saves back
                    // to that file.
                    this.service.cacheName = filename;
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUDIO_CACHE");
                    if (filename.equals(this.service.pendingName)) {
                        this.service.pendingName = "";
                    }
                    // The new map gets a CacheLoadedCallback as its listener, not the
                    // CacheListenerImpl that onCreate set on the previous map.
                    this.service.cache.setListener(new CacheLoadedCallback(this));
                    this.service.sendLoaded(filename);
                    this.service.loading = false;
                    this.service.loadingName = "";
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed loads keep the previous map and cacheName; only the loading
                // flags are cleared.
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingName)) {
                    this.service.sendCancelled(filename);
                    this.service.loading = false;
                    this.service.loadingName = "";
                }
            } else if ("com.jaltaren.alquran.quran.mishary.alafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingName)) {
                    this.service.sendError();
                    this.service.loading = false;
                    this.service.loadingName = "";
                }
            }
        }
    }
}
