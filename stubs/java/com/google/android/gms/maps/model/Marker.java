/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no registry
 * here serves: a renderer backed by a server. Only the members the app calls; see GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String snippet;

	/**
	 * Public here; the real Marker comes only from addMarker.
	 */
	public Marker(LatLng position, String snippet) {
		this.position = position;
		this.snippet = snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
