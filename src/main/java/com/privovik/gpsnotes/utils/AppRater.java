/*
 * Counts launches in the apprater preferences. Once the launch count and the days since the first
 * launch both reach their limits, it shows a rating dialog. The count and the first-launch time
 * are committed on every call before the check. The rate and decline buttons set dontshowagain, so
 * later calls return at once. "Remind me later" leaves the flag unset, so the dialog returns on
 * the next launch.
 */
package com.privovik.gpsnotes.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.privovik.gpsnotes.R;

import org.holoeverywhere.app.AlertDialog;

/**
 * Asks once to rate the app, after enough launches and days.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public void app_launched(final Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();

		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no launch has been recorded yet. The first call stamps the current time, and
		// later calls keep that stamp.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		editor.commit();

		// Both limits must hold. With a first launch at time T, a seventh launch at T plus two
		// days shows nothing, and an eighth launch at T plus three days shows the dialog.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			String appName = mContext.getString(R.string.app_name);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Rate " + appName);
			builder.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!");
			builder.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean("dontshowagain", true).commit();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + mContext.getPackageName())));
				}
			});
			builder.setNeutralButton("Remind me later", null);
			builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean("dontshowagain", true).commit();
				}
			});
			builder.show();
		}
	}
}
