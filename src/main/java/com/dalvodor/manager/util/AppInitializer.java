/*
 * Starts the app's background pieces: AlwaysService, a preview refresh, an asynchronous preload of
 * lock screen resources and a cache trim. PreloadTask fills static fields on LockScreenActivity
 * and LockScreenPage2 only while they are still null, so later runs reuse what was loaded. Its
 * background step refreshes the panel and loads sounds and typefaces; its UI-thread step then
 * initialises location and the notification manager.
 */
package com.dalvodor.manager.util;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.lockscreen.preview.PreviewLoader;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.lockscreen.ui.LockScreenPage2;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.wallpaper.data.CacheManager;

public class AppInitializer {
	/**
	 * Starts true and is never changed here.
	 */
	public static boolean resourcesPreloaded = true;
	
	private static class PreloadTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Whatever context is passed to start is held until the task finishes.
		 */
		private Context appContext;
		
		public PreloadTask(Context context) {
			appContext = context;
		}

        /**
         * Runs on the background thread through doInBackground; an exception stops the remaining
         * loads silently, and the result is always false.
         */
        protected Boolean preload(String... parms) {
        	try {
				LockScreenPanelHelper.refreshPanel(appContext);
				FloatWindowControl.show(appContext, false);				
				if (LockScreenActivity.soundPool == null) {
					// Ten streams on STREAM_SYSTEM; raw resources dtmf1 to dtmf10 are loaded into
					// soundIds indexes 0 to 9, so dtmf3 lands at index 2.
					LockScreenActivity.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
					LockScreenActivity.soundIds = new int[10];
					for (int i = 1; i <= 10; i++) {
						int resId = appContext.getResources().getIdentifier("dtmf" + i, "raw", appContext.getPackageName());
						LockScreenActivity.soundIds[i - 1] = LockScreenActivity.soundPool.load(appContext, resId, 1000);
					}								
				}
				// Each typeface is read from assets only once per process.
				if (LockScreenPage2.slidingTypeface == null) {
					LockScreenPage2.slidingTypeface = Typeface.createFromAsset(appContext.getAssets(), "sliding.otf");
				}
				if (LockScreenPage2.timeTypeface == null) {
					LockScreenPage2.timeTypeface = Typeface.createFromAsset(appContext.getAssets(), "time.ttf");
				}
				if (LockScreenPage2.dateTypeface == null) {
					LockScreenPage2.dateTypeface = Typeface.createFromAsset(appContext.getAssets(), "date.ttf");
				}			
			} catch (Exception e) {}
        	return false;
        }

        /**
         * Runs on the UI thread after preload; any failure is printed and ignored.
         */
        protected void finishPreload(Boolean result) {
        	super.onPostExecute(result);
        	try {
        		LockScreenActivity.initLocation(appContext);
				LockNotificationManager.getInstance(appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

		@Override
		protected Boolean doInBackground(String... parms) {
			return preload(parms);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			finishPreload(result);
		}
	}
	
	public static void start(Context context) {
		// The service is started before the preload is queued, and the cache trim is requested
		// right after the task is queued.
		AlwaysService.start(context);
		PreviewLoader.refreshIfChanged(context);
		PreloadTask task = new PreloadTask(context);
		task.execute();
		CacheManager.trimCache(context, true);
	}
}
