/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), whose preferences part no registry here serves
 * and whose sources no longer build against this SDK: it hands on to Android's own class.
 */
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}
}
