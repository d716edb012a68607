/*
 * Shows one playlist episode and lets the user play, pause, seek, stream, download or delete its
 * audio. The activity binds to AudioService and AudioCacheService and registers three broadcast
 * receivers in onStart, and undoes all of this in onStop. The receivers and the service
 * connections call back into the package-private methods here to refresh the seek bar, status
 * text, play/pause buttons and menu items. currentTrackIndex names the episode on screen. Playback
 * commands go to AudioService as intents carrying that index, player type 2 and the seek bar
 * position as a start offset. A per-URI playback position is written to and read from the cache
 * service, so the seek bar can show a position for a track the service is not playing.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17684_Episode extends SherlockActivity {
	/**
	 * Together with serviceBinding this gates binding: onStart binds only when both are false, and
	 * onStop unbinds when either is true, so a bind still in flight is neither repeated nor
	 * leaked.
	 */
	boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * Same two-flag gate as serviceBound and serviceBinding, applied to the cache service
	 * connection.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;

	/**
	 * Position of this activity in the activity class array, found once in onCreate. It stays -1
	 * when no entry matches, and the title then falls back to the app name.
	 */
	int activityIndex = -1;
	/**
	 * Playlist index of the episode on screen, or -1 before any is shown. It is saved under
	 * "Track" across recreation. Most checks compare it with the service's track index to decide
	 * whether the service is playing this very episode.
	 */
	int currentTrackIndex = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean showShareAction = false;

	AudioService audioService;
	AudioCacheService audioCache;
	/**
	 * Replaced in each onStart by the preference default. The play button and context item 15 use
	 * it, while context item 14 always forces STREAM.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	boolean playlistChanged;
	/**
	 * Filled from the playlist manager in onStart and onNewIntent. Every method that reads it
	 * checks it for null first.
	 */
	Playlist playlist;

	final Handler handler = new Handler();


	// ui
	private TextView statusText;

	/**
	 * Cached view reference, set to null in onStop so that the next lookup goes to the current
	 * layout.
	 */
	SeekBar seekBar;

	TextView currentTimeText;

	private TextView totalTimeText;

	/**
	 * Found lazily by the download receiver on its first progress, cancel or error broadcast.
	 */
	ProgressBar downloadProgress;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageView backgroundImage;
	// context menu & action bar menu
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the container's click target
	 * without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	// service connection
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	// broadcast receiver
	private Podcast17684_Episode_AudioServiceReceiver audioServiceReceiver;
	private Podcast17684_Episode_FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast17684_Episode_AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * progressUpdater reruns updateSeekBar, which posts it again one second later while the
	 * service is playing. This gives a one-second refresh loop that ends once playing stops.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Static flag that gates the download context items and, in onPrepareOptionsMenu, all three
	 * download-related menu items.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Looks the view up only when the cached reference is null. Callers then read the seekBar
	 * field directly, which this call has just filled.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		this.finish();
	}

	/**
	 * Falls back to the given status when no cache is bound or the cache reports NONE. For
	 * example, NONE with fallback PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
	 */
	final CacheStatus resolveStatus(final String uri, final CacheStatus unknown) {
		CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) status = unknown;
		return status;
	}

	/**
	 * Renders the item at index and makes it current. It returns without touching
	 * currentTrackIndex when there is no playlist or no item at that index. After filling the text
	 * views it syncs the status, progress, menus and buttons with the cache and the service.
	 */
	void showTrack(final int index) {
		if (playlist == null) return;

		final AudioItem item = playlist.getItem(index);
		if (item == null) return;
		currentTrackIndex = index;

		final String audioTitle = item.getTitle();
		final String description = item.getDescription();
		String dateText = "";

		// A parseable date is shown relative to now at minute resolution. An unparseable one is
		// shown as the raw string, and an empty one hides the date view.
		if (item.getDate() != null && item.getDate().length() > 0) {
			final Date date = DateParser.parse(item.getDate());
			final Date currentDate = new Date();
			if (date != null)
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
						currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = item.getDate();
		}
		final TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(audioTitle);
		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null) {
			// Shown as one-based: index 0 in a 12-item playlist gives the format arguments 1 and
			// 12.
			String trackDescription = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackDescription);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) trackText.setVisibility(View.GONE);
		}

		final TextView dateTextView = (TextView) findViewById(R.id.date_text);

		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) dateTextView.setVisibility(View.GONE);
		}
		
		final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			if (description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}
		final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		final View artistLineView = findViewById(R.id.artist_line);
		final TextView artistView = (TextView) findViewById(R.id.artist_text);
		final String artist = "";
		if (artist != null && artist.length() > 0) {
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistView != null) artistView.setVisibility(View.GONE);
		}
		// Cache status and cached progress are applied first. The service-state branch below may
		// then overwrite the status text and seek bar.
		updateStatusFor(item.getUri());
		
		updateProgressFromCache(item.getUri());
		// A non-positive duration leaves the total time and seek bar max untouched. Otherwise the
		// seek bar max is the duration times 1000, so 95 gives 95000.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.getDuration()));
			if (getSeekBar() != null) seekBar.setMax(item.getDuration() * 1000);
		}
		updateGotoTrackItem();
		updateMenuItems();
		// Mirrors the receiver's STATE_CHANGED handling, so the screen is correct right after a
		// bind or track switch rather than only on the next broadcast.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState ps = audioService.getPlaybackState();
			if (ps == PlaybackState.Playing) {
				updateSeekBar();
				showCurrentTime();
				final CacheStatus status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
				updateStatusText(status);
			} else if (ps == PlaybackState.Paused) {
				stopProgressTimer();
				updateStatusText(CacheStatus.PAUSED);
			} else if (ps == PlaybackState.Stopped) {
				resetProgress();
				showCurrentTime();
				final CacheStatus status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
				updateStatusText(status);
			} else if (ps == PlaybackState.Preparing) {
				showCurrentTime();

				// check for buffering
				if (playlist != null) {
					final AudioItem curPlayItem = playlist.getItem(currentTrackIndex);
					if (curPlayItem != null && curPlayItem.isRemote()) {
						final boolean isCached = audioCache != null ? audioCache.isCached(curPlayItem.getUri()) : false;
						if (!isCached) setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Returns an empty string without a playlist or an item at currentTrackIndex.
	 */
	final String getCurrentUri() {
		return playlist != null ? playlist.getItemUri(currentTrackIndex) : "";
	}
	
	/**
	 * Does nothing while no cache is bound, leaving whatever status text is already shown.
	 */
	final void updateStatusFor(final String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			updateStatusText(status);
		}
	}
	
	/**
	 * Applies only positive positions. Both 0 and the -1 returned without a cache leave the seek
	 * bar as it is.
	 */
	final void updateProgressFromCache(final String uri) {
		int position = audioCache != null ? audioCache.getProgress(uri) : -1;
		if (position > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}
	
	/**
	 * Null or empty URIs never match, so with no playlist, where the current URI is empty, nothing
	 * counts as current.
	 */
	final boolean isCurrentFile(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * startService delivers the command each time. Binding is added only when not yet bound; when
	 * already bound the seek bar is refreshed instead, because no connection callback will follow.
	 */
	void startAudioService(final Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so repeated calls for the same id add one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) menu.add(0, id, 0, stringId);
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Stricter than isServiceOnPlaylist: the service's track index must also equal the displayed
	 * one.
	 */
	private boolean isServicePlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex;
	}
	
	/**
	 * False without a cache and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any other status,
	 * such as CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(final String uri) {
		if (audioCache == null) return false;
		CacheStatus status = audioCache.getStatus(uri);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	private boolean isQueuedOrDownloading(final String uri) {
		CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Changes visibility only where it differs and calls invalidateOptionsMenu at most once per
	 * call. This matters because each download progress broadcast calls this method. Without a
	 * cache or a playlist, all three items are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if (audioCache == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
			if (invalidate) invalidateOptionsMenu();
			return;
		}
		final String uri = getCurrentUri();
		AudioItem currentItem = playlist.getItem(currentTrackIndex);
		// On demand means remote and not yet cached. Only such items get download and cancel
		// actions; delete goes with a cached file.
		boolean isOnDemand = currentItem != null && currentItem.isRemote() && !audioCache.isCached(uri);
		
		if (downloadItem != null) {
			boolean isDownloadItemVisible = downloadItem.isVisible();
			boolean showDownloadItem = isOnDemand && canDownload(uri);
			if (isDownloadItemVisible != showDownloadItem) {
				downloadItem.setVisible(showDownloadItem);
				invalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean isCancelItemVisible = cancelDownloadItem.isVisible();
			// Here the cancel item follows the DOWNLOADING status only.
			boolean showCancelItem = isOnDemand && (audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING);
			if (isCancelItemVisible != showCancelItem) {
				cancelDownloadItem.setVisible(showCancelItem);
				invalidate = true;
			}
		}
		if (deleteItem != null) {
			boolean isDeleteItemVisible = deleteItem.isVisible();
			boolean showDeleteItem = audioCache.isCached(getCurrentUri());
			if (isDeleteItemVisible != showDeleteItem) {
				deleteItem.setVisible(showDeleteItem);
				invalidate = true;
			}
		}
		if (invalidate) invalidateOptionsMenu();
	}
	
	/**
	 * Visible when the service is on this playlist and the playlist's current index differs from
	 * the shown one. For example, the service is on track 3 while track 5 is shown.
	 */
	final void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean isGotoItemVisible = gotoCurrentTrackItem.isVisible();
			final boolean showGotoItem = this.audioService != null && currentTrackIndex != -1 && isServiceOnPlaylist() && (playlist != null ? playlist.getCurrentIndex() != currentTrackIndex : false);
			if (isGotoItemVisible != showGotoItem) {
				gotoCurrentTrackItem.setVisible(showGotoItem);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * STOPPED and READY display as an empty status line; every other status shows its own text.
	 */
	final void updateStatusText(final CacheStatus status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getText(this));
			} else {
				statusText.setText("");
			}
		}
	}

	final void setStatusText(final String message) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}

	private void setTotalTime(final String totalTime) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(totalTime);
	}

	final void setCurrentTime(final String currentTime) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(currentTime);
	}

	/**
	 * Unlike updateSeekBar, this leaves the cached progress untouched and only clears the display.
	 */
	final void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Takes one of two sources. If the service is not prepared or is on another track, the seek
	 * bar shows the cached position for the displayed item, or 0 when there is none. Otherwise
	 * max, position and total time come from the service.
	 */
	final void updateSeekBar() {
		// Looked up again on every call rather than through getSeekBar, so the field always holds
		// the current layout's view.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		
		boolean isOnPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		final boolean isValid = isOnPlaylist && audioService.getTrackIndex() == currentTrackIndex;
		
		if (!audioService.isPrepared() || !isValid) {
			final AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
			if (audioCache != null && item != null) {
				final int position = audioCache.getProgress(item.getUri());
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		} else {
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();

			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
	
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}
	
			// Schedules the next refresh only while playing, which keeps the once-per-second loop
			// running.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		// A new listener is attached on every refresh; the current state is passed in through the
		// episode reference.
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

		// Shows the pause button only when the service is playing this exact track, not merely
		// some track.
		boolean play = (audioService.isPlaying() && isValid);
		updatePlayPauseButtons(play);
	}

	final void stopProgressTimer() {
		if (progressTimer != null) progressTimer.stop();
	}

	/**
	 * Starts the timer only once currentTimeText has been found by an earlier setCurrentTime call.
	 */
	final void showCurrentTime() {
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. The surrounding container routes its clicks to
	 * pause while playing and to play otherwise.
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache status becomes PAUSED
	 * before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex;
		if (isPlaying) {
			if (audioCache != null) audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			final Intent pauseIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar. playTrack sends this value as SEEK_TO.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) return seekBar.getProgress();
		return 0;
	}

	private class ProgressUpdater implements Runnable {
		final Podcast17684_Episode episode;
		ProgressUpdater(final Podcast17684_Episode episode) {
			this.episode = episode;
		}
		public void run() {
			if (episode != null) {
				episode.updateSeekBar();
			}
		}
	}

	/**
	 * Sets up the views and context menus, resolves the title, then picks the track from saved
	 * state or the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast17684);

		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// parseColor throws IllegalArgumentException for a malformed string; the default
				// color is kept then.
				statusText.setTextColor(Color.parseColor("#ff0561"));
			} catch (IllegalArgumentException iae) {
				// ignore
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering both buttons and the container lets a long press on any of them open the
			// episode context menu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Each class name in the array gets the package prefix and is compared with the fixed
		// class name. The labeled break leaves both loops at the first match; with no match the
		// index stays -1.
		if (activityIndex == -1) {
			// find this activity's position in the activity class list
			final int[] classArrays = {R.array.activity_000_classes};
			int foundIndex = -1;
			search:
			for (final int arrayId : classArrays) {
				final String[] classNames = getResources().getStringArray(arrayId);
				final String prefix = getPackageName() + ".";
				for (int index = 0; index < classNames.length; index++) {
					if ("com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684".equals(prefix + classNames[index])) {
						foundIndex = index;
						break search;
					}
				}
			}
			activityIndex = foundIndex;
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
			if (activityIndex >= 0) {
				MenuHelper.setTitle(actionBar, MenuHelper.getActivityTitle(this, activityIndex));
			} else {
				MenuHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.podcast17684_background_image);

		final View background = findViewById(R.id.background_frosting);
		// setBackgroundColor takes ARGB, so the 0x7f alpha byte makes this grey layer translucent.
		if (background != null) background.setBackgroundColor(0x7f333333);

		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState under the same key.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				// A missing extra gives -1, for which showTrack finds no item and returns.
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17684_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		LifecycleHelper.onCreate(this);

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Adds nothing beyond the header until both cache and playlist exist. The item ids 11 to 19
	 * must match the cases in onContextItemSelected. Download, cancel and stream items appear only
	 * for "on demand" items, meaning remote and not cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null) {
				final AudioItem item = playlist.getItem(currentTrackIndex);
				final boolean isOnDemand = item != null ? item.isRemote() && !audioCache.isCached(getCurrentUri()) : false;
				if (isOnDemand) {
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					
					String uri = getCurrentUri();
					final CacheStatus streamStatus = audioCache != null ? audioCache.getStatus(uri) : null;
					// Streaming is offered unless the URI is already streaming, downloading,
					// downloaded, playing or paused.
					final boolean canStream = audioCache != null ? 
						(streamStatus != CacheStatus.STREAMING && 
						streamStatus != CacheStatus.DOWNLOADING && 
						streamStatus != CacheStatus.DOWNLOADED &&
						streamStatus != CacheStatus.PLAYING &&
						streamStatus != CacheStatus.PAUSED) : false;
					if (canStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					if (isServicePlayingCurrent() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else {
					if (audioService != null) {
						if (!isServicePlayingCurrent() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isServicePlayingCurrent() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					} else { // no audio service yet
						if (!isServicePlayingCurrent() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only once the seek bar is past 0, and delete only when the file
				// is cached.
				if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				if (audioCache.isCached(getCurrentUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cache actions go through the bound service when present. Otherwise an equivalent intent is
	 * sent to AudioCacheService with the URI, and for downloads the AUTOPLAY flag (true for 11,
	 * false for 12).
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 11:
			// download and play
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				final Intent downloadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			break;
		case 12:
			// download
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				final Intent downloadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case 13:
			// cancel download
			if (audioCache != null) audioCache.cancelDownload(getCurrentUri());
			break;
		case 14:
			// stream
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			// play current
			playTrack(playMode);
			break;
		case 16:
			// pause
			if (isServicePlayingCurrent()) pausePlayback();
			break;
		case 17:
			// stop
			if (isServiceOnPlaylist()) {
				final Intent stopIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case 18:
			// rewind
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCache.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isServicePlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			// delete
			if (audioCache != null) {
				// With a bound cache, deletion is handed to verify; otherwise a DELETE intent
				// carries the URI.
				audioCache.verify(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Dialog id 0 comes from DialogFactory; other ids go to the platform default.
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Keeps references to the four visibility-controlled items, which updateMenuItems and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// The share text is the title followed, in parentheses, by subtitle, artist and
				// parsed date, whichever exist, joined by ", ", then the URI. For title T, artist
				// A and date D it becomes "T (A, D) uri".
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String title = "";
					final String activityTitle = getTitle().toString();
					if (playlist != null) {
						final AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null) {
							final String audioTitle = item.getTitle();
							final String audioSubtitle = item.getSubtitle();
							final String audioArtist = item.getArtist();
							final String dateText = item.getDate();
							boolean hasSubtitle = audioSubtitle != null && audioSubtitle.length() > 0;
							boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
							boolean hasDate = dateText != null && dateText.length() > 0;
							String titleAndDate = audioTitle;
							if (hasSubtitle || hasArtist || hasDate) {
								titleAndDate = audioTitle + " (";
								if (hasSubtitle) {
									titleAndDate += audioSubtitle;
									if (hasArtist) {
										titleAndDate += ", " + audioArtist;
									}
									if (hasDate) {
										final Date date = DateParser.parse(dateText);
										if (date != null) titleAndDate += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasArtist) {
									titleAndDate += audioArtist;
									if (hasDate) {
										final Date date = DateParser.parse(dateText);
										if (date != null) titleAndDate += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasDate) {
									final Date date = DateParser.parse(dateText);
									if (date != null) titleAndDate += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								titleAndDate += ")";
							}
							// With a playlist but no item at the index, title stays empty; the
							// activity title is used only when there is no playlist.
							title = titleAndDate + " " + item.getUri();
						}
					} else {
						title = activityTitle;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Dropping both drawables releases the background bitmap's references when the activity
		// goes away.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Keeps the old playlist when the manager returns none. An index of -1 leaves the display
	 * unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) return;

		setIntent(intent);
		
		final Playlist newPlaylist = Podcast17684_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) playlist = newPlaylist;

		final int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1) showTrack(index);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.download:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				final Intent downloadIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) audioCache.cancelDownload(getCurrentUri());
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index, or shows a toast when it is -1 or there
				// is no playlist.
				final int current = playlist.getCurrentIndex();
				if (current != -1)
					showTrack(current);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCache.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isServicePlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.verify(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		case R.id.stop:
			if (isServiceOnPlaylist()) {
				final Intent stopIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		default:
			if (!MenuHelper.handleOptionsItem(this, item)) result = super.onOptionsItemSelected(item); 
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs before each menu display and sets visibility directly. Unlike updateMenuItems, it also
	 * hides the download items when downloadsEnabled is false, and it shows cancel for QUEUED as
	 * well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentPlaylistIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isOnPlaylist && currentPlaylistIndex != -1 && currentPlaylistIndex != currentTrackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCache != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isOnDemand = currentItem != null && currentItem.isRemote() && !audioCache.isCached(uri);
			if (downloadItem != null) downloadItem.setVisible(isOnDemand && canDownload(uri));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isOnDemand && isQueuedOrDownloading(uri));
			if (deleteItem != null) deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Order matters: the playlist and display come first, then the play mode, bindings and
	 * receivers. The final updateSeekBar returns early until the service connection has set
	 * audioService.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		if (playlist == null) {
			playlist = Podcast17684_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent startingIntent = getIntent();
				if (startingIntent != null) {
					int trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value the PLAY intents use and the value the state receiver
			// requires before it accepts a broadcast.
			startIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent startIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// onStop sets each receiver to null, so every start registers a fresh one, paired with the
		// unregister in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast17684_Episode_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast17684_Episode_FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.ERROR");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new Podcast17684_Episode_AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Persists the cache state to a file, through the bound service or a SAVE_CACHE intent. Then
	 * it unbinds, unregisters, and clears references so other methods see no service.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			audioCache.saveCache("Podcast17684_cache.dat");
		} else {
			final Intent saveIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.FILENAME", "Podcast17684_cache.dat");
			startService(saveIntent);
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views are set to null so they are looked up again after the next start.
		statusText = null;
		seekBar = null;

		LifecycleHelper.onStop(this);
	}

	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
		}

	}

	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}


	/**
	 * Seeks as the user drags. Each user progress change posts its own seek 250 ms later, and
	 * releasing the thumb seeks again at the final position. When no service is bound but a cache
	 * is, the position is stored as cached progress of the playlist's current item instead.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast17684_Episode episode;
		final Handler handler;

		SeekBarListener(final Podcast17684_Episode episode) {
			this.episode = episode;
			handler = new Handler();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, final int progress,
				final boolean fromUser) {

			final String timeStamp = TimeFormatter.formatTime(progress);

			if (fromUser) {
				if (episode != null) handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// audioService and playlist are read when the runnable runs, 250 ms after
						// the change, not when it was posted.
						if ((audioService != null && playlist != null)) {
							if (playlist.isSameAs(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex) {
								audioService.seekTo(progress);
								if (!audioService.isPlaying()) episode.updatePlayPauseButtons(false);
							}
						} else {
							if (audioCache != null && playlist != null) {
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null) audioCache.setProgress(currentItem.getUri(), progress);
								episode.setCurrentTime(timeStamp);
								episode.updatePlayPauseButtons(false);
							}
						}
					}
				}, 250);
				// Restarts the periodic refresh one second after the user moves the thumb.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the timer so it does not overwrite the time while the finger is down.
			episode.stopProgressTimer();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final int progress = seekBar.getProgress();
			final String timeStamp = TimeFormatter.formatTime(progress);

			if ((audioService != null && playlist != null)) {
				if (playlist.isSameAs(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex) {
					audioService.seekTo(progress);
					if (!audioService.isPlaying()) updatePlayPauseButtons(false);
				}
			} else {
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCache.setProgress(currentItem.getUri(), progress);
					setCurrentTime(timeStamp);
					updatePlayPauseButtons(false);
				}
			}
			seekBar.postDelayed(progressUpdater, 1000);
		}

	}

	/**
	 * Does nothing for a missing playlist or invalid index. The service gets this playlist before
	 * any PLAY intent, so TRACK_INDEX refers to it. Local or bundled items play directly. Remote
	 * non-live items play from cache if cached, stream in STREAM mode, and otherwise start a
	 * download with autoplay. Live streams and items whose status blocks a download get no action
	 * here.
	 */
	final void playTrack(final PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setPlaylistLoaded(true);
		}
		final AudioItem item = playlist.getItem(currentTrackIndex);
		if (item == null) return;

		if (item.isLocal() || item.isBundled()) {
			final Intent playIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", currentTrackIndex);
			playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
			final int position = getSeekPosition();
			playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_TO", position);
			// Stores the start position per URI so that cached progress matches the seek bar.
			if (audioCache != null) audioCache.setProgress(item.getUri(), position);
			updateStatusText(CacheStatus.PLAYING);
			startAudioService(playIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCache.isCached(item.getUri())) {
				// play the cached file
				final Intent playIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
				final int position = getSeekPosition();
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_TO", position);
				audioCache.setProgress(item.getUri(), position);
				// The label reads STREAMING when the service is already streaming this same file,
				// and PLAYING otherwise.
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
					updateStatusText(CacheStatus.STREAMING);
				} else {
					updateStatusText(CacheStatus.PLAYING);
				}
				startAudioService(playIntent);
			} else if (playMode == PlayMode.STREAM) {
				final Intent playIntent = new Intent("com.jaltaren.alquran.quran.mishary.alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.PLAYER_TYPE", 2);
				final int position = getSeekPosition();
				playIntent.putExtra("com.jaltaren.alquran.quran.mishary.alafasy.extra.SEEK_TO", position);
				audioCache.setProgress(item.getUri(), position);
				// The mirror case: PLAYING is shown if the service already plays this file from
				// the cache.
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
					updateStatusText(CacheStatus.PLAYING);
				} else {
					updateStatusText(CacheStatus.STREAMING);
				}
				startAudioService(playIntent);
			} else if (canDownload(item.getUri())) {
				// download first, then play
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The seek position is recorded before the download starts. A false return
						// from download shows an error toast.
						audioCache.setProgress(item.getUri(), getSeekPosition());
						if (!audioCache.download(uri, false, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
