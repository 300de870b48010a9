/*
 * Robolectric tests of the main screen's GPS tab. Locations fed to the shadow location manager
 * must show as degree-minute-second text, set a provider icon and move the map camera. Disabled
 * providers, or a missing maps app, must bring up a dialog whose positive button starts the
 * matching screen. A shadowed geocoder fills the address lines. The note menu item must wait for a
 * location before it starts the new-note screen with that location in its extras.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTabTest {
	/**
	 * Registers the maps app's package, so the screen's check finds it and shows no install
	 * dialog. The first test relies on this when it asserts that no dialog appeared.
	 */
	private static void installMaps() {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	private static GoogleMap mapOf(MainActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ltMapContainer)).getMap();
	}

	private static int iconOf(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.ivCell)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fixShowsOnTabAndMapFollowsIt() {
		// Tokyo is nine hours ahead of UTC, so a clock that followed the default zone would show a
		// different 12-hour hour and fail the check below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		installMaps();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		Helpers.idle();
		Helpers.feed(activity, LocationManager.GPS_PROVIDER, Helpers.LAT, Helpers.LON);

		// 48.8583 gives 48°. Then 0.8583 × 60 = 51.498 gives 51', and 0.498 × 60 = 29.88 gives
		// 29.88''. Longitude degrees are padded to three digits, so 2.2945 becomes 002° 17'
		// 40.2''.
		assertEquals("N 48° 51' 29.88''", Helpers.text(activity, R.id.tvValLatitude));
		assertEquals("E 002° 17' 40.2''", Helpers.text(activity, R.id.tvValLongitude));
		assertEquals(R.drawable.gps_on_16, iconOf(activity));
		// Only the UTC hour and its colon are compared, so the seconds ticking between the clock's
		// tick and this line cannot break the check.
		SimpleDateFormat utcHour = new SimpleDateFormat("h:", Locale.US);
		utcHour.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertTrue(Helpers.text(activity, R.id.dcUTCTime).startsWith(utcHour.format(new Date())));
		GoogleMap map = mapOf(activity);
		assertEquals(Helpers.LAT, map.getMyLocation().getLatitude(), 0);
		assertEquals(new LatLng(Helpers.LAT, Helpers.LON), map.getCamera().target);
		assertNull(Helpers.dialog());

		// A network location switches the icon to the cell tower and moves the camera. By the same
		// steps, -33.8568 gives S 33° 51' 24.48''.
		Helpers.feed(activity, LocationManager.NETWORK_PROVIDER, -33.8568, 151.2153);
		assertEquals("S 33° 51' 24.48''", Helpers.text(activity, R.id.tvValLatitude));
		assertEquals(R.drawable.celltower_on_16, iconOf(activity));
		assertEquals(new LatLng(-33.8568, 151.2153), map.getCamera().target);

		// Turned, the screen is made again and its map follows the next fix
		main.recreate();
		// After recreate, main.get() returns the new instance, so the location and the map lookup
		// reach the rebuilt screen, not the destroyed one.
		Helpers.feed(main.get(), LocationManager.GPS_PROVIDER, Helpers.LAT, Helpers.LON);
		assertEquals(new LatLng(Helpers.LAT, Helpers.LON), mapOf(main.get()).getCamera().target);
	}

	@Test
	public void bothProvidersOffOfferLocationSettings() {
		installMaps();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the looper so the posted dialog exists before it is read.
		Helpers.idle();

		assertEquals(activity.getString(R.string.gps_network_not_enabled), shadowOf(Helpers.dialog()).getMessage());
		Helpers.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutMapsAppOffersItsStorePage() {
		// installMaps is not called here, so the maps package is missing and the install offer
		// appears.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helpers.idle();

		assertEquals("Install Google Maps ?", shadowOf(Helpers.dialog()).getMessage());
		Helpers.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.google.android.apps.maps",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** The platform geocoder, with the address that its service would give for the fix. */
	@Implements(Geocoder.class)
	public static class GeocoderWithAddress {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setSubAdminArea("Paris");
			address.setAdminArea("Ile-de-France");
			address.setCountryName("France");
			address.setFeatureName(latitude + " " + longitude);
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = GeocoderWithAddress.class)
	public void addressShowsCityLineAndFeature() {
		// Runs AsyncTask work inline, so the geocoder lookup finishes inside feed and the address
		// views are filled before they are read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helpers.feed(activity, LocationManager.GPS_PROVIDER, Helpers.LAT, Helpers.LON);

		// The city line joins sub-admin area, admin area and country with ", ". The feature name
		// alone fills the address line.
		assertEquals("Paris, Ile-de-France, France", Helpers.text(activity, R.id.tvValCity));
		assertEquals(Helpers.LAT + " " + Helpers.LON, Helpers.text(activity, R.id.tvValAddress));
	}

	@Test
	public void noteItWaitsForFixThenOpensNewNoteWithIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helpers.idle();
		// Menu item 2 is the note action. Before any location it only shows a toast and starts
		// nothing.
		assertTrue(Helpers.select(activity, 2));
		assertEquals(activity.getString(R.string.wait_location_acq), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		Helpers.feed(activity, LocationManager.GPS_PROVIDER, Helpers.LAT, Helpers.LON);
		Helpers.select(activity, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteItMapActivity.class.getName(), intent.getComponent().getClassName());
		// In extra P, indices 2 and 3 match the tab's UTC date and clock. Indices 4 to 9 hold
		// latitude, longitude, accuracy and speed (both 10 here), bearing and provider, all as
		// text.
		String[] p = intent.getStringArrayExtra("P");
		assertEquals(Helpers.text(activity, R.id.tvUTCDate), p[2]);
		assertEquals(Helpers.text(activity, R.id.dcUTCTime), p[3]);
		assertArrayEquals(new String[] {"48.8583", "2.2945", "10.0", "10.0", "90.0", "gps"},
				java.util.Arrays.copyOfRange(p, 4, 10));
	}
}
