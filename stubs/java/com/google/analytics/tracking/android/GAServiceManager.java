/*
 * Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), which no registry here
 * serves: an analytics service. It sends nothing.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Empty here, so nothing is sent; the real dispatch sends queued hits.
	 */
	public void dispatch() {
	}
}
