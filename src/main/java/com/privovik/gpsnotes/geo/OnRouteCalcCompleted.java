/*
 * Callback pair signalling that a route calculation begins and delivering its resulting points.
 */
package com.privovik.gpsnotes.geo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public interface OnRouteCalcCompleted {
	void onRouteCompleted(ArrayList<LatLng> points);
	void onRouteCalcBegin();
}
