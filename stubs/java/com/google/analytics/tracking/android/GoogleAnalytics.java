/*
 * Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), which no registry here
 * serves: an analytics service. It sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * The tracking id is ignored, and each call gives a new Tracker.
	 */
	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
