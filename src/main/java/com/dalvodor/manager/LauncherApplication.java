/*
 * Runs the app's one-time startup work by passing this Application to AppInitializer once the
 * framework has set it up.
 */
package com.dalvodor.manager;

import android.app.Application;

import com.dalvodor.manager.util.AppInitializer;

/**
 * The app's process start: readies the service, PIN tones, typefaces, location and preview once.
 */
public class LauncherApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.start(this);
	}
}
