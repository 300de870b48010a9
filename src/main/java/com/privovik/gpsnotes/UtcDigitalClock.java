/*
 * Keeps a text view showing the current UTC time. A runnable rewrites the text and then reposts
 * itself for the next second. Attaching the view to a window starts that loop, and detaching it
 * removes the pending callback, which stops it.
 */
package com.privovik.gpsnotes;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Like DigitalClock, but shows the time in UTC. It ticks each second while attached to a window.
 */
public class UtcDigitalClock extends TextView {
	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			// The format is chosen on every tick, so a change to the device's 24-hour setting
			// shows within a second.
			SimpleDateFormat format = new SimpleDateFormat(
					DateFormat.is24HourFormat(getContext()) ? "k:mm:ss" : "h:mm:ss aa");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			setText(format.format(new Date()));
			// Waits until the next whole second. At 10:00:00.250 the delay is 1000 − 250 = 750 ms,
			// so the text changes on the second boundary.
			postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
		}
	};

	public UtcDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mTicker);
	}
}
