/*
 * Test helpers that drive the app the way a device and user would, and read back what it shows.
 * Locations go through the shadow location manager, and menu choices through a freshly filled
 * menu; both are followed by draining the main looper. AsyncTask work can be held in a list and
 * run after a preview has been measured. Notes are written straight through NoteDBHelper inside
 * one transaction.
 */
package com.privovik.gpsnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.CursorWindow;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does: fixes from the device, menu items, dialog buttons, tabs. */
final class Helpers {
	/**
	 * Default position. Tests compare the displayed coordinates and the stored notes against it.
	 */
	static final double LAT = 48.8583, LON = 2.2945;

	static void idle() {
		// Runs everything queued on the main looper, such as posted dialogs and the work the
		// location listeners post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix with 10 m accuracy, 10 m/s speed and bearing 90. */
	static void feed(Context context, String provider, double lat, double lon) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setSpeed(10);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		// The shadow delivers the location to the listeners registered for it; idle then runs
		// whatever they posted.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	static boolean select(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills the menu, so findItem finds the ids it adds, such as 1 and 2. Home is
		// never in the options menu, so a bare item with that id is passed instead.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				itemId == android.R.id.home ? new RoboMenuItem(itemId) : menu.findItem(itemId));
	}

	static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		// Fails with a NullPointerException when no dialog has been shown, because dialog() then
		// returns null.
		dialog().getButton(button).performClick();
		idle();
	}

	/** What Note it on the GPS tab starts after a fix at LAT, LON. */
	static Intent noteItIntent() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		feed(activity, LocationManager.GPS_PROVIDER, LAT, LON);
		// Item 2, chosen after a location, starts the new-note screen. Its recorded intent is
		// returned so tests can build that screen directly.
		select(activity, 2);
		return shadowOf(activity).getNextStartedActivity();
	}

	static int noteCount(Context context) {
		NoteDBHelper db = new NoteDBHelper(context);
		db.open();
		int count = db.fetchAllNotes().getCount();
		db.close();
		return count;
	}

	/** A camera-sized JPEG in the app's cache. */
	static File picture(Context context, String name) throws IOException {
		File picture = new File(context.getCacheDir(), name);
		// A blank 1280 × 960 RGB image written as JPEG. It is wider than a preview, so the
		// displayed bitmap's width shows the scaling.
		ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		return picture;
	}

	/** Holds AsyncTasks' background work until the test runs it. */
	static List<Runnable> holdBackground() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Each submitted task is added to the list instead of being run, and runs only when the
		// test calls it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		return background;
	}

	/** The device's next frame measures the preview; then the held work, a photo's decoding, runs. */
	static void drawThenRun(ImageView preview, List<Runnable> background) {
		// Fires the pre-draw listeners first, so work that waits for the view's measured size is
		// queued before the held tasks run.
		preview.getViewTreeObserver().dispatchOnPreDraw();
		for (Runnable task : background) {
			task.run();
		}
		idle();
	}

	/**
	 * Runs the job with 4 KB cursor windows, so that a hundred notes fill more than one, as years
	 * of notes fill the device's 2 MB windows, without a store of that size on the test's disk.
	 */
	static void withSmallCursorWindows(Runnable job) {
		// The window size is a static field. The finally block sets it to -1, so later tests don't
		// keep 4 KB windows even when the job throws.
		ReflectionHelpers.setStaticField(CursorWindow.class, "sCursorWindowSize", 4096);
		try {
			job.run();
		} finally {
			ReflectionHelpers.setStaticField(CursorWindow.class, "sCursorWindowSize", -1);
		}
	}

	static ActivityController<MainActivity> notesTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActionBar bar = main.get().getSupportActionBar();
		// Tab 1 is the notes list. idle lets the fragment switch finish before the list is read.
		bar.selectTab(bar.getTabAt(1));
		idle();
		return main;
	}

	static ListView notesList(MainActivity activity) {
		// Looks the fragment up in the MainContent container, so notesTab must already have
		// selected its tab.
		return ((NotesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MainContent)).getListView();
	}

	static void addNote(Context context, String title, String text, String photo) {
		addNote(context, title, text, photo, LAT, LON);
	}

	static void addNote(Context context, String title, String text, String photo, double lat, double lon) {
		addNotes(context, 1, title, text, photo, lat, lon);
	}

	/** Stores a note as the new-note screen does, count times. */
	static void addNotes(Context context, int count, String title, String text, String photo, double lat, double lon) {
		Note note = new Note();
		// Fixed date-time text. The detail test expects it verbatim after the Local: and UTC:
		// labels.
		note.setLDateTime("12/16/26 10:00 AM");
		note.setUDateTime("12/16/26 9:00 AM");
		note.setLatitude(lat);
		note.setLongitude(lon);
		note.setBearing(90);
		note.setSpeed(10);
		note.setAccuracy(10);
		note.setProvider("gps");
		note.setTitle(title);
		note.setNote(text);
		note.setPhotoPath(photo);
		NoteDBHelper db = new NoteDBHelper(context);
		db.open();
		// One transaction for all the inserts, so a hundred notes commit together instead of one
		// commit per row.
		db.getBDD().beginTransaction();
		for (int i = 0; i < count; i++) {
			db.addNote(note);
		}
		db.getBDD().setTransactionSuccessful();
		db.getBDD().endTransaction();
		db.close();
	}
}
