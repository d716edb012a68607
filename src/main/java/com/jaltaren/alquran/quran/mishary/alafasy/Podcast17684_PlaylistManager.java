package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so LOAD, EXPAND and SAVE requests run one at a time, in arrival order, on a
 * worker thread. CANCEL is acted on at once in onStartCommand on the main thread. Every status
 * change is also written to SharedPreferences, so other components can poll it through readStatus.
 */
public class Podcast17684_PlaylistManager
		extends IntentService
{
	// ------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------
	
	// Actions for Intents
	private static final String ACTION_LOAD = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.action.CANCEL";
	
	// Extras for Intents
	private static final String EXTRA_FILENAME = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaltaren.alquran.quran.mishary.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Preferences
	private static final String PREFS_NAME = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.jaltaren.alquran.quran.mishary.alafasy.Podcast17684.PlaylistManager.broadcast.ERROR";
	
	// ------------------------------------------------------------------
	// INSTANCE MEMBERS
	// ------------------------------------------------------------------
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared in this class, so it also affects every later
	 * request handled by the same service instance.
	 */
	private volatile boolean cancelRequested;
	
	// Member variables for saving and loading playlists
	private volatile PlaylistFileStore fileStore;
	
	// Member variables for expanding existing playlists
	private volatile PlaylistExpander expander;
	
	// ------------------------------------------------------------------
	// STATIC MEMBERS
	// ------------------------------------------------------------------
	
	// Currently loaded playlist
	private static Playlist currentPlaylist;
	
	// ------------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------------
	
	// Default constructor
	public Podcast17684_PlaylistManager()
	{
		super("Podcast17684_PlaylistManager");
	}
	
	// ------------------------------------------------------------------
	// PRIVATE PLAYLIST LOAD & SAVE METHODS
	// ------------------------------------------------------------------
	
	// Load playlist from specified file
	private Playlist loadPlaylist(String filename,
								  long maxAgeMilliSecs)
	{
		// Create and store a reference to the shared PlaylistFileStore
		//  instance and try to load a playlist form the specified file
		Playlist p = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null)
		{
			try
			{
				// Get current time, load the file and check that the
				//  load was neither cancelled nor failed
				long now = System.currentTimeMillis();
				// A CANCEL from onStartCommand can mark this store cancelled while it loads. A
				// cancelled or failed load leaves p null and keeps the caller's LOADING status.
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasError())
				{
					// Check if playlist is too old to use
					long playlistAge = now - fileStore.timestamp;
					// A maxAgeMilliSecs of 0 or less accepts any age. A negative age, meaning a
					// file timestamp in the future, counts as stale. For example, with a limit of
					// 86,400,000 ms and a file written 25 hours ago, the age is 90,000,000 ms, so
					// the status becomes STALE and null is returned.
					if (maxAgeMilliSecs > 0 &&
							(playlistAge < 0 ||
							 playlistAge > maxAgeMilliSecs))
					{
						// Max age exceeded; fail and set status to
						//  STALE
						setStatus(PlaylistStatus.STALE);						
					}
					else
					{
						// Everything seems to be in order: do it!
						p = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Missing file: set status to NOT_FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Loading failed for some other reason
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Return the loaded playlist; if load failed for any reason,
		//  this could be null.
		return p;
	}
	
	// Statics for UI feedback
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		// Default return value is UNKNOWN, used when no status has
		//  been stored yet
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the status stored in the shared preferences
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// When no status is stored, UNKNOWN is returned. A stored string that names no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status =
				PlaylistStatus.valueOf(
					prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		// Return the resulting status
		return status;
	}
	/**
	 * These helpers read the persisted status, so they reflect the last status written by any
	 * instance of the service, even after it has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Save playlist to specified file
	private void savePlaylist(Playlist p, String filename)
	{
		// Validate parameters: p must not be null; filename must not be
		//  null or blank
		if (p == null || filename == null || "".equals(filename))
		{
			// A null or empty filename, or a null playlist, ends here. A null filename is left out
			// of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set status to saving for the duration
		setStatus(PlaylistStatus.SAVING);
		
		// Create and store a reference to the shared PlaylistFileStore
		//  instance and try to save the playlist
		fileStore = new PlaylistFileStore(p);
		if (fileStore == null)
		{
			return;
		}
		try
		{
			fileStore.save(this, filename);
			
			// We were successful!
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent =
				new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			// An error occurred writing the file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// ------------------------------------------------------------------
	// METHOD set AND read STATUS
	// ------------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus)
	{
		// Update this instance's status, as well as storing the new
		//  status in a SharedPreferences object so that it is
		//  accessible to all components of the app
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(
						PREF_STATUS,
						newStatus.name());
				// commit writes synchronously, so a receiver of the broadcast that follows already
				// sees this value through readStatus.
				ed.commit();
			}
		}
	}


	
	// Broadcast an error occurred together with the current
	//  PlaylistManager status
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which lets receivers tell which step
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	// ------------------------------------------------------------------
	// OVERRIDES OF METHODS OF Service
	// ------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A store that is saving is not marked cancelled here, so a save in progress runs on. Loads
	 * and expansions are stopped.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel loading of any playlist that is in progress, and any
		//  ongoing expansion
		if (status != PlaylistStatus.SAVING
				&& fileStore != null
				&& (fileStore.isRunning()
						|| fileStore.isPending()))
		{
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. A null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Parse incoming Intent from its origin
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is a day. LOADING is set
				// before validation so that a blank filename overwrites it with ERROR_LOADING.
				final long maxAgeMilliSecs =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				// Ensure parameter filename is not blank
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist to memory
				Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Check if cancel was requested
				if (cancelRequested
						|| (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					// Checked before any broadcast, so a cancelled load never replaces
					// currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Did we load a playlist from persistent storage?
				// If yes, broadcast the fact
				if (p != null)
				{
					// On success, broadcast the fact that we loaded
					//  a playlist with the name in the argument
					if (p != null)
					{
						Intent broadcastIntent =
							new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// On failed load attempt, broadcast the fact.
					Intent broadcastIntent =
						new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when
					// the store reported an error without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set status to indicate we're expanding now
				setStatus(PlaylistStatus.EXPANDING);
				
				// Check that we have a playlist that we can expand
				Playlist parent = currentPlaylist;
				if (parent != null)
				{
					// Read the resource ids of the track data and
					//  whether the expanded playlist is to be saved
					//  afterwards
					String id = parent.getId();
					// A missing extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// False when the flag is absent or the filename is empty. A null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean autoSave =
							(!"".equals(filename)
									&& intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false));
					Playlist expandedPlaylist = null;

					// Check if cancellation was requested after the
					//  intent was placed on the queue
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.getId());
						return;
					}

					// Expand the currently loaded playlist
					else if (parent != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander =
								new PlaylistExpander(
									parent.getId(), parent.getTitle());
							if (expander != null)
							{
								// Pass the properties of the existing
								//  playlist to PlaylistExpander, together
								//  with the track data from the resources
								String[] _files =
									res.getStringArray(filesResId);
								String[] _titles =
									res.getStringArray(titlesResId);
								String[] _descriptions =
									res.getStringArray(descriptionsResId);
								String[] _trackTypes =
									res.getStringArray(trackTypesResId);
								// Starts from the parent's description, options, existing tracks
								// and position, then appends the tracks read from the four arrays.
								expandedPlaylist =
									expander
										.setDescription(parent.getDescription())
										.setOptions(parent.getOptions())
										.setTracks(parent.getTracks())
										.setPosition(parent.getPosition())
										.addTracks(
											_files,
											_titles,
											_descriptions,
											_trackTypes)
										.build();
							}
						}
					}
					
					// Check if cancellation was requested
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}


					if (expandedPlaylist != null)
					{
						// Broadcast playlist expanded and
						//  replace the current playlist with it
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent =
								new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, for the same reason as in LOAD.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// Check if the autosave flag was specified
						if (autoSave)
						{
							// Runs after the EXPANDED broadcast. Status then moves to SAVING and
							// ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// On failed expand attempt, broadcast the fact
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// On failed expand attempt, broadcast the fact
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set status to indicate we're saving now
				setStatus(PlaylistStatus.SAVING);
				
				// Save the currently loaded playlist to specified file
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here; the Cancel request is processed
				//  in the overridden onStartCommand below.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. This is why
	 * CANCEL takes effect immediately instead of waiting behind queued work. The CANCEL intent is
	 * still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId)
	{
		// Handle Cancel requests
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Indicate that a Cancel request was made
				cancelRequested = true;
				
				// Abort the currently executing file store task
				// This will stop any loading or saving attempt
				//  that may be in progress
				if (fileStore != null)
				{
					// Written from the main thread while the worker may be inside load. fileStore
					// is volatile, so this sees the store most recently created by the worker.
					fileStore.state = TaskState.CANCELLED;
				}
				
				// Cancel any ongoing expansion attempts
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		
		// Pass through to superclass implementation
		return super.onStartCommand(intent, flags, startId);
	}


}
