/*
 * Shows the preference screen defined in podcast_prefs and keeps each list preference's summary
 * showing its chosen entry. It also gives other code a static way to read the default play mode.
 * onCreate builds the screen and keeps a reference to the play-mode list. onResume refreshes that
 * summary and registers the activity as a listener on the default shared preferences, and onPause
 * unregisters it, so changes are tracked only while the screen is in the foreground.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences
	extends SherlockPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// ------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------
	
	// Preferences
	private static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

	// ------------------------------------------------------------------
	// INSTANCE MEMBERS
	// ------------------------------------------------------------------
	
	// Widgets
	private ListPreference playModePreference;
	
	// ------------------------------------------------------------------
	// DEFAULTS
	// ------------------------------------------------------------------

	// Function to retrieve default play mode from user preferences
	public static PlayMode getDefaultPlayMode(Context c)
	{
		// Default return value
		PlayMode playMode = PlayMode.STREAM;
		
		// Retrieve
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(c);
		if (prefs != null)
		{
			// The stored string must exactly match the name of a PlayMode constant. When the key
			// is absent, STREAM's name is the fallback, so a fresh install yields STREAM.
			playMode =
				PlayMode.valueOf(
					prefs.getString(
						PREF_DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));
		}
		return playMode;
	}
	
	// ------------------------------------------------------------------
	// OVERRIDES OF METHODS OF SherlockPreferenceActivity
	// ------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The XML must declare a ListPreference with key DEFAULT_PLAY_MODE, because onCreate casts
		// the result of that lookup and onResume dereferences it.
		addPreferencesFromResource(R.xml.podcast_prefs);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			MenuHelper.setHomeOptions(actionBar, true, false);
			MenuHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		
		// Copies of preference widgets
		playModePreference =
			(ListPreference)getPreferenceScreen()
							.findPreference(PREF_DEFAULT_PLAY_MODE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshed here because the change listener is unregistered while paused, so the summary
		// could be out of date on return.
		playModePreference.setSummary(
			playModePreference.getEntry().toString());

		// Set up listener for preference changes
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Registered again by onResume
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void	onSharedPreferenceChanged(
		SharedPreferences sharedPreferences,
		String key)
	{
		// Update the summary of a list preference when the user
		//  changes its value
		final Preference pref = findPreference(key);
		// findPreference gives null for keys not shown on this screen, and the instanceof check
		// skips those, so only list preferences on this screen get new summaries.
		if (pref instanceof ListPreference)
		{
			pref.setSummary((((ListPreference)pref).getEntry()));
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Reports the stop to LifecycleHelper after the superclass has handled it.
		LifecycleHelper.activityStopped(this);
	}
	
}
