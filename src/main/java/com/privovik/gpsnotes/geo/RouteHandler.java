/*
 * Fetches a route between two points off the main thread. calculateRoute starts an AsyncTask that
 * tells the listener it has begun, then builds the directions query. RouteParser reads the reply
 * in the background, and the point list comes back to the listener on the UI thread.
 */
package com.privovik.gpsnotes.geo;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Asks the directions service for a route and hands its points to the listener on the UI thread.
 */
public class RouteHandler {
	private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/xml";
	private final OnRouteCalcCompleted listener;

	public RouteHandler(OnRouteCalcCompleted listener) {
		this.listener = listener;
	}

	/**
	 * Mode 1 is driving, any other mode walking.
	 */
	public void calculateRoute(final double startLat, final double startLon, final double endLat,
			final double endLon, final int mode) {
		new AsyncTask<Void, Void, ArrayList<LatLng>>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the request. When no route comes back, the listener
				// gets this call but no completion call.
				listener.onRouteCalcBegin();
			}

			@Override
			protected ArrayList<LatLng> doInBackground(Void... params) {
				// For example, from 48.8606,2.3376 to 48.8583,2.2945 with mode 1 this gives
				// ?origin=48.8606,2.3376&destination=48.8583,2.2945&sensor=true&mode=driving.
				String url = DIRECTIONS_URL + "?origin=" + startLat + "," + startLon
						+ "&destination=" + endLat + "," + endLon
						+ "&sensor=true&mode=" + (mode == 1 ? "driving" : "walking");
				return (ArrayList<LatLng>) new RouteParser(url).ParseRoute();
			}

			@Override
			protected void onPostExecute(ArrayList<LatLng> points) {
				// RouteParser gives null when the reply holds no route.
				if (points != null) {
					listener.onRouteCompleted(points);
				}
			}
		}.execute();
	}
}
