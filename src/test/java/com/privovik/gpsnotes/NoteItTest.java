/*
 * Robolectric tests of the new-note screen, always built from the intent the GPS tab starts after
 * a location. They save a note and read row 1 back, leave by up without saving, and limit the note
 * text's line breaks. They also follow a camera shot: a media store provider names the newest
 * picture, which is copied into the album, announced to the media scanner, previewed and saved
 * with the note. Missing or vanished pictures produce toasts and a note without a photo.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;

import java.io.File;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteItTest {
	private static NoteItMapActivity newNote() {
		return Robolectric.buildActivity(NoteItMapActivity.class, Helpers.noteItIntent()).setup().get();
	}

	private static Note savedNote() {
		NoteDBHelper db = new NoteDBHelper(RuntimeEnvironment.getApplication());
		db.open();
		// Row 1 is the first insert into the fresh database, which is the note the test saved.
		Note note = db.fetchNote(1);
		db.close();
		return note;
	}

	@Test
	public void noteItSavesTheFixWithTitleAndText() {
		NoteItMapActivity activity = newNote();
		((EditText) activity.findViewById(R.id.edtTitle)).setText("Tower");
		((EditText) activity.findViewById(R.id.edtNote)).setText("Top floor");
		// Menu item 1 saves. It shows a toast, finishes the screen, and stores the location and
		// the text.
		assertTrue(Helpers.select(activity, 1));

		assertEquals(activity.getString(R.string.noted), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		Note note = savedNote();
		assertEquals("Tower", note.getTitle());
		assertEquals("Top floor", note.getNote());
		assertEquals(Helpers.LAT, note.getLatitude(), 0);
		assertEquals(Helpers.LON, note.getLongitude(), 0);
		assertEquals(90, note.getBearing(), 0);
		assertEquals("gps", note.getProvider());
		// No shot was taken, so no photo path is stored.
		assertEquals(null, note.getPhotoPath());
	}

	@Test
	public void upClosesWithoutSaving() {
		NoteItMapActivity activity = newNote();
		Helpers.select(activity, android.R.id.home);
		assertTrue(activity.isFinishing());
		assertEquals(0, Helpers.noteCount(activity));
	}

	@Test
	public void enterRemovesTheLineBreakPastThreeLines() {
		EditText note = (EditText) newNote().findViewById(R.id.edtNote);
		note.setText("one\ntwo\n");
		note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// With two line breaks, Enter leaves the text as it is.
		assertEquals("one\ntwo\n", note.getText().toString());
		note.setText("one\ntwo\nthree\n");
		note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A third line break is removed when Enter is released, so the note stays within three
		// lines.
		assertEquals("one\ntwo\nthree", note.getText().toString());
	}

	/** The device's media store, holding the camera's newest picture, whose thumbnail is not made yet. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance. The test sets the path that
		 * queries report as the newest picture.
		 */
		static String newest;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "image_id", "kind", "_data"});
			// Only URIs whose path ends in media get the row. Other queries return an empty
			// cursor, as when no thumbnail exists yet.
			if (uri.getPath().endsWith("media")) {
				cursor.addRow(new Object[] {1, 1, 1, newest});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ShadowActivity.IntentForResult shoot(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "Camera";
		// Registers a camera activity, so the capture intent resolves. Item 2 then starts it for a
		// result.
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Helpers.select(activity, 2);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void shotIsCopiedToAlbumPreviewedAndSavedWithNote() throws Exception {
		// Reports a camera on the device, which the shot needs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		File picture = Helpers.picture(RuntimeEnvironment.getApplication(), "IMG_0001.jpg");
		Media.newest = picture.getPath();
		// Registered under the media authority, so the screen's media store queries reach this
		// provider.
		Robolectric.setupContentProvider(Media.class, "media");
		List<Runnable> background = Helpers.holdBackground();
		ActivityController<NoteItMapActivity> controller =
				Robolectric.buildActivity(NoteItMapActivity.class, Helpers.noteItIntent()).setup();
		NoteItMapActivity activity = controller.get();

		ShadowActivity.IntentForResult shot = shoot(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertEquals(NoteItMapActivity.CAMERA_REQUEST, shot.requestCode);
		// Paused, as when the camera covers the screen, before the result is delivered.
		controller.pause();
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());

		File copy = new File(activity.getAlbumDir(), "IMG_0001.jpg");
		// The copy keeps the file name, and its equal length shows the whole file was copied.
		assertEquals(picture.length(), copy.length());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(copy), scan.getData());
		// The preview is made before the screen is drawn again, at the size it had
		background.forEach(Runnable::run);
		Helpers.idle();
		ImageView preview = (ImageView) activity.findViewById(R.id.ivPic);
		assertEquals(preview.getWidth(), ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		Helpers.select(activity, 1);
		// Saving after the shot stores the album copy's path, not the camera's.
		assertEquals(copy.getPath(), savedNote().getPhotoPath());
	}

	@Test
	public void failedShotToastsCameraNotSupported() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		NoteItMapActivity activity = newNote();
		ShadowActivity.IntentForResult shot = shoot(activity);
		// No media provider is registered yet, so the newest picture cannot be found and the
		// camera toast shows.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.cam_not_supported), ShadowToast.getTextOfLatestToast());

		// The newest picture, in the album already but gone from it, shows the photo error
		Media.newest = activity.getAlbumDir() + "/IMG_0003.jpg";
		Robolectric.setupContentProvider(Media.class, "media");
		// Held so the decoding runs only after drawThenRun has measured the preview.
		List<Runnable> background = Helpers.holdBackground();
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		Helpers.drawThenRun((ImageView) activity.findViewById(R.id.ivPic), background);
		assertEquals(activity.getString(R.string.photo_error), ShadowToast.getTextOfLatestToast());

		// A picture that is gone is not copied, and the note being written is saved without it
		Media.newest = "/sdcard/DCIM/gone.jpg";
		((EditText) activity.findViewById(R.id.edtTitle)).setText("Tower");
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.cam_not_supported), ShadowToast.getTextOfLatestToast());
		Helpers.select(activity, 1);
		// The save still goes through with the title, and the photo path stays null.
		assertEquals("Tower", savedNote().getTitle());
		assertEquals(null, savedNote().getPhotoPath());
	}
}
