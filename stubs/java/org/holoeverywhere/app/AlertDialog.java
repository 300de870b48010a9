/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), whose preferences part no registry here serves
 * and whose sources no longer build against this SDK: it hands on to Android's own class.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog {
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
