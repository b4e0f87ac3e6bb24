/*
 * Records when a lock-screen screen comes to the front or leaves it, and stores the time of the
 * very first start.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;

import com.dalvodor.wallpaper.prefs.PreferenceHelper;

/**
 * Tracks whether a lock-screen screen is in front: start when one resumes, stop when it pauses.
 * The first start ever stores the time in "show_guide_time1", from which the lock screen measures
 * how long it has been in use (missed calls and unread messages show after the first hour).
 */
public class LockScreenTracker {
	private static boolean tracking = false;

	public static synchronized void start(Context context) {
		tracking = true;
		// Zero means unset, so the time is written once and later starts leave it unchanged.
		if (PreferenceHelper.getLong(context, "show_guide_time1", 0) == 0) {
			PreferenceHelper.putLong(context, "show_guide_time1", System.currentTimeMillis());
		}
	}

	public static synchronized void stop() {
		tracking = false;
	}
}
