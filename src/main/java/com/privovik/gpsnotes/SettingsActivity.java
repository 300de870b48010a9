/*
 * Shows the app's settings screen, inflated from the preferences XML resource when the activity is
 * created, inside a Sherlock action-bar activity.
 */
package com.privovik.gpsnotes;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings: the units preference pref_units, "1" imperial or "2" metric.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
