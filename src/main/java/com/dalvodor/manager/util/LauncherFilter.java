/*
 * Decides which launcher entries are hidden. An entry is hidden when it has an empty label and is
 * this app's com.android.launcher3.Launcher class, when it belongs to this app's package and its
 * title equals application_name, or when its package is listed in hiddenPackages.
 * isHiddenComponent passes a null title, so the title rule never matches for it.
 */
package com.dalvodor.manager.util;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.launcher3.bv;
import com.dalvodor.launcher.R;

public class LauncherFilter {
	
	/**
	 * Empty, so the package loop below never matches.
	 */
	private static String[] hiddenPackages = {};

	public static boolean isHiddenComponent(Context context, ComponentName componentName, CharSequence component) {
		if (TextUtils.isEmpty(component)) {
			String packageName = componentName.getPackageName();
	        String className = componentName.getClassName();
	        if (context.getPackageName().equals(packageName) && 
	        		className.equals("com.android.launcher3.Launcher")) {
	        	return true;
	        }
		}
		return isHiddenApp(context, componentName.getPackageName(), null);
	}
	
	public static boolean isHiddenItem(Context context, bv item) {
		try {
			// Any exception while reading the item counts as not hidden.
			return isHiddenApp(context, item.b(), item.q);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isHiddenApp(Context context, String packageName, CharSequence title) {
		if (context.getApplicationContext().getPackageName().equals(packageName)) {
			if (context.getResources().getString(R.string.application_name).equals(title)) {
				return true;
			}
		}
		for (int i = 0; i < hiddenPackages.length; ++i) {
		     if (hiddenPackages[i].equals(packageName)) {
		        return true;
		     }
		}
		return false;
	}
}
