/*
 * Robolectric tests of the note detail screen, reached the way a user gets there. A note is
 * stored, the notes tab is opened, its first row is tapped, and the started intent is used to
 * build the detail activity. The tests cover display in each unit setting, the photo preview and
 * viewer, and deleting after confirmation. They also cover drawing a route from a live location to
 * the note through a local directions server, and the toasts when no location or network is
 * available.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;

import directions.DirectionsServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Taps the first note in the NOTES list and opens what that starts. */
	private static ActivityController<NoteDetailActivity> openFirstNote() {
		MainActivity main = Helpers.notesTab().get();
		ListView list = Helpers.notesList(main);
		// Uses the adapter's id at position 0, so the started intent carries the stored row's id.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		// Robolectric records started activities instead of launching them, so the detail screen
		// is built here from the recorded intent.
		return Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static GoogleMap mapOf(NoteDetailActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mvMap)).getMap();
	}

	@Test
	public void detailShowsNoteInChosenUnitsWithItsMarker() {
		Helpers.addNote(app, "Tower", "Top floor", null);
		ActivityController<NoteDetailActivity> detail = openFirstNote();
		NoteDetailActivity activity = detail.get();

		assertEquals("Tower", Helpers.text(activity, R.id.tvTitle));
		assertEquals("Local: 12/16/26 10:00 AM", Helpers.text(activity, R.id.tvLocal));
		assertEquals("UTC: 12/16/26 9:00 AM", Helpers.text(activity, R.id.tvUtc));
		assertEquals("GPS", Helpers.text(activity, R.id.tvProv));
		// With pref_units unset the output is imperial. 10 m × 3.28 = 32.8 shows as 33 feet, and
		// 10 m/s × 2.237 = 22.4 shows as 22 mph.
		assertEquals("Accuracy: 33 feet", Helpers.text(activity, R.id.tvAccuracy));
		assertEquals("Lat: N 48° 51' 29.88''", Helpers.text(activity, R.id.tvLat));
		assertEquals("Lon: E 002° 17' 40.2''", Helpers.text(activity, R.id.tvLon));
		assertEquals("Speed: 22 mph", Helpers.text(activity, R.id.tvSpeed));
		assertEquals("Bearing: 90°", Helpers.text(activity, R.id.tvBearing));
		assertEquals("Top floor", Helpers.text(activity, R.id.tvNote));
		assertEquals(R.drawable.gps_on_16,
				shadowOf(((ImageView) activity.findViewById(R.id.ivProv)).getDrawable()).getCreatedFromResId());
		// The note has no photo path, so the preview layout is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.ltPreview).getVisibility());
		GoogleMap map = mapOf(activity);
		assertEquals(new LatLng(Helpers.LAT, Helpers.LON), map.getMarkers().get(0).getPosition());
		assertEquals(new LatLng(Helpers.LAT, Helpers.LON), map.getCamera().target);

		// The units are changed while the screen is paused, so the new setting is read on resume.
		// 10 m/s × 3.6 gives 36 km/h.
		detail.pause();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_units", "2").commit();
		detail.resume();
		assertEquals("Accuracy: 10 m", Helpers.text(activity, R.id.tvAccuracy));
		assertEquals("Speed: 36 km/h", Helpers.text(activity, R.id.tvSpeed));

		assertTrue(Helpers.select(activity, R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Up finishes the screen instead of starting another one.
		Helpers.select(activity, android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoPreviewOpensInViewer() throws Exception {
		File picture = Helpers.picture(app, "IMG_0002.jpg");
		Helpers.addNote(app, "", "", picture.getPath());
		// Held before the screen opens, so the photo decoding cannot run until the preview has a
		// measured width.
		List<Runnable> background = Helpers.holdBackground();
		NoteDetailActivity activity = openFirstNote().get();
		// An empty title and an empty text show the placeholder strings instead.
		assertEquals(app.getString(R.string.notitle), Helpers.text(activity, R.id.tvTitle));
		assertEquals(app.getString(R.string.nonote), Helpers.text(activity, R.id.tvNote));

		ImageView preview = (ImageView) activity.findViewById(R.id.ivPic);
		Helpers.drawThenRun(preview, background);
		// The bitmap is decoded to the preview's width.
		assertEquals(preview.getWidth(), ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		preview.performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/jpg", viewer.getType());
		assertEquals(Uri.fromFile(picture), viewer.getData());
	}

	@Test
	public void deleteAfterConfirmClosesDetail() {
		Helpers.addNote(app, "Tower", "", null);
		NoteDetailActivity activity = openFirstNote().get();
		// Menu item 2 is delete. It asks first, and only the positive button deletes.
		assertTrue(Helpers.select(activity, 2));
		Helpers.click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(0, Helpers.noteCount(app));
		// Opened again, as from a screen left behind, the deleted note closes its detail
		assertTrue(Robolectric.buildActivity(NoteDetailActivity.class, activity.getIntent()).create().get().isFinishing());
	}

	@Test
	public void pathDrawsRouteFromHereToNote() throws Exception {
		// Port 0 lets the system choose a free port. The proxy properties then send the plain-http
		// directions request to that local server.
		HttpServer directions = DirectionsServer.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(directions.getAddress().getPort()));
		try {
			// AsyncTasks run inline, so the route is drawn by the time select and idle return.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			Helpers.addNote(app, "Tower", "", null);
			NoteDetailActivity activity = openFirstNote().get();
			// This location is the start of the route, and the stored note is its end.
			Helpers.feed(activity, LocationManager.GPS_PROVIDER, 48.8606, 2.3376);
			assertTrue(Helpers.select(activity, 1));
			Helpers.idle();

			PolylineOptions route = mapOf(activity).getPolylines().get(0);
			// The expected points are the start, a point at the start's latitude and the note's
			// longitude, and the note. All of them come from the local server's reply.
			assertEquals(Arrays.asList(new LatLng(48.8606, 2.3376), new LatLng(48.8606, Helpers.LON),
					new LatLng(Helpers.LAT, Helpers.LON)), route.getPoints());
			assertEquals(app.getResources().getColor(R.color.path), route.getColor());
		} finally {
			// The proxy properties are JVM-wide. They are cleared, and the server is stopped, even
			// when an assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			directions.stop(0);
		}
	}

	@Test
	public void pathWaitsForLocationAndNetwork() {
		Helpers.addNote(app, "Tower", "", null);
		NoteDetailActivity activity = openFirstNote().get();
		// Menu item 1 draws the path. With no location yet it only shows the wait toast.
		Helpers.select(activity, 1);
		assertEquals(app.getString(R.string.wait_location), ShadowToast.getTextOfLatestToast());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network, and still no location, the no-internet toast shows. So the network is
		// checked before the location.
		Helpers.select(activity, 1);
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(mapOf(activity).getPolylines().isEmpty());
	}
}
