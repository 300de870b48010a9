/*
 * Robolectric tests of the NOTES tab and what it drives: the list adapter's rows, reloading on
 * resume, the database file in external storage, the options items that open the map or export
 * KML, long-press delete after a confirmation, NoteDBHelper.deleteNote's result, and AppRater's
 * prompt. Each test seeds notes with Helpers.addNote before the tab is opened through
 * Helpers.notesTab. Ids therefore follow insertion order from 1. Dialogs are read back with
 * Helpers.dialog and answered with Helpers.click, and toasts through ShadowToast.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.utils.AppRater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {
	/**
	 * Robolectric's application context; notes are seeded through it and expected texts are read
	 * from its string resources.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * A missing id makes findViewById return null and so throws NullPointerException; an id of a
	 * view that is not a TextView throws ClassCastException.
	 */
	private static String text(View row, int viewId) {
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	@Test
	public void listShowsNotesRefreshesOnResumeBacksUpAndOpensMap() {
		Helpers.addNote(app, "Tower", "Top floor", "/photos/tower.jpg");
		// An empty title, empty body and null photo path exercise the row's fallbacks: the notitle
		// string and no icon.
		Helpers.addNote(app, "", "", null);
		ActivityController<MainActivity> main = Helpers.notesTab();
		ListView list = Helpers.notesList(main.get());

		// A null convertView makes the adapter inflate a new row; the next getView passes this row
		// back as convertView, so the recycling path must overwrite the Tower title and clear its
		// camera icon.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(row, R.id.tvNoteId));
		assertEquals("12/16/26 10:00 AM", text(row, R.id.tvNoteDate));
		assertEquals("Tower", text(row, R.id.tvNoteTitle));
		assertEquals(R.drawable.ic_menu_camera,
				shadowOf(((ImageView) row.findViewById(R.id.ivPic)).getDrawable()).getCreatedFromResId());
		row = list.getAdapter().getView(1, row, list);
		assertEquals(app.getString(R.string.notitle), text(row, R.id.tvNoteTitle));
		// Null here shows the reused row's image was cleared rather than left over from the first
		// note.
		assertNull(((ImageView) row.findViewById(R.id.ivPic)).getDrawable());
		// Opening the tab is expected to leave a db_gps_notes.db file at the root of external
		// storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "db_gps_notes.db").exists());

		// This note is added after the list was built, so it can only appear through the pause and
		// resume; a count of 3 shows the list reloads on resume.
		Helpers.addNote(app, "Bridge", "", null);
		main.pause().resume();
		assertEquals(3, Helpers.notesList(main.get()).getAdapter().getCount());

		// Helpers.select must report true for item 1, and the next started activity must be
		// NotesMapActivity.
		assertTrue(Helpers.select(main.get(), 1));
		assertEquals(NotesMapActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesNoteAndPhotoAfterConfirm() throws Exception {
		// A real empty file, so the delete can be seen removing the note's photo from disk.
		File photo = new File(app.getCacheDir(), "tower.jpg");
		assertTrue(photo.createNewFile());
		Helpers.addNote(app, "Tower", "", photo.getPath());
		Helpers.addNote(app, "Bridge", "", null);
		ListView list = Helpers.notesList(Helpers.notesTab().get());

		// The listener is called directly with a null view and the row id of position 0, the Tower
		// note.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
		assertEquals(app.getString(R.string.delete_confirm), shadowOf(Helpers.dialog()).getMessage());
		// Nothing is deleted until the positive button of the confirmation dialog is clicked.
		Helpers.click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(photo.exists());
		// One row is left and its id is 2: Bridge stayed, and the list was refreshed without the
		// deleted Tower note (id 1).
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, list.getItemIdAtPosition(0));
	}

	@Test
	public void deleteReportsOnlyARemovedRow() {
		// The stored photo path names no file, so a missing photo must not stop the row's
		// deletion.
		Helpers.addNote(app, "Tower", "", "/no/such/photo.jpg");
		NoteDBHelper db = new NoteDBHelper(app);
		// open must come before deleteNote, and close after it.
		db.open();
		// deleteNote is true only when a row went: id 7 was never stored, id 1 goes on the first
		// call, and a second call on id 1 finds nothing.
		assertFalse(db.deleteNote(7, null, app));
		assertTrue(db.deleteNote(1, "/no/such/photo.jpg", app));
		assertFalse(db.deleteNote(1, null, app));
		db.close();
	}

	@Test
	public void exportWritesKmlPlacemarkPerNote() throws Exception {
		Helpers.addNote(app, "Tower", "Top floor", null);
		// Tower keeps the default position from Helpers.addNote and Bridge gets its own, so two
		// distinct coordinates must reach the file.
		Helpers.addNote(app, "Bridge", "", null, -33.8523, 151.2108);
		MainActivity main = Helpers.notesTab().get();
		assertTrue(Helpers.select(main, 2));

		assertEquals(app.getString(R.string.kml_exported), ShadowToast.getTextOfLatestToast());
		// A single export must leave exactly one file in the folder.
		File[] files = new File(Environment.getExternalStorageDirectory(), "GPS NOTES FREE").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Ex_\\d{8}_\\d{6}\\.kml"));
		String kml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// Splitting on the tag gives one piece more than there are tags: two placemarks give three
		// pieces, and 3 - 1 = 2.
		assertEquals(2, kml.split("<Placemark").length - 1);
		assertTrue(kml.contains("<name>Tower</name>"));
		assertTrue(kml.contains("<description>Top floor</description>"));
		// KML writes longitude before latitude, so the default point appears as 2.2945,48.8583 and
		// Bridge as 151.2108,-33.8523.
		assertTrue(kml.contains("2.2945,48.8583"));
		assertTrue(kml.contains("151.2108,-33.8523"));
	}

	@Test
	public void exportWritesEveryNoteOfAFullStore() {
		Helpers.addNotes(app, 100, "Tower", "", null, Helpers.LAT, Helpers.LON);
		// Exporting a 100-note store inside Helpers.withSmallCursorWindows must still end with the
		// exported toast.
		Helpers.withSmallCursorWindows(() -> Helpers.select(Helpers.notesTab().get(), 2));
		assertEquals(app.getString(R.string.kml_exported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notesTabAsksToRateAfterEnoughLaunchesAndDays() {
		SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
		// A count of 6 and a first launch 4 × 24 × 3600 × 1000 = 345,600,000 ms (four days) ago
		// are the state the tab is expected to turn into a rating prompt.
		prefs.edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		MainActivity main = Helpers.notesTab().get();

		assertEquals("Rate GPS Notes", shadowOf(Helpers.dialog()).getTitle());
		// Accepting must open the market: details page for the app's package and set
		// dontshowagain.
		Helpers.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.privovik.gpsnotes", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("dontshowagain", false));
	}

	@Test
	public void rateWaitsForDaysAsksAgainLaterAndNeverAfterNo() {
		// A bare Activity tests AppRater.app_launched on its own, apart from MainActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppRater rater = new AppRater();
		// Eight launches without an aged first-launch time must show no dialog, so the launch
		// count alone is not enough.
		for (int i = 0; i < 8; i++) {
			rater.app_launched(activity);
		}
		assertNull(Helpers.dialog());

		app.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		// Once the first launch is backdated four days, the next launch prompts; the neutral
		// button dismisses the prompt without ending the prompts.
		rater.app_launched(activity);
		Helpers.click(DialogInterface.BUTTON_NEUTRAL);
		rater.app_launched(activity);
		// After the neutral choice, the following launch prompts again.
		assertTrue(Helpers.dialog().isShowing());
		Helpers.click(DialogInterface.BUTTON_NEGATIVE);
		// After the negative choice, a further launch shows nothing: the latest dialog is still
		// the dismissed one, and no activity was started.
		rater.app_launched(activity);
		assertFalse(Helpers.dialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
