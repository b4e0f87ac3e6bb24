/*
 * Builds a list of every launcher activity, with package, class and label, on a background thread.
 * It publishes the list into LockScreenActivity's static fields on the main thread. load uses a
 * class-wide flag, set under the class lock and cleared in onPostExecute, to guard against
 * overlapping runs. A call made while a load is in flight is dropped, not queued.
 */
package com.dalvodor.manager.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.dalvodor.lockscreen.activity.LockScreenActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the launchable apps into LockScreenActivity.appList off the main thread and stamps
 * LockScreenActivity.lastAppListTime when done.
 */
public class AppListLoader extends AsyncTask<Void, Void, ArrayList<AppListLoader.AppInfo>> {
	/**
	 * Guarded by the class lock; true from the moment load starts a task until that task publishes
	 * its result.
	 */
	private static boolean loading = false;
	private Context context;

	public static class AppInfo {
		public String packageName;
		public String className;
		public String label;

		public AppInfo(String packageName, String className, String label) {
			this.packageName = packageName;
			this.className = className;
			this.label = label;
		}
	}

	private AppListLoader(Context context) {
		// Keeps the application context rather than the caller's, so no activity is referenced
		// while the task runs.
		this.context = context.getApplicationContext();
	}

	public static synchronized void load(Context context) {
		if (!loading) {
			loading = true;
			new AppListLoader(context).execute();
		}
	}

	@Override
	protected ArrayList<AppInfo> doInBackground(Void... params) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo info : infos) {
				CharSequence label = info.loadLabel(pm);
				apps.add(new AppInfo(info.activityInfo.packageName, info.activityInfo.name,
						label != null ? label.toString() : info.activityInfo.packageName));
			}
		} catch (Exception e) {
		}
		// If the query throws, the list holds whatever was added before the failure, possibly
		// nothing, and it is still published.
		return apps;
	}

	@Override
	protected void onPostExecute(ArrayList<AppInfo> apps) {
		// onPostExecute runs on the main thread, so readers there see the whole new list swapped
		// in at once.
		LockScreenActivity.appList = apps;
		LockScreenActivity.lastAppListTime = System.currentTimeMillis();
		// Reset under the same lock load takes, so the next load call can start a fresh run.
		synchronized (AppListLoader.class) {
			loading = false;
		}
	}
}
