/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), whose preferences part no registry here serves
 * and whose sources no longer build against this SDK: it hands on to Android's own class.
 */
package org.holoeverywhere.widget;

import android.content.Context;

/** makeText and show are Android's own. */
public class Toast extends android.widget.Toast {
	public Toast(Context context) {
		super(context);
	}
}
