/*
 * Lets the user switch away from this launcher as home app. isDefaultHome resolves the home intent
 * the way the home key would and checks the package. showHomePicker clears this package's saved
 * default and then starts a chooser. onCreate just runs the picker and finishes without showing
 * any screen of its own.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The "exit" launcher shortcut: asks the user to choose the home app, then finishes.
 */
public class HomePickerActivity extends Activity {

	/**
	 * True when this app's home screen answers the home key by default.
	 */
	public static boolean isDefaultHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY resolves the activity the home key would open, so a match on this
		// package means it is the current default.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null
				&& context.getPackageName().equals(info.activityInfo.packageName);
	}

	/**
	 * Drops this app's default-home choice and opens the system's home app chooser (the home
	 * settings screen where it exists, else the home intent's own chooser).
	 */
	public static void showHomePicker(Context context) {
		// Clearing the saved choice first makes the system ask again instead of reopening this app
		// at once.
		context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Settings.ACTION_HOME_SETTINGS);
		} else {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
		}
		// NEW_TASK is required because the context may be a non-activity context such as the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showHomePicker(this);
		// Finishing right away keeps this activity out of the back stack, so only the chooser
		// remains.
		finish();
	}
}
