/*
 * Shows one stored note in detail. onCreate reads the note id from the launching intent, loads the
 * note through NoteDBHelper, fills the text views with unit-converted values, starts a background
 * task for the photo preview and puts a marker on the map. onResume rereads the units preference
 * and redraws speed and accuracy, so a change made in settings shows on return. The Path action
 * asks RouteHandler for a route from the map's current location to the note, and the polyline
 * comes back through onRouteCompleted. Delete removes the note after a confirmation dialog. Every
 * handler works on the note field, which is loaded once.
 */
package com.privovik.gpsnotes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;
import com.privovik.gpsnotes.geo.OnRouteCalcCompleted;
import com.privovik.gpsnotes.geo.RouteHandler;
import com.privovik.gpsnotes.utils.Calculations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;

public class NoteDetailActivity extends SherlockFragmentActivity implements LocationSource, LocationListener, OnRouteCalcCompleted {
	/**
	 * Ids for the two action items added in onCreateOptionsMenu, matched in onOptionsItemSelected
	 * alongside ids from the inflated main menu.
	 */
	private final static int PATH = Menu.FIRST;
	private final static int DELETE = Menu.FIRST + 1;
	TextView tvTitle, tvLocal, tvUtc, tvProv, tvAccuracy, tvLat, tvLon,
			tvSpeed, tvBearing, tvNote;
	ImageView ivProv, imvPreview;
	LinearLayout ltPreview;
	/**
	 * noteId comes from the intent, and unitsType is the parsed pref_units value, where 1 selects
	 * the imperial suffixes and 2 the metric ones. targetW and targetH are recorded in onPause.
	 */
	int targetW, targetH, noteId = 0, unitsType = 0;
	/**
	 * Unit suffixes with a leading space, appended after converted values. Any unitsType other
	 * than 1 or 2 leaves them as they were, which is empty at first.
	 */
	String distanceUnit = "", speedUnit = "";
	Note note;
	Calculations calculations;
	private GoogleMap mMap;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private RouteHandler routeHandler;
	/**
	 * Listener handed over through activate and cleared by deactivate. onLocationChanged forwards
	 * fixes to it only while it is set.
	 */
	private OnLocationChangedListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_details_cards);
		// Get unit pref
		unitsType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_units", "1"));
		if (unitsType == 1) {
			distanceUnit = " " + getString(R.string.distance_imperial);
			speedUnit = " " + getString(R.string.speed_imperial);
		} else if (unitsType == 2) {
			distanceUnit = " " + getString(R.string.distance_metric);
			speedUnit = " " + getString(R.string.speed_metric);
		}

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvLocal = (TextView) findViewById(R.id.tvLocal);
		tvUtc = (TextView) findViewById(R.id.tvUtc);
		tvProv = (TextView) findViewById(R.id.tvProv);
		tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		tvLat = (TextView) findViewById(R.id.tvLat);
		tvLon = (TextView) findViewById(R.id.tvLon);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvBearing = (TextView) findViewById(R.id.tvBearing);
		tvNote = (TextView) findViewById(R.id.tvNote);
		ivProv = (ImageView) findViewById(R.id.ivProv);
		ltPreview = (LinearLayout) findViewById(R.id.ltPreview);
		imvPreview = (ImageView) findViewById(R.id.ivPic);

		// Get the GA instance for inside functions
		mGaInstance = GoogleAnalytics.getInstance(this);
		// Get a tracker object.
		mGaTracker = mGaInstance.getTracker("UA-00000000-1");

		// The launching intent must carry extras. If the noteId key is missing, getInt yields 0.
		noteId = getIntent().getExtras().getInt("noteId");

		// Set up Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.app_name));
		getSupportActionBar().setSubtitle(
				getResources().getString(R.string.nav_detail));

		// The helper is opened only for this single fetch and closed right away. The delete
		// handler opens its own.
		NoteDBHelper ndbh = new NoteDBHelper(this);
		ndbh.open();
		note = ndbh.fetchNote(noteId);
		ndbh.close();
		// A note that is no longer stored has nothing to show
		if (note == null) {
			// Finishing inside onCreate skips onStart and onResume, which would otherwise use the
			// null note and the uninitialized calculations.
			finish();
			return;
		}
		// initialize class for use later
		calculations = new Calculations();

		// An empty title shows a placeholder string instead. A title made only of spaces is shown
		// as it is.
		if (!note.getTitle().equalsIgnoreCase("")) {
			tvTitle.setText(note.getTitle());
		} else {
			tvTitle.setText(getString(R.string.notitle));
		}
		tvLocal.setText("Local: " + note.getLDateTime());
		tvUtc.setText("UTC: " + note.getUDateTime());
		tvProv.setText(note.getProvider().toUpperCase());
		// distanceToSystem and speedToSystem receive unitsType, so the number matches the suffix
		// chosen above.
		tvAccuracy.setText(getString(R.string.accuracy) + ": "
				+ calculations.distanceToSystem(note.getAccuracy(), unitsType)
				+ distanceUnit);
		tvLat
				.setText("Lat: "
						+ calculations.convertToDMS(note.getLatitude(), "Lat"));
		tvLon.setText("Lon: "
				+ calculations.convertToDMS(note.getLongitude(), "Lon"));
		tvSpeed.setText(getString(R.string.speed) + ": "
				+ calculations.speedToSystem(note.getSpeed(), unitsType)
				+ speedUnit);
		tvBearing.setText(getString(R.string.bearing) + ": "
				+ calculations.formatBearing(note.getBearing()));
		if (!note.getNote().equalsIgnoreCase("")) {
			tvNote.setText(note.getNote());
		} else {
			tvNote.setText(getString(R.string.nonote));
		}
		// The provider is matched regardless of case. Anything other than gps gets the cell tower
		// icon.
		if(note.getProvider().equalsIgnoreCase("gps")){
			ivProv.setImageResource(R.drawable.gps_on_16);
		}else{
			ivProv.setImageResource(R.drawable.celltower_on_16);
		}
		
		// A null photo path makes equalsIgnoreCase throw, and the catch treats that like an empty
		// path by hiding the preview.
		try {
			if (note.getPhotoPath().equalsIgnoreCase("")) {
				ltPreview.setVisibility(View.GONE);
			} else {
				ltPreview.setVisibility(View.VISIBLE);
				// The path goes to the constructor, so execute needs no arguments.
				new PreviewPic(note.getPhotoPath()).execute();
			}
		} catch (Exception e) {
			ltPreview.setVisibility(View.GONE);
		}

		// This runs after note is set, so setUpMap can place the note's marker.
		setUpMapIfNeeded();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start, including a return from settings, reports a view and dispatches queued hits
		// at once.
		mGaTracker.sendView("/NoteDetail");
		GAServiceManager.getInstance().dispatch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A map that was not available at creation is tried again here
		setUpMapIfNeeded();
		// Same parsing as in onCreate. Only speed and accuracy depend on units, so only those two
		// views are refreshed below.
		unitsType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_units", "1"));
		if (unitsType == 1) {
			distanceUnit = " " + getString(R.string.distance_imperial);
			speedUnit = " " + getString(R.string.speed_imperial);
		} else if (unitsType == 2) {
			distanceUnit = " " + getString(R.string.distance_metric);
			speedUnit = " " + getString(R.string.speed_metric);
		}
		tvSpeed.setText(getString(R.string.speed) + ": "
				+ calculations.speedToSystem(note.getSpeed(), unitsType)
				+ speedUnit);
		tvAccuracy.setText(getString(R.string.accuracy) + ": "
				+ calculations.distanceToSystem(note.getAccuracy(), unitsType)
				+ distanceUnit);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The order arguments put Delete (0) before Path (1). Both stay in the action bar with
		// their text, and the main menu's items are inflated after them.
		menu.add(0, PATH, 1, "Path")
				.setIcon(android.R.drawable.ic_menu_directions)
				.setTitle(getString(R.string.path))
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
								| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, DELETE, 0, "Delete")
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle(getString(R.string.delete))
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
								| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	// Get width and height of layout
	@Override
	public void onPause() {
		super.onPause();
		// Stores the preview's current size in the activity fields. PreviewPic keeps its own
		// fields of the same names, filled from onPreExecute.
		targetW = imvPreview.getWidth();
		targetH = imvPreview.getHeight();
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
		case PATH:
			// A route needs both a network and a current position from the map's my-location
			// layer. If either is missing, a toast names it and no request is sent.
			if (isOnline()) {
				if (mMap != null && mMap.getMyLocation() != null) {
					// This activity is the callback, so the finished route comes back through
					// onRouteCompleted.
					routeHandler = new RouteHandler(this);
					routeHandler.calculateRoute(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude(),
							note.getLatitude(), note.getLongitude(), 1);
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.wait_location), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			// The builder is captured by the listener below and keeps every point it has been
			// given across layouts. Framing with 50 px padding needs both the note and the current
			// position.
			final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			View mapView = getSupportFragmentManager().findFragmentById(R.id.mvMap).getView();
			if (mapView.getViewTreeObserver().isAlive()) {
				// This is added on every Path press and removes itself once it has framed the note
				// and the current position, on a later layout, whether or not the route request
				// ran. Exceptions, such as a missing location, are only printed and keep it.
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						try {
							bounds.include(new LatLng(note.getLatitude(), note.getLongitude()));
							bounds.include(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()));
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
			retValue = true;
			break;
		// Deletion waits for the positive button. The negative button has no listener and only
		// closes the dialog.
		case DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm));
			builder.setMessage(getString(R.string.delete_confirm));
			builder.setPositiveButton(getString(R.string.positive),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NoteDBHelper nDBH = new NoteDBHelper(
									NoteDetailActivity.this);
							nDBH.open();
							// The photo path and context are passed along with the id. The
							// returned flag decides between closing the screen and staying with an
							// error toast.
							Boolean response = nDBH.deleteNote(note.getId(), note.getPhotoPath(),
									NoteDetailActivity.this);
							nDBH.close();
							if (response) {
								Toast
										.makeText(NoteDetailActivity.this,
												getString(R.string.deleted),
												Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(NoteDetailActivity.this,
										getString(R.string.error),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton(getString(R.string.negative), null);
			builder.show();
			retValue = true;
			break;
		// The up arrow enabled in onCreate simply closes this screen.
		case android.R.id.home:
			finish();
			retValue = true;
			break;
		case R.id.menu_settings:
			// Open Settings
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	private boolean isOnline() {
		// Connected or still connecting counts as online. With no active network,
		// getActiveNetworkInfo returns null and the method returns false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Once mMap is set, later calls return without adding a second marker or moving the
			// camera again.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mvMap)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Turns on the my-location layer, which the Path action reads through getMyLocation.
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		if (note != null) {
			// The note title becomes the marker snippet, and the camera starts centred on the note
			// at zoom level 14.
			mMap.addMarker(new MarkerOptions().position(
					new LatLng(note.getLatitude(), note.getLongitude()))
					.snippet(note.getTitle()));
			LatLng pos = new LatLng(note.getLatitude(), note.getLongitude());
			// Move camera to note location
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
		}
	}

	/**
	 * Returns null when the file does not exist, when BitmapFactory cannot decode it, or on any
	 * exception. The full-size image is decoded with no sampling.
	 */
	public static Bitmap loadFromFile(String filename) {
		try {
			File f = new File(filename);
			if (f.exists()) {
				return BitmapFactory.decodeFile(filename);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** Loads, rotates and scales the note photo for the preview in the background. */
	private class PreviewPic extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * These shadow the activity's fields of the same names. The pre-draw listener writes them
		 * on the UI thread, and doInBackground reads them.
		 */
		private int targetW, targetH;
		private String mPath;

		public PreviewPic(String path) {
			mPath = path;
		}

		@Override
		protected void onPreExecute() {
			ViewTreeObserver vto = imvPreview.getViewTreeObserver();
			// Records the measured size before each draw, and returns true so the draw goes ahead.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					targetH = imvPreview.getMeasuredHeight();
					targetW = imvPreview.getMeasuredWidth();
					return true;
				}
			});
		}

		@Override
		protected Bitmap doInBackground(String... path) {
			// The varargs parameter is not read. The path given to the constructor is used
			// instead.
			Bitmap bmp = loadFromFile(mPath);
			if (bmp == null) {
				return null;
			}
			// Handle portrait photos in landscape
			int rotate = 0;
			try {
				ExifInterface exif = new ExifInterface(mPath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// With no breaks, the cases fall through: 270 adds 90 three times, 180 twice and
				// 90 once, so rotate ends at 270, 180 or 90. Any other orientation, including
				// flips, keeps 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate += 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate += 90;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate += 90;
				}
			} catch (IOException e) {
				// Unreadable EXIF data is only printed, and the photo is used without rotation.
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			// A rotation by 90 or 270 swaps width and height, which is why the sizes for scaling
			// are read after this step.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);

			int photoW = bmp.getWidth();
			int photoH = bmp.getHeight();

			Matrix matrix1 = new Matrix();
			try {
				// A 2000x1500 photo in a 400x300 view gives factors 0.2 and 0.2. A dimension of 0
				// that hasn't been measured yet gives a factor of 0, and createBitmap then rejects
				// the empty size. That returns null, so the error toast shows.
				matrix1.postScale((float) targetW / photoW, (float) targetH / photoH);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), matrix1, true);
			} catch (IllegalArgumentException iae) {
				bmp = null;
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Only a decoded preview becomes clickable. A failed load leaves the view without
				// a click handler.
				imvPreview.setImageBitmap(result);
				imvPreview.setClickable(true);
				imvPreview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Opens the full photo file, not the scaled preview, in an app that
						// handles ACTION_VIEW for this image type.
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(mPath)), "image/jpg");
						startActivity(intent);
					}
				});
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.photo_error), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onRouteCalcBegin() {
	}

	@Override
	public void onRouteCompleted(ArrayList<LatLng> route) {
		// Each completed route adds another 10-wide polyline in the path colour, and earlier
		// polylines stay on the map.
		mMap.addPolyline(new PolylineOptions().color(
				getResources().getColor(R.color.path)).width(10).addAll(route));
	}

	@Override
	public void onLocationChanged(Location location) {
		 // Fixes that arrive while no listener is active are dropped.
		 if (mListener != null) {
             mListener.onLocationChanged(location);
         }
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Keeps the listener supplied to this location source until deactivate clears it.
		mListener = listener; 
		
	}

	@Override
	public void deactivate() {
		 mListener = null;
	}
}
