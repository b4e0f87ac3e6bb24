/*
 * One instance per process holds the line in memory. load fills it from a comma-joined preference
 * string, save writes it back, and refresh drops entries that can no longer be launched and lists
 * every launcher app whose package is not in the line. The getters hand out the live lists, which
 * are never replaced, so a change made through them stays in memory and is stored only when save
 * runs.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lock screen's line of apps ("pkg" or "pkg@class" each), kept in preferences, and the apps
 * left out of it, which the picker shows in its grid. The line is one list shared by the lock
 * screen and the picker (getApps and getVisibleApps return the same list).
 */
public class AppListState {
	private static final String KEY_APPS = "lock_apps_list";
	private static final String KEY_SCROLL_X = "lock_apps_scroll_x";

	private static AppListState instance;

	private Context context;
	private ArrayList<String> apps = new ArrayList<String>();
	private ArrayList<String> hiddenApps = new ArrayList<String>();
	private int scrollX;

	private AppListState(Context context) {
		// The instance lives as long as the process, so the application context is kept rather
		// than an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		load();
	}

	/**
	 * synchronized, so first calls from two threads get the same instance; the context of the
	 * first call is the one kept.
	 */
	public static synchronized AppListState getInstance(Context context) {
		if (instance == null) {
			instance = new AppListState(context);
		}
		return instance;
	}

	/** "pkg@class" gives "pkg"; a plain package name is returned as it is. */
	public static String toPackageName(String app) {
		if (app == null)
			return null;
		int index = app.indexOf('@');
		return index >= 0 ? app.substring(0, index) : app;
	}

	public ArrayList<String> getApps() {
		return apps;
	}

	public ArrayList<String> getVisibleApps() {
		return apps;
	}

	public ArrayList<String> getHiddenApps() {
		return hiddenApps;
	}

	public int getScrollX() {
		return scrollX;
	}

	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}

	/** Reads the stored line and scroll position into the shared list. */
	public void load() {
		// Cleared rather than replaced, so holders of getApps see the reloaded line. Empty pieces
		// and repeats are skipped: "a,,b,a" gives [a, b].
		apps.clear();
		String stored = PreferenceHelper.getString(context, KEY_APPS, "");
		if (!TextUtils.isEmpty(stored)) {
			for (String app : stored.split(",")) {
				if (!TextUtils.isEmpty(app) && !apps.contains(app)) {
					apps.add(app);
				}
			}
		}
		scrollX = PreferenceHelper.getInt(context, KEY_SCROLL_X, 0);
	}

	public void save() {
		// The join mirrors the split in load, so an entry must not contain a comma.
		PreferenceHelper.putString(context, KEY_APPS, TextUtils.join(",", apps));
		PreferenceHelper.putInt(context, KEY_SCROLL_X, scrollX);
	}

	/** Reloads the stored line and rebuilds the list of the launchable apps not in it. */
	public void reset() {
		load();
		refresh();
	}

	/** Drops apps that are no longer installed and rebuilds the apps left out of the line. */
	public void refresh() {
		boolean changed = false;
		// Walks backwards so that removing index i does not shift the entries still to be checked.
		for (int i = apps.size() - 1; i >= 0; i--) {
			if (!isAvailable(apps.get(i))) {
				apps.remove(i);
				changed = true;
			}
		}
		if (changed) {
			save();
		}

		hiddenApps.clear();
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			// Sorted by label, so the picker's grid is alphabetical. A package with several
			// launcher activities is listed only once.
			Collections.sort(infos, new ResolveInfo.DisplayNameComparator(pm));
			for (ResolveInfo info : infos) {
				String packageName = info.activityInfo.packageName;
				// containsPackage compares package parts, so an app that is in the line as
				// pkg@class is also left out of the grid.
				if (!hiddenApps.contains(packageName) && !containsPackage(packageName)) {
					hiddenApps.add(packageName);
				}
			}
		} catch (Exception e) {
		}
	}

	/** Whether the app ("pkg" or "pkg@class") is installed and can be launched. */
	public boolean isAvailable(String app) {
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = toPackageName(app);
			// A pkg@class entry must resolve to that exact activity, while a plain package only
			// needs a launch intent. A null entry throws and counts as not available.
			if (app.indexOf('@') >= 0) {
				Intent intent = new Intent();
				intent.setClassName(packageName, app.substring(app.indexOf('@') + 1));
				return pm.resolveActivity(intent, 0) != null;
			}
			return pm.getLaunchIntentForPackage(packageName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean containsPackage(String packageName) {
		for (String app : apps) {
			if (packageName.equals(toPackageName(app))) {
				return true;
			}
		}
		return false;
	}
}
