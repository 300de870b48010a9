/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps), which no registry
 * here serves: a renderer backed by a server. Only the members the app calls; see GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment with a plain, empty view in place of the drawn map. */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	/** Null until the fragment is attached to its activity, as the real one is until ready. */
	public final GoogleMap getMap() {
		// The real getMap can stay null when Google Play services are missing; this one needs only
		// an attached activity.
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
	}
}
