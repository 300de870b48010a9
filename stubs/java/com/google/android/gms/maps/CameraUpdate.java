/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no registry
 * here serves: a renderer backed by a server. Only the members the app calls; see GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes. */
public final class CameraUpdate {
	/**
	 * Public here; the real CameraUpdate exposes no target.
	 */
	public final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
