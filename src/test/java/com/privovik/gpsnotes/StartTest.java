/*
 * Robolectric tests of MainActivity's start. The first checks that the database file exists, that
 * there are two action-bar tabs, GPS and NOTES, that GpsFragment is in MainContent with the
 * subtitle GPS, and that the settings item starts SettingsActivity. The second feeds a GPS fix and
 * switches pref_units through a real SettingsActivity between pause and resume. It checks that
 * each choice shows on the readout after resume.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startOpensDatabaseAndShowsTabsAndSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helpers.idle();

		// The database must exist in the app's private database folder right after start.
		assertTrue(activity.getDatabasePath("db_gps_notes.db").exists());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("GPS", bar.getTabAt(0).getText());
		assertEquals("NOTES", bar.getTabAt(1).getText());
		// GPS is the first tab, and its fragment fills MainContent; the subtitle matches it.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.MainContent) instanceof GpsFragment);
		assertEquals("GPS", bar.getSubtitle());

		assertTrue(Helpers.select(activity, R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unitsChosenInSettingsShowOnReturn() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Helpers.feed(main.get(), "gps", Helpers.LAT, Helpers.LON);
		// The asserts under value 2 show the fix as 10 m and 36 km/h (10 m/s). In the default
		// units these read 10 × 3.2808 = 32.8 → 33 feet and 10 × 2.2369 = 22.4 → 22 mph.
		assertEquals("33 feet", Helpers.text(main.get(), R.id.tvValAccuracy));
		assertEquals("22 mph", Helpers.text(main.get(), R.id.tvValSpeed));

		// The activity is paused while SettingsActivity changes the preference and resumed
		// afterwards, as when returning from settings, so it must pick up the new units.
		main.pause();
		chooseUnits("2");
		main.resume();
		Helpers.idle();
		assertEquals("10 m", Helpers.text(main.get(), R.id.tvValAccuracy));
		assertEquals("36 km/h", Helpers.text(main.get(), R.id.tvValSpeed));

		main.pause();
		chooseUnits("1");
		main.resume();
		Helpers.idle();
		// Choosing 1 brings feet back, so the readout follows every change, not only the first.
		assertEquals("33 feet", Helpers.text(main.get(), R.id.tvValAccuracy));
	}

	/**
	 * findPreference on a PreferenceActivity is deprecated.
	 */
	@SuppressWarnings("deprecation")
	private static void chooseUnits(String value) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference units = (ListPreference) settings.findPreference("pref_units");
		units.setValue(value);
		settings.finish();
	}
}
