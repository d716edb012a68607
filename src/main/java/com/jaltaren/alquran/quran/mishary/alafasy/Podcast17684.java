/*
 * Shows a podcast's track list and drives playback, downloads, ringtone setting and track info
 * through started and bound services. The playlist is either built at once from resource arrays
 * or, when it is expandable, requested from a playlist manager service that loads a saved JSON
 * file or expands the track list and reports back by broadcast. onStart binds the audio and cache
 * services and registers four receivers, and onStop undoes each of those steps after saving the
 * playlist. Context menu entries carry the action in the group id and the list position in the
 * item id. Track info is fetched while a spinner dialog (id 3) shows, then displayed in dialog 2.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast17684 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; when false, onCreateContextMenu offers neither the
     * download-and-play entry nor the download-for-later entry.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One helper shared by all instances; onCreate asks it for the action bar title with the
     * "list" key.
     */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * -1 means no theme has been resolved yet; onCreate fills it once from MenuHelper, and it is
     * then passed to the action bar update and to the app-name lookup used in share text.
     */
    int theme = -1;

    /**
     * Last text given to setTrackTitle, kept so it can be saved under "StatusText" and written
     * back to the title view when the activity is recreated.
     */
    private String statusText;
    /**
     * Looked up lazily by the audio service receiver on the first position update.
     */
    TextView timeCurrentView;

    private ImageView backgroundImage;

    /**
     * Set to null in onStop; while it is null the audio service receiver ignores position updates.
     */
    SeekBar seekBar;

    /**
     * Current list contents; the playlist manager receiver replaces the whole object after a load
     * or expansion, so a reference held across those broadcasts can go stale.
     */
    Playlist playlist;
    /**
     * True when the list comes from the playlist manager (saved JSON or expansion) rather than
     * being built in place from the resource arrays; it decides whether onStop saves and onRestart
     * reloads, and it survives recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When raised, the next refreshListAdapter that sees both a playlist and the audio service may
     * start track 0 and then lowers it; onCreate lowers it at startup.
     */
    boolean restoringPlaylist;

    /**
     * Reread from preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One toast reused for repeat-mode messages, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast modeToast = null;

    /**
     * Bound audio service; null until its connection reports it, so callers check it before use.
     */
    AudioService audioService;
    private Podcast17684_AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service; while it is null, download and delete actions fall back to starting the
     * service with an intent, and the context menu adds only the share entry.
     */
    AudioCacheService audioCacheService;
    AudioCacheApi pendingPlaylistTask;
    private Podcast17684_AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Podcast17684_SetRingtoneReceiver setRingtoneReceiver;
    private Podcast17684_PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each service has a pair of flags. The Binding flag is raised as soon as bindService is
     * issued, so a second bind is not sent while the first is pending. onStop unbinds a bound or
     * pending connection and clears both so the next onStart can bind again.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Feature switches for the menus: the three sound flags gate groups 1 to 3 in
     * onContextItemSelected, shareEnabled gates the share context entry, and shareProviderEnabled
     * decides whether the options menu keeps a share action provider.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    private TextView trackTitleView;

    boolean playbackRequested = false;

    /**
     * Handler bound to the thread that creates the activity, used to post track-info results and
     * failures back to it.
     */
    private final Handler handler = new Handler();
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, applied once there and
     * then cleared.
     */
    private Parcelable savedListState;

    /**
     * Refresh action item; null until onCreateOptionsMenu finds it, and whenever the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * shows it then, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Raised in onRetainNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * True while the track info dialog (id 2) is up; onCreate uses it to pass 0 as the playlist
     * file age limit on a restore.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Display rotation read at the end of onCreate; stays -1 if no display is returned.
     */
    private int lastDisplayRotation = -1;

    private ServiceConnection serviceConnection = new AudioServiceConnection(this);

    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

    private ProgressTimer playlistCallbacks = new ProgressTimer(new PlaylistCallback(this));

    Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * Added to each list position to get the playlist index, in list clicks and in both context
     * menu callbacks; its Java default is 0.
     */
    private int listOffset;

    /**
     * Builds share text for one item. With a non-empty title it appends a parenthesised tail of
     * artist, album and formatted year joined by commas, then a space and the uri: title "T",
     * artist "A", album "B" and no year give "T (A, B) uri". With no title it uses just the uri,
     * and a null item or empty uri leaves an empty string. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingTitle(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.getTitle();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            // The year string is parsed to a date and shown as an abbreviated
                            // month and date, not as a bare year; the same formatting is used in
                            // the two branches below.
                            nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    nowPlaying += ")";
                }
                // nowPlaying holds a non-empty title at this point, so a space always separates it
                // from the uri.
                nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + audioItem.getUri();
            } else {
                String filename = audioItem.getUri();
                if (filename != null && filename.length() > 0) {
                    nowPlaying = audioItem.getUri();
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shows the playlist in the list: the first call creates the adapter with the cache service,
     * later calls hand the current playlist and, if bound, the cache service to the existing
     * adapter. It then scrolls to the position saveListPosition stored. A null list view makes the
     * whole call a no-op.
     */
    void refreshListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setAudioCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 put the list at its top when nothing has been saved yet.
                int viewIndex = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(viewIndex, offset);
            }

            // Acts once per raised flag and only when the service is already bound; without a
            // service the flag stays up for a later call.
            if (restoringPlaylist && playlist != null && audioService != null) {
                boolean playlistOnService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this starts track 0 when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistOnService) {
                    playTrackAt(0);
                }
                restoringPlaylist = false;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when a ringtone is wanted; each failure shows its own toast. On
     * success it starts SetRingtoneService with the item, the playlist folder and the type, and
     * the outcome returns as a broadcast to the ringtone receiver.
     */
    private void setRingtoneFromItem(int contextActionItemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(contextActionItemIndex) ? playlist.getItem(contextActionItemIndex) : null;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Counts as mobile unless a telephony manager exists and reports
                        // PHONE_TYPE_NONE, so a missing manager does not block ringtones.
                        boolean isMobileNetwork = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
                        // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds
                        // are still set on devices without one.
                        if (!isMobileNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String type = "";
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            type = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            type = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Item whose info is being fetched; set before showDialog(3), cleared when a result or failure
     * is posted, and saved as "GettingTrackInfo" so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem trackInfoItem;
    /**
     * Running track info task; cancelled in onDestroy and cleared once its result is posted.
     */
    LoadTask pendingTrackInfoTask;
    /**
     * Uri for which isNewBadHtml returns false, which makes a live stream skip the HTML fetch;
     * saved under "LastBad7Html". volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Asks the playlist manager to load the saved JSON playlist. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass a day, or 0 on a restore path.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.LOAD", null, this, Podcast17684_PlaylistManager.class);
        loadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILENAME", "Podcast17684_playlist.json");
        loadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist must be placed in the manager's
     * static slot before the service starts; otherwise the manager would act on whatever was put
     * there last.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.SAVE", null, this, Podcast17684_PlaylistManager.class);
        serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILENAME", "Podcast17684_playlist.json");
        Podcast17684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A null uri counts as not new; a null lastBadHtml makes every non-null uri new.
     */
    boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise true only
     * if the file at the cache's path for that uri exists on disk.
     */
    boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Clears the in-flight markers first, so a state saved after this call no longer records a
     * fetch, then posts the display to the handler so it runs on the UI thread after the current
     * message.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        pendingTrackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Fills the fields onPrepareDialog reads. For a stream with metadata, the title gets the song
     * after a blank line: "Radio" with song "Surah" gives "Radio", two line breaks, then "Surah".
     * Artist, album and year are always cleared, so dialog 2 hides those sections, and the
     * description always comes from the item.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Identity comparison: only the shared empty instance counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Status block of five lines: online or offline (any non-zero status reads as online),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service. If the service holds a
     * playlist that is neither identical to the old one nor the same as the new one, it is playing
     * something else and is left untouched. Otherwise the new playlist gets the service's current
     * track selected and its playback state, then replaces the service's playlist; a service with
     * no playlist simply receives the new one.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list by value,
                    // then by uri, and -1 leaves the selection unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.selectTrack(index);
                    }
                }
                // Copied so the new list shows the same playing, paused or stopped state as the
                // service.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            // The same player type 2 is set everywhere this class hands a playlist to the service.
            audioService.setPlayerType(2);
        }
    }

    /**
     * Starts playback of one row: selects it, points the service at this playlist and sends the
     * play action with the index. A saved progress from the cache becomes a SEEK_TO extra, so a
     * partly heard episode resumes where it stopped. Nothing is sent when the adapter has no item
     * there or the service is not bound yet, though the selection still moves.
     */
    void playTrackAt(int index) {
        if (playlist != null) {
            playlist.selectTrack(index);
        }
        // The item is read from the adapter, so the adapter must already be set.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            audioService.setStartedByUser(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.getUri());
                // Only a non-negative progress is sent; otherwise the extra is left out and
                // playback starts from the beginning.
                if (seekTo >= 0) {
                    serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Raising serviceBinding before the bind keeps bindAudioService from issuing a second
            // one while this is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * the "SoundBoardActivity" preferences file, and shows the message in the shared toast. A null
     * or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        SharedPreferences prefs = getSharedPreferences("com.jaltaren.alquran.quran.mishary.alafasy.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (modeToast == null) {
                modeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (modeToast != null) {
                modeToast.setText(message);
                modeToast.show();
            }
        }
    }

    /**
     * Caches the view lookup; onStop and playTrackAt drop the cached view so the next call finds
     * the current layout's view.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Binds the audio service unless a bind is held or pending; the START action carries player
     * type 2. Called from each onStart, so each start binds at most once.
     */
    final void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the superclass finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts it at the playlist's
     * current index (0 without a playlist); pause and stop only send actions. Previous and next go
     * through the service when it holds this playlist; otherwise they just move the selection and
     * redraw the rows. Without a bound service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying also guarantees audioService is not null here.
                if (isPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                ShuffleMode newShuffleMode;
                String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode newRepeatMode;
                String message;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap turns on single-track repeat.
                switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
                case OFF:
                    newRepeatMode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, message);
                    break;
                case ONE_TRACK:
                    newRepeatMode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, message);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The menu item id holds the list position set in onCreateContextMenu and the group id names
     * the action. Id -1 goes to the superclass, and an unknown group returns the superclass result
     * at once. Every known group reports the item as handled even when its feature flag or a
     * missing playlist stops the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case -1:
            processed = super.onContextItemSelected(item);
            break;
        default:
            int listIndex = item.getItemId();
            // Shifted the same way as in onCreateContextMenu, so the menu and this handler agree
            // on the playlist index.
            listIndex += listOffset;

            switch (item.getGroupId()) {
                case 1: // set ringtone
                    processed = true;
                    if (ringtoneEnabled) {
                        setRingtoneFromItem(listIndex, RingtoneManager.TYPE_RINGTONE);
                    }
            break;
                case 2: // set notification sound
                    processed = true;
                    if (notificationSoundEnabled) {
                        setRingtoneFromItem(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // set alarm
                    processed = true;
                    if (alarmSoundEnabled) {
                        setRingtoneFromItem(listIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // share one item
                    processed = true;
                    if (shareEnabled) {
                        // Same text as buildNowPlayingTitle, with an app-name fallback if it comes
                        // back empty; no share starts without a playlist item.
                        Intent share = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem toShare = playlist.getItem(listIndex);
                            if (toShare != null) {
                                text = buildNowPlayingTitle(toShare);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, MenuHelper.getAppName(this, theme));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6: // show track info
                    processed = true;
                    if (playlist != null) {
                        AudioItem itemForInfo = playlist.getItem(listIndex);
                        if (itemForInfo != null) {
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // start the fetch.
                            trackInfoItem = itemForInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // play and download
                    processed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        // Only remote, non-live items are downloaded; with the cache service
                        // unbound the request goes out as a DOWNLOAD intent that also starts the
                        // service. Group 11 sets autoplay and group 12 below does not; that flag
                        // is their only difference.
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // download for later
                    processed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    processed = true;
                    // Needs the bound cache service; cancelling has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14: // stream
                    // Streaming and playing both go through playTrackAt; the cache status only
                    // decides which label the menu showed.
                    processed = true;
                    playTrackAt(listIndex);
                    break;
                case 15: // play
                    processed = true;
                    playTrackAt(listIndex);
                    break;
                case 16: // pause
                    processed = true;
                    // Acts only when the service holds this playlist and the row is its current
                    // track, so pausing or stopping another row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(listIndex)) {
                            audioService.setPlayerType(2);
                            audioService.setStartedByUser(true);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop
                    processed = true;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(listIndex)) {
                            audioService.setPlayerType(2);
                            audioService.setStartedByUser(true);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18: // rewind
                    processed = true;
                    // For the service's current track it seeks to 0 and also clears the saved
                    // progress; for any other row it only clears the saved progress, which needs
                    // the cache service. The rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean selected = onPlaylist && playlist.isCurrentIndex(listIndex);
                        boolean playerUpdated = false;
                        if (selected) {
                            audioService.setPlayerType(2);
                            audioService.setStartedByUser(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                            }
                            playerUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                            playerUpdated = true;
                        }
                        if (playerUpdated) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete downloaded file
                    processed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // With the cache bound the uri is passed to verify; otherwise a
                                // DELETE intent carrying the uri starts the cache service.
                                audioCacheService.verify(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            break;
        }

        return processed;
    }

    /**
     * Builds the screen, then picks a playlist source. If the manager is idle, an expandable
     * playlist is requested from the saved file, with the answer arriving later as a broadcast,
     * and any other playlist is built at once from the resource arrays. If the manager is still
     * busy, this only notes whether refresh is needed and shows the spinner while expanding. Saved
     * state is read back first, because the file age limit depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        boolean restoring = false;

        if (theme == -1) {
            theme = MenuHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, actionBarHelper.getActionBarTitle(this, "list"));
            MenuHelper.applyTheme(this, actionBar, theme);
        }

        ListView lv = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.podcast17684_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB with alpha 0x7F, roughly half opaque, so the background image shows through the
            // grey layer.
            frostingView.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A recreated activity counts as restoring when a fetch was in progress or the info
            // dialog was open.
            restoring = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts back the last status or error text shown before recreation.
                setTrackTitle(statusText);
            }

            // A spinner request saved before the menu existed; onCreateOptionsMenu acts on it.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restoringPlaylist = false;

        // Skipped while the manager is loading or expanding, since its broadcast will deliver the
        // playlist anyway.
        if (!Podcast17684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17684_track_types, R.array.Podcast17684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 24 hours old. A restore passes 0 instead.
                loadPlaylistFile(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built directly from the parallel resource arrays of files, titles, descriptions
                // and types; repeat starts OFF and shuffle follows getShuffleMode, which falls
                // back to the service or SEQUENTIAL here because playlist is still null.
                playlist = new PlaylistExpander(this).setName("Podcast17684/podcast_playlist_400026_341420_17684")
                    .setTrackResources(this, R.array.Podcast17684_track_files, R.array.Podcast17684_track_titles, R.array.Podcast17684_track_descriptions, R.array.Podcast17684_track_types)
                    .setExpandMode(ExpandMode.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeActivity("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684_Episode")
                    .build();
                refreshListAdapter(lv);
            }
        } else {
            // Only a fresh start recomputes these; a recreated activity already read them from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17684_track_types, R.array.Podcast17684_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast17684_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.setupLayout(this, rootLayout);
        ActivityHelper.init(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // A null display leaves lastDisplayRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry uses the action code as group id and the raw list
     * position as item id; onContextItemSelected adds listOffset again. Without the cache service
     * only share can appear. Items that are remote, not local and not cached get download, cancel,
     * stream, pause, stop and rewind entries chosen by cache status; all others get play, pause,
     * stop, rewind and delete chosen by playback state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position;
        index += listOffset;

        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // True when the service holds this playlist; only then can a row be the track the
                // service is on.
                final boolean isServiceOnPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());

                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.getUri())) {
                    if (downloadsEnabled) {
                        String fromUri = audioItem.getUri();
                        boolean enabled = true;

                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(fromUri);
                            // Download entries are hidden once the file is queued, downloading,
                            // downloaded or playing.
                            enabled = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }

                        if (enabled) {
                            // Download-and-play is also hidden while the item is streaming.
                            if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = audioItem.getUri();
                    // Cancel appears only while a download runs.
                    boolean enabled = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
                    if (enabled) {
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = audioItem.getUri();
                    enabled = true;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(fromUri);
                        // Stream is hidden while the item already streams, downloads, is
                        // downloaded or plays.
                        enabled = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                    }

                    if (enabled) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // For the service's current track, pause needs it playing; stop and rewind
                    // need it playing or paused, with rewind only past position 0. For any other
                    // row, rewind appears when the cache holds progress above 0.
                    boolean isInteractive = isServiceOnPlaylist && playlist.isCurrentIndex(index);
                    if (isInteractive && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isInteractive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    final boolean isInteractive = isServiceOnPlaylist && playlist.isCurrentIndex(index);
                    PlaybackState state = playlist.getPlaybackState();
                    // Play is offered unless this row is the service's current track and the
                    // playlist state is Playing.
                    if (!isInteractive || state != PlaybackState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (isInteractive) {
                        // Preparing also counts for pause, so a track that is still loading can be
                        // paused.
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for items the cache holds.
                    if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service, only on the flag and a valid index.
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory; 2 is the track info dialog, whose inflated view is kept
     * for onPrepareDialog to fill; 3 is an indeterminate spinner shown while info loads, with its
     * own cancel listener. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
                break;
            case 3:
                ProgressDialog spinnerDialog = new ProgressDialog(this);
                dialog = spinnerDialog;
                spinnerDialog.setMessage(getString(R.string.getting_track_info));
                spinnerDialog.setIndeterminate(true);
                spinnerDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then removes share unless the action provider is enabled and
     * removes refresh unless needRefreshAction; a spinner requested before the menu existed is
     * shown now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The provider gets the share intent as it is at this moment; it changes only
                    // when the menu is created again.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuHelper.addCommonItems(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels an unfinished info task and drops the service reference and the background image
     * drawables; the helper and the superclass run first.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row; the playlist travels through the manager's
     * static slot, while the intent carries only the index. A negative index after the offset is
     * ignored, and the superclass always runs.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            Intent playerIntent = new Intent(this, Podcast17684_Episode.class);
            playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            playerIntent.putExtra("TRACK_INDEX", index);

            Podcast17684_PlaylistManager.setCurrentPlaylist(playlist);
            // The helper decides when the runnable starts the screen.
            LifecycleHelper.runAction(this, new OpenPlaylistRunnable(this, playerIntent));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's own items; anything not handled goes to MenuHelper and then the
     * superclass. Repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            processed = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first so refreshListAdapter can restore it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            processed = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            processed = true;
            break;
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                // Needs the service to hold this playlist and a track to be selected; the same
                // test sets the item's visibility in onPrepareOptionsMenu.
                if (isPlaylist && index != -1) {
                    Intent playerIntent = new Intent(this, Podcast17684_Episode.class);
                    playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playerIntent.putExtra("TRACK_INDEX", index);

                    Podcast17684_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(playerIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
        default:
            break;
        }

        return processed || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the name, modes and episode activity goes into the manager's static slot first,
     * then the EXPAND intent passes the array ids, the file name and a request to save afterwards.
     * The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the
     * spinner started here.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17684_PlaylistManager.class);
        final Playlist newPlaylist = new PlaylistExpander(this).setName("Podcast17684/podcast_playlist_400026_341420_17684")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684_Episode")
                .build();

        if (newPlaylist != null) {
            Podcast17684_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17684_track_files);
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17684_track_titles);
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17684_track_descriptions);
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17684_track_types);
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILENAME", "Podcast17684_playlist.json");
            expandIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL, so a rebuilt playlist
     * keeps the shuffle setting already in use.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.getShuffleMode();
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its pixel top, plus the playback state name and current
     * track index when there is a playlist. An empty list stores 0 and 0. refreshListAdapter reads
     * the two list values back through setSelectionFromTop.
     */
    private void saveListPosition() {
        int viewIndex = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        // The first child's top is the pixel offset setSelectionFromTop needs to restore the exact
        // scroll, not just the row.
        int offset = itemView == null ? 0 : itemView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", viewIndex);
                editor.putInt("listTop", offset);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * actually playing.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the text share intent. With an active service it uses the now-playing text (unless it
     * equals the no_track string) wrapped in listening_to, then a space and the current item's
     * uri; text "X" and uri "u" give the listening_to form of "X" followed by " u". Otherwise it
     * describes the playlist's selected item, and an empty result falls back to the app name.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += currentAudioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingTitle(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, MenuHelper.getAppName(this, theme));
        }

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        return share;
    }

    /**
     * If the refresh item exists the spinner replaces it now; otherwise the request is remembered
     * in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears any pending request too, so a later menu build does not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Written to preferences each time the screen leaves the foreground, so refreshListAdapter
        // can restore the scroll later.
        saveListPosition();

        retainingConfiguration = false;
    }

    /**
     * Track info text that onPrepareDialog reads for dialog 2 and that is saved with the instance
     * state; a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding heading, rule and text
     * of any empty one. For dialog 3 it starts the fetch for trackInfoItem: a live stream uses the
     * HTML task unless isNewBadHtml rejects its uri, in which case empty metadata is shown at
     * once; an asset is read through a file descriptor; any other item goes to the stream task.
     * With no item, a no-track notice is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem itemForInfo = trackInfoItem;
            if (itemForInfo != null) {
                if (itemForInfo.getTrackType().isLiveStream()) {
                    if (isNewBadHtml(itemForInfo.getUri())) {
                        trackInfoItem = itemForInfo;
                        MetadataCallback callback = new MetadataCallback(this, itemForInfo);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        pendingTrackInfoTask = task;
                        task.execute(itemForInfo.getUri());
                    } else {
                        showTrackInfo(itemForInfo, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = itemForInfo;
                    LoadCallback callback = new LoadCallback(this, itemForInfo);
                    if (itemForInfo.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTrackInfoTask = task;
                        try {
                            String fileName = itemForInfo.getUri();
                            String folder = playlist.getFolder();
                            String path = fileName;
                            // Assets sit under the playlist folder when it has one: folder "audio"
                            // and file "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, itemForInfo));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        pendingTrackInfoTask = task;
                        task.execute(itemForInfo.getUri());
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and a track is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlaylist && index != -1);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, rereads the manager's stored status: an expanded list is expanded
     * again, and a saved one is reloaded if its file is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Podcast17684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

   @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Held in savedListState until onResume applies it to the list view.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, the info fetch and dialog state, the info text, refresh flags,
     * expandability and status text; onCreate and onRestoreInstanceState read them back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (trackInfoItem != null) {
            // Written only while a fetch is pending, so its presence marks an unfinished fetch for
            // onCreate.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewSave = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewSave != null) {
                    // The info dialog's scroll is saved only while that dialog is shown.
                    trackInfoScrollY = scrollViewSave.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers, each step guarded so a
     * repeated call without onStop does not bind or register twice; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        MenuHelper.updateActionBar(getSupportActionBar(), theme);

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        // The flag is raised before the bind so a repeat call cannot issue a second bind while
        // this one is pending.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            final Intent serviceIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(serviceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Podcast17684_AudioCacheServiceReceiver(this);
            if (audioCacheServiceReceiver != null) {
                registerAppReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17684_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast17684_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast17684_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
     * metadata task, unbinds both services, unregisters all receivers, drops cached views and
     * resets the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast17684_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses its cache reference before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Reset so the next start does not show a stale refresh spinner.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    /**
     * Metadata task, cancelled and cleared in onStop.
     */
    MetadataTask metadataTask;
}
