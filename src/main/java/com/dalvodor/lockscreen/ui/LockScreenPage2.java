/*
 * Drives the lock screen's home page. After inflation it finds its views, applies the shared
 * typefaces and reads whether the joke button or the compass is shown. resume() refreshes the
 * clock, city, call and message counts and notification rows, then registers the time broadcasts
 * and, when enabled, the orientation sensor; pause() removes both registrations. The resumed flag
 * makes repeated calls harmless, so the pager listener, the screen-state callback and other
 * callers can all invoke them. Taps on the counts, the joke button and notification rows are
 * passed on through LockScreenActivity's static broadcast helpers.
 */
package com.dalvodor.lockscreen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.service.NotificationService;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The home page of the lock screen (index 1): clock, date, slide hint, city, missed calls and
 * unread messages, the collected QQ/WeChat notifications, and the joke button or the compass.
 * While another page shows, or the screen is off, it is paused: no clock updates, no sensor.
 */
public class LockScreenPage2 extends RelativeLayout implements View.OnClickListener, SensorEventListener {
	/**
	 * Shared by every instance and applied only in onFinishInflate, so a typeface set later
	 * reaches only pages inflated afterwards; null keeps the layout's own font.
	 */
	public static Typeface slidingTypeface;
	public static Typeface timeTypeface;
	public static Typeface dateTypeface;

	private Context context;
	private TextView timeText;
	private TextView dateText;
	private TextView slideText;
	private TextView cityText;
	private TextView missedCallText;
	private TextView unreadSmsText;
	private LinearLayout notificationList;
	private View jokeButton;
	private View compassView;
	private ImageView compassNeedle;

	private ViewPager viewPager;
	private ControlPanel controlPanel;
	/**
	 * True from a resume() that registered the receiver until the next pause(); it keeps the
	 * receiver from being registered twice or unregistered when it was never registered.
	 */
	private boolean resumed = false;
	private boolean jokeEnabled;
	private boolean compassEnabled;
	private SensorManager sensorManager;

	/**
	 * Fires on every minute tick and on clock or time-zone changes while resumed, redrawing both
	 * the time and the date.
	 */
	private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	public LockScreenPage2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		timeText = (TextView) findViewById(R.id.lock_time);
		dateText = (TextView) findViewById(R.id.lock_date);
		slideText = (TextView) findViewById(R.id.lock_slide_hint);
		cityText = (TextView) findViewById(R.id.lock_city);
		missedCallText = (TextView) findViewById(R.id.lock_missed_call);
		unreadSmsText = (TextView) findViewById(R.id.lock_unread_sms);
		notificationList = (LinearLayout) findViewById(R.id.lock_notification_list);
		jokeButton = findViewById(R.id.lock_joke_button);
		compassView = findViewById(R.id.lock_compass);
		compassNeedle = (ImageView) findViewById(R.id.lock_compass_needle);

		if (timeTypeface != null)
			timeText.setTypeface(timeTypeface);
		if (dateTypeface != null)
			dateText.setTypeface(dateTypeface);
		if (slidingTypeface != null)
			slideText.setTypeface(slidingTypeface);

		missedCallText.setOnClickListener(this);
		unreadSmsText.setOnClickListener(this);
		jokeButton.setOnClickListener(this);

		// Must run before the first resume(), which uses compassEnabled to decide whether to start
		// the sensor.
		readFeatures();
		updateTime();
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// Only leaving page 1 is handled here; returning to page 1 does not call resume() from
		// this listener.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position != 1)
					pause();
			}
		});
		// The listener fires only on later page changes, so a pager that is already on page 1
		// needs this explicit resume.
		if (viewPager.getCurrentItem() == 1)
			resume();
	}

	/** The control panel starts hidden; it shows once its apps line is loaded. */
	public void setControlPanel(ControlPanel ctrlPanel) {
		controlPanel = ctrlPanel;
		if (controlPanel != null)
			controlPanel.loadAppsLine(300);
	}

	public void onScreenStateChanged(boolean screenOn) {
		// With no pager set yet, the page is treated as in front, so turning the screen on resumes
		// it.
		if (!screenOn)
			pause();
		else if (viewPager == null || viewPager.getCurrentItem() == 1)
			resume();
	}

	public void pause() {
		if (!resumed)
			return;
		resumed = false;
		// unregisterReceiver throws if the receiver is not registered; the exception is swallowed
		// so pause always goes on to stop the sensor.
		try {
			context.unregisterReceiver(timeReceiver);
		} catch (Exception e) {
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/** Brings everything shown up to date and restarts the clock and the compass. */
	public void resume() {
		// A one-shot flag: it is cleared as soon as it is seen, so the feature preferences are
		// read again once for each time the flag is set, not on every resume.
		if (PreferenceHelper.getBoolean(context, "show_compass_button", false)) {
			PreferenceHelper.putBoolean(context, "show_compass_button", false);
			readFeatures();
		}
		// The shown data is refreshed on every call, even when already resumed; only the
		// registrations below are skipped.
		updateTime();
		updateCity();
		updateCounts();
		updateNotifications();
		if (resumed)
			return;
		resumed = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		context.registerReceiver(timeReceiver, filter);
		// The sensor starts only here, when moving from paused to resumed; a compass enabled while
		// already resumed starts at the next such change.
		if (compassEnabled) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			// A device may have no TYPE_ORIENTATION sensor; then no listener is registered and the
			// needle stays still.
			Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) : null;
			if (sensor != null)
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/** The joke button or, with the joke off, the compass; the settings keep them exclusive. */
	private void readFeatures() {
		jokeEnabled = PreferenceHelper.getBoolean(context, "enable_lock_joke", true);
		// With enable_lock_joke unset, the joke defaults to on and the compass is off; only when
		// the joke is off does enable_lock_compass (default on) decide.
		compassEnabled = !jokeEnabled && PreferenceHelper.getBoolean(context, "enable_lock_compass", true);
		jokeButton.setVisibility(jokeEnabled ? View.VISIBLE : View.GONE);
		compassView.setVisibility(compassEnabled ? View.VISIBLE : View.GONE);
		if (!compassEnabled && sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	private void updateTime() {
		long now = System.currentTimeMillis();
		// In 12-hour mode "h:mm" has no AM/PM marker, so 21:05 shows as "9:05".
		timeText.setText(DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm", new Date(now)));
		dateText.setText(DateUtils.formatDateTime(context, now,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR));
	}

	private void updateCity() {
		String city = LockScreenActivity.cachedCity;
		// The city comes from a static cache in LockScreenActivity; an empty or null value hides
		// the row instead of leaving a blank line.
		if (TextUtils.isEmpty(city)) {
			cityText.setVisibility(View.GONE);
		} else {
			cityText.setText(city);
			cityText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCounts() {
		int missedCalls = LockScreenActivity.getMissedCallCount(context);
		if (missedCalls > 0) {
			missedCallText.setText(context.getString(R.string.lock_missed_calls, missedCalls));
			missedCallText.setVisibility(View.VISIBLE);
		} else {
			missedCallText.setVisibility(View.GONE);
		}
		int unreadSms = LockScreenActivity.getUnreadSmsCount(context);
		if (unreadSms > 0) {
			unreadSmsText.setText(context.getString(R.string.lock_unread_sms, unreadSms));
			unreadSmsText.setVisibility(View.VISIBLE);
		} else {
			unreadSmsText.setVisibility(View.GONE);
		}
	}

	private void updateNotifications() {
		// Rows are rebuilt from scratch on every resume; the loop works on a copied snapshot of
		// the service's list.
		notificationList.removeAllViews();
		List<StatusBarNotification> notifications = new ArrayList<StatusBarNotification>(
				NotificationService.getFilteredNotifications());
		PackageManager pm = context.getPackageManager();
		float density = getResources().getDisplayMetrics().density;
		for (StatusBarNotification sbn : notifications) {
			// A failure on one notification skips only that row; the rows for the others are still
			// added.
			try {
				Bundle extras = sbn.getNotification().extras;
				CharSequence title = extras.getCharSequence("android.title");
				CharSequence text = extras.getCharSequence("android.text");
				TextView row = new TextView(context);
				// An empty title gives just the text; otherwise the row reads "title: text", e.g.
				// "Group: hi".
				row.setText(TextUtils.isEmpty(title) ? text : title + ": " + text);
				row.setTextColor(Color.WHITE);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				row.setSingleLine(true);
				row.setEllipsize(TextUtils.TruncateAt.END);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setBackgroundColor(0x66000000);
				// 10 dp in pixels, e.g. 20 px at density 2.0; it is used both for padding and for
				// the gap before the icon.
				int padding = (int) (10 * density);
				row.setPadding(padding, padding, padding, padding);
				row.setCompoundDrawablePadding(padding);
				try {
					// setCompoundDrawables uses the drawable's existing bounds, so they are set
					// first to 32 dp (64×64 px at density 2.0). A package that cannot be found
					// only leaves the row without an icon.
					Drawable icon = pm.getApplicationIcon(sbn.getPackageName());
					int size = (int) (32 * density);
					icon.setBounds(0, 0, size, size);
					row.setCompoundDrawables(icon, null, null, null);
				} catch (Exception e) {
				}
				row.setTag(sbn);
				row.setOnClickListener(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = (int) (4 * density);
				notificationList.addView(row, params);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == missedCallText) {
			LockScreenActivity.sendPhoneBroadcast(context);
		} else if (view == unreadSmsText) {
			LockScreenActivity.sendMessageBroadcast(context);
		} else if (view == jokeButton) {
			LockScreenActivity.sendShowJokeBroadcast(context);
		} else if (view.getTag() instanceof StatusBarNotification) {
			// The content intent is stored in the static field before the broadcast is sent, so
			// the field already holds this notification's intent when it goes out.
			LockScreenActivity.pendingAction = ((StatusBarNotification) view.getTag()).getNotification().contentIntent;
			LockScreenActivity.sendNotificationBroadcast(context);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0] is the azimuth in degrees from magnetic north; rotating by its negative
			// keeps the needle pointing north. Facing east (90), the needle turns 90 degrees
			// counter-clockwise.
			compassNeedle.setRotation(-event.values[0]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
