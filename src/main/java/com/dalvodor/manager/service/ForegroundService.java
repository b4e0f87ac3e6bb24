/*
 * Each start posts a blank notification under NOTIFICATION_ID with startForeground and removes it
 * at once with stopForeground(true). It then stops the service and asks not to be restarted. Any
 * exception along the way is ignored, so stopSelf still runs.
 */
package com.dalvodor.manager.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Takes AlwaysService's foreground notification id and removes it again, so AlwaysService stays in
 * the foreground with no icon in the status bar; then stops itself.
 */
public class ForegroundService extends Service {
	static final int NOTIFICATION_ID = 10101;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Notification notification = new Notification();
			notification.setLatestEventInfo(this, "", "",
					PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
			startForeground(NOTIFICATION_ID, notification);
			stopForeground(true);
		} catch (Exception e) {}
		stopSelf();
		return START_NOT_STICKY;
	}
}
