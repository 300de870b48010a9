/*
 * Builds MainActivity through create, start and resume, and optionally pushes one GPS fix into the
 * shadow LocationManager. It then idles the main looper so that posted work and the fix land
 * before anything is read. The output is the action bar's title and subtitle, then each tab with
 * the selected one starred. After that, print walks the visible view tree under MainContent and
 * reports text and images. Last comes the message of the latest dialog, if it is still showing.
 */
package com.privovik.gpsnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on Robolectric, its host here: it creates, starts and resumes MainActivity, as a
 * phone does when its icon is tapped, and prints what the screen then shows. Given -Dlat and
 * -Dlon, it first feeds them as a GPS fix, as the device would.
 * Run: mvn -q test -Dtest=Launcher [-Dlat=48.8583 -Dlon=2.2945]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		// The device's clock shows the time of day, as a phone's does.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both properties are needed; one alone feeds no fix, and a value that is not a number
		// throws NumberFormatException.
		if (System.getProperty("lat") != null && System.getProperty("lon") != null) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(System.getProperty("lat")));
			fix.setLongitude(Double.parseDouble(System.getProperty("lon")));
			// The fix carries a fixed 10 m accuracy and the current time.
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			// simulateLocation hands the fix to the listeners registered with this
			// LocationManager.
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		}
		// Runs the main looper's queued tasks, so work posted during start, and the fix's
		// delivery, happen before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		System.out.println("== " + bar.getTitle() + " / " + bar.getSubtitle());
		for (int i = 0; i < bar.getTabCount(); i++) {
			ActionBar.Tab tab = bar.getTabAt(i);
			// Each tab prints as [*] or [ ] followed by its text, for example "[*] GPS" for the
			// selected tab.
			System.out.println("[" + (tab == bar.getSelectedTab() ? "*" : " ") + "] " + tab.getText());
		}
		// Only the content area is walked; the action bar was already printed above.
		print(activity.findViewById(R.id.MainContent));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be one already dismissed, so only a showing one is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}

	private static void print(View view) {
		// Hidden and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without a positive id print with an empty name, for example ": 22 mph".
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// TextView is tested first, so buttons and other TextView subclasses print their text. An
		// ImageView without a drawable prints nothing, and other views that are not groups are
		// ignored.
		if (view instanceof TextView) {
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(name + ": [image]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
