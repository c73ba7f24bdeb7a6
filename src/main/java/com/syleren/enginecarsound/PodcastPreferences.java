/*
 * Shows the settings screen loaded from podcast_prefs and keeps each list preference's summary
 * equal to its selected entry text. onCreate looks up the DEFAULT_PLAY_MODE list, onResume sets
 * its summary and registers this activity for preference changes, and onPause unregisters it, so
 * summaries update only while the screen is in front. The static getDefaultPlayMode reads the same
 * key from the default preferences without needing this activity.
 */
package com.syleren.enginecarsound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarUtils.setupActionBar(ab, true, false);
			ActionBarUtils.setTitle(ab, getString(R.string.app_name));
			ab.setHomeButtonEnabled(false);
		}

		// load preferences
		playModePreference = (ListPreference) getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Every stop of this screen calls PlaybackService.unbind with this activity.
		PlaybackService.unbind(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// This runs before the listener is registered, so the summary is refreshed on each resume,
		// including after changes made while the screen was paused.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registered again by onResume.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only list preferences get a summary update, and a key with no preference on this screen
		// yields null, which fails the instanceof check.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		}
	}

	/**
	 * Returns the user-selected default play mode from the saved preferences.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode mode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs!=null) {
			// valueOf throws IllegalArgumentException when the stored text names no PlayMode
			// constant, and with nothing stored the default STREAM name maps back to STREAM.
			mode = PlayMode.valueOf(prefs
					.getString(
							"DEFAULT_PLAY_MODE",
							PlayMode.STREAM.name()));
		}
		return mode;
	}

}
