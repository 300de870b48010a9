/*
 * Robolectric tests of the map opened from the NOTES tab, read back through the markers, camera,
 * info-window adapter and click listener that GoogleMap records. openMap starts MainActivity,
 * selects item 1, launches the intent that selection started, and then fires a global layout so
 * that layout-bound camera code runs. The tests check one marker per note, a camera fitted to the
 * notes, info-window texts, and a click that opens NoteDetailActivity and finishes the map.
 * Further tests cover a 100-note store and an empty one.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesMapTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Map on the NOTES tab, laid out as the device does after it opens. */
	private static NotesMapActivity openMap() {
		MainActivity main = Helpers.notesTab().get();
		Helpers.select(main, 1);
		// The intent MainActivity started is handed to buildActivity, so NotesMapActivity sees the
		// same extras as on a device.
		NotesMapActivity activity = Robolectric.buildActivity(NotesMapActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Firing the global-layout listeners on the map fragment's view lets code that waits for
		// layout run before tests read getCamera.
		activity.getSupportFragmentManager().findFragmentById(R.id.map).getView()
				.getViewTreeObserver().dispatchOnGlobalLayout();
		return activity;
	}

	private static GoogleMap mapOf(NotesMapActivity activity) {
		// getMap is non-null here because setup has attached the fragment to its activity.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String text(View window, int viewId) {
		return ((TextView) window.findViewById(viewId)).getText().toString();
	}

	@Test
	public void markerPerNoteWithInfoWindowThatOpensTheNote() {
		Helpers.addNote(app, "Tower", "", null);
		// A second, untitled note at another point makes the camera fit two points.
		Helpers.addNote(app, "", "", null, 48.8606, 2.3376);
		NotesMapActivity activity = openMap();
		GoogleMap map = mapOf(activity);

		assertEquals(2, map.getMarkers().size());
		// Markers follow note order, so index 1 is the second note.
		Marker untitled = map.getMarkers().get(1);
		assertEquals(new LatLng(48.8606, 2.3376), untitled.getPosition());
		// The target is the midpoint of the two notes, because newLatLngBounds keeps only the
		// bounds' centre: latitude (LAT + 48.8606) / 2, and the same for longitude.
		assertEquals(new LatLng((Helpers.LAT + 48.8606) / 2, (Helpers.LON + 2.3376) / 2), map.getCamera().target);
		View window = map.getInfoWindowAdapter().getInfoWindow(map.getMarkers().get(0));
		assertEquals("Tower", text(window, R.id.tvMarkerTitle));
		assertEquals("12/16/26 10:00 AM", text(window, R.id.tvMarkerDate));
		window = map.getInfoWindowAdapter().getInfoWindow(untitled);
		assertEquals(app.getString(R.string.notitle), text(window, R.id.tvMarkerTitle));

		// Clicking the untitled marker's window must start NoteDetailActivity with noteId 2, its
		// note's id, and finish the map.
		map.getOnInfoWindowClickListener().onInfoWindowClick(untitled);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("noteId", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyNoteOfAFullStoreGetsItsMarker() {
		Helpers.addNotes(app, 100, "Tower", "", null, Helpers.LAT, Helpers.LON);
		// All 100 notes must become markers when the store is read under
		// Helpers.withSmallCursorWindows.
		Helpers.withSmallCursorWindows(() -> assertEquals(100, mapOf(openMap()).getMarkers().size()));
	}

	@Test
	public void noNotesLeaveTheCameraWhereItWas() {
		GoogleMap map = mapOf(openMap());
		assertTrue(map.getMarkers().isEmpty());
		// With no notes the camera is never moved and stays null; building bounds from no points
		// would throw IllegalStateException.
		assertNull(map.getCamera());
	}
}
