/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no registry
 * here serves: a renderer backed by a server. Only the members the app calls; see GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps what the app gives it (markers, polylines, camera, info-window adapter
 * and click listener) where a test can read it. Its my-location layer activates the LocationSource
 * that the app set, or, with none, follows LocationManager's gps and network fixes as the real
 * map's own source does.
 */
public class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final LocationManager locationManager;
	private final MyLocationListener myLocationListener = new MyLocationListener();
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private CameraUpdate camera;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public final Marker addMarker(MarkerOptions options) {
		// Only position and snippet are kept; the real Marker also holds the title, icon and other
		// options.
		Marker marker = new Marker(options.getPosition(), options.getSnippet());
		markers.add(marker);
		return marker;
	}

	public final void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public final void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Stored at once, like moveCamera; the real map animates the move.
	 */
	public final void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** Null until the my-location layer has had a fix. */
	public final Location getMyLocation() {
		return myLocation;
	}

	public final void setLocationSource(LocationSource source) {
		boolean enabled = myLocationEnabled;
		setMyLocationEnabled(false);
		locationSource = source;
		setMyLocationEnabled(enabled);
	}

	public final void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) {
				locationSource.activate(myLocationListener);
			} else {
				locationSource.deactivate();
			}
		} else if (enabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
		} else {
			locationManager.removeUpdates(myLocationListener);
		}
	}

	// What the app gave the map, for tests to read.

	public final List<Marker> getMarkers() {
		// The real GoogleMap has none of these getters.
		return markers;
	}

	public final List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public final CameraUpdate getCamera() {
		return camera;
	}

	public final InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public final OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	private class MyLocationListener implements LocationSource.OnLocationChangedListener, LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	}
}
