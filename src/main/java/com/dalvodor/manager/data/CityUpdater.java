/*
 * Copies the stored location_city preference into LockScreenActivity's cached city, null when none
 * is stored, and stamps the time of this refresh.
 */
package com.dalvodor.manager.data;

import android.content.Context;

import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

/**
 * Brings the lock screen's city up to date with the one the location stored.
 */
public class CityUpdater {

	public static void update(Context context) {
		LockScreenActivity.cachedCity = PreferenceHelper.getString(context, "location_city", null);
		LockScreenActivity.lastLocationUpdateTime = System.currentTimeMillis();
	}
}
