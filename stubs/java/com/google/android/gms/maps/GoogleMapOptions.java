/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no registry
 * here serves: a renderer backed by a server. Only the members the app calls; see GoogleMap.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	/**
	 * The flag is ignored here.
	 */
	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		return this;
	}
}
