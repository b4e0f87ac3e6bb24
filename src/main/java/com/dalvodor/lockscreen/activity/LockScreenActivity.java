package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.Launcher;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.preview.PreviewLoader;
import com.dalvodor.lockscreen.ui.ControlPanel;
import com.dalvodor.lockscreen.ui.FloatWebViewLayout;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.lockscreen.ui.LockScreenTracker;
import com.dalvodor.lockscreen.ui.LockScreenView;
import com.dalvodor.lockscreen.ui.ScrollAppsLine;
import com.dalvodor.lockscreen.ui.SlidingUpPanelLayout;
import com.dalvodor.manager.activity.HomePickerActivity;
import com.dalvodor.manager.data.AppListLoader;
import com.dalvodor.manager.data.CityUpdater;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.third.blur.BlurredBackgroundView;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.CursorUtils;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.util.ArrayList;
import java.util.List;

public class LockScreenActivity extends Activity {
	private static final String ACTION_LOCKSCREEN_UNLOCK = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_UNLOCK";
	private static final String ACTION_LOCKSCREEN_PHONE = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_PHONE";
	private static final String ACTION_LOCKSCREEN_MESSAGE = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_MESSAGE";
	private static final String ACTION_LOCKSCREEN_CAMERA = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_CAMERA";
	private static final String ACTION_LOCKSCREEN_APP_CLICK = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_APP_CLICK";
	private static final String ACTION_LOCKSCREEN_APP_LONGCLICK = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_APP_LONGCLICK";
	private static final String ACTION_LOCKSCREEN_NOTIFICATION = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_NOTIFICATION";
	private static final String ACTION_LOCKSCREEN_SHOWJOKE = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_SHOWJOKE";
	private static final String ACTION_LOCKSCREEN_SHOWNEWS = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_SHOWNEWS";
	private static final String ACTION_LOCKSCREEN_HIDENEWS = "com.dalvodor.wallpaper.ACTION_LOCKSCREEN_HIDENEWS";
	public static final String PARAM_LOCKSCREEN_LAUNCH = "Lockscreen";
	private static final long MAX_CALL_WAIT_TIME_MILLIS = 60 * 1000;
	public static SoundPool soundPool;
	public static int[] soundIds;
	private static boolean awaitingUnlock = false;
	private static String jokeText = null;
	public static long lastCallCheckTime = 0;
	public static boolean isResumed = false;
	public static PendingIntent pendingAction = null;
	public static long lastAppListTime = 0;
	public static ArrayList<AppListLoader.AppInfo> appList = null;
	public static long lastLocationUpdateTime = 0;
	public static long lastLocateTime = 0L;
	public static String cachedCity = null;
	private static LocationClient locator = null;
	private View blurView;
	private Handler handler;
	private ImageView wallpaperView;
	private LockScreenView lockScreenView;
	private LockScreenReceiver receiver;
	private int pendingCode = 0;
	private String pendingInfo;
	private SlidingUpPanelLayout slidingPanel;
	private ControlPanel controlPanel;
	private FloatWebViewLayout newsLayout;
	private View newsView;
	private View jokeView;
	private ScrollView jokeScroll;

	public static synchronized void loadJokes(Context context) {
		if (null == LockScreenActivity.jokeText) {
			int load_divisor = PreferenceHelper.getInt(context, "jokes_load_divisor", 1111);
			if (load_divisor > 5) {
				load_divisor = 5;
				PreferenceHelper.putInt(context, "jokes_load_divisor", 5);
			} else if (load_divisor <= 0)
				load_divisor = 1;
			String[] joke_arrays = context.getResources().getStringArray(R.array.joke_arrays);
			StringBuffer sb = new StringBuffer();
			for (int i = 0, totalLen = joke_arrays.length / load_divisor; i < totalLen; i++) {
				sb.append("\n\n");
				sb.append(joke_arrays[i]);
				sb.append("\n");
			}
			LockScreenActivity.jokeText = sb.toString();
		}
	}

	public static void playPasswordSound(Context context, int number) {
		if (LockScreenActivity.soundPool == null || LockScreenActivity.soundIds == null)
			return;
		if (number < 0 || number > 9)
			return;
		float volume = PreferenceHelper.getInt(context, "password_volume", 10) * 1.0f / 400;
		LockScreenActivity.soundPool.play(LockScreenActivity.soundIds[number], volume, volume, 1000, 0, 1);
	}

	/**
	 * Shortly after an app was started, unlock and cancel the lock screen notifications.
	 */
	private static void onAppLaunched(final Context context, View unlockView, String className, String logEvent) {
		unlockView.postDelayed(new Runnable() {
			@Override
			public void run() {
				LockScreenActivity.sendUnlockBroadcast(context);
				LockNotificationManager lnm = LockNotificationManager.getInstance(context);
				lnm.cancelAll();
			}
		}, 168);
	}

	public static void launchApp(Context context, View unlockView, String className, boolean fromClick) {
		try {
			if (null != className && !fromClick && LockScreenActivity.isResumed && !className.contains("AppPickerActivity") && isPinOrFingerEnabled(context)) {
				Intent intent1 = new Intent(ACTION_LOCKSCREEN_APP_CLICK);
				intent1.putExtra("info", className);
				context.sendBroadcast(intent1);
			} else {
				String[] strings = className.split("@");
				Intent intent = new Intent();
				if (strings.length == 2) {
					intent.setClassName(strings[0], strings[1]);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(intent);
				} else {
					PackageManager pm = context.getPackageManager();
					intent = pm.getLaunchIntentForPackage(className);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(intent);
				}
				if (null != unlockView) {
					onAppLaunched(context, unlockView, strings[0], "cp_click_app_shortcut");
				} else {
					LockScreenActivity.unlockAndCleanup(context);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void sendShowNews(Context context, String urlString) {
		Intent intent = new Intent(ACTION_LOCKSCREEN_SHOWNEWS);
		intent.putExtra("url", urlString);
		context.sendBroadcast(intent);
	}

	private void setNewsVisible(boolean visible) {
		if (null != newsView) {
			if (visible) {
				newsView.setVisibility(View.VISIBLE);
			} else if (!visible) {
				newsView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether more than the given time (one hour when 0) has passed since the
	 * guide was first shown.
	 */
	public static boolean shouldShowGuide(Context context, long thresholdMillis) {
		if (thresholdMillis == 0) {
			thresholdMillis = 60 * 60 * 1000L;
		}
		long showTime = PreferenceHelper.getLong(context, "show_guide_time1", 0);
		long lockedTime = 0;
		if (showTime != 0) {
			lockedTime = System.currentTimeMillis() - showTime;
		}
		if (lockedTime > thresholdMillis) {
			return true;
		}
		return false;
	}

	public static boolean isIntentResolvable(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return (list != null && list.size() > 0);
	}

	public static synchronized void initLocation(final Context context) {
		if (null == locator && WallpaperHelper.isChineseLanguage(context)) {
			locator = new LocationClient(context);
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			option.setCoorType("gcj02");
			option.setScanSpan(999);
			option.setIsNeedAddress(true);
			option.setOpenGps(false);
			locator.setLocOption(option);
			locator.registerLocationListener((new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation bdLocation) {
					if (null != bdLocation) {
						String city = bdLocation.getCity();
						if (!TextUtils.isEmpty(city)) {
							PreferenceHelper.putString(context, "location_fullcity", city);
							if (city.endsWith("市"))
								city = city.substring(0, city.length() - 1);
							PreferenceHelper.putString(context, "location_city", city);
							CityUpdater.update(context);
						}
						if (null != locator && locator.isStarted()) {
							locator.stop();
						}
					}
				};
			}));
		}
	}

	public static void longClickApp(Context context, View unlockView, String className, boolean fromClick) {
		try {
			if (null != className && !fromClick && LockScreenActivity.isResumed && isPinOrFingerEnabled(context)) {
				Intent intent1 = new Intent(ACTION_LOCKSCREEN_APP_LONGCLICK);
				intent1.putExtra("info", className);
				context.sendBroadcast(intent1);
			} else {
				String[] strings = className.split("@");
				Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				i.setData(Uri.fromParts("package", strings[0], null));
				if (isIntentResolvable(context, i)) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(i);
					onAppLaunched(context, unlockView, strings[0], "cp_long_click_app_shortcut");
				}
			}
		} catch (Exception e) {
		}
	}

	private void showNewsUrl(final String url) {
		if (null == newsView) {
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.lock_main);
			newsView = View.inflate(this, R.layout.weather_float_web_layout, null);
			frameLayout.addView(newsView);
			newsLayout = (FloatWebViewLayout) newsView.findViewById(R.id.layout_weather_float_web_content);
			newsView.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						newsLayout.loadUrl(url);
					} catch (Exception e) {
					}
				}
			}, 100L);
		} else
			newsLayout.loadUrl(url);
	}

	private void setJokeVisible(boolean jokeVisible) {
		if (null != jokeView) {
			if (jokeVisible) {
				jokeView.setVisibility(View.VISIBLE);
				slidingPanel.setVisibility(View.GONE);
			} else if (!jokeVisible) {
				jokeView.setVisibility(View.GONE);
				slidingPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	public static synchronized void tryStartLockScreen(Context context) {
		try {
			if (PreferenceHelper.getBoolean(context, "enable_lockscreen", true) && !isPhoneBusy(context)) {
				if (!LockScreenActivity.isResumed) {
					LockScreenActivity.awaitingUnlock = true;
					Intent intentLockScreen = new Intent(context, LockScreenActivity.class);
					intentLockScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentLockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentLockScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentLockScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentLockScreen.putExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, true);
					context.startActivity(intentLockScreen);
				}
			}
		} catch (Exception ex) {
		}
	}

	public static void sendUnlockBroadcast(Context context) {
		LockScreenActivity.awaitingUnlock = false;
		Intent intent = new Intent(ACTION_LOCKSCREEN_UNLOCK);
		context.sendBroadcast(intent);
	}

	public static void unlockAndCleanup(final Context context) {
		sendUnlockBroadcast(context);
		LockNotificationManager lnm = LockNotificationManager.getInstance(context);
		lnm.cancelAll();
		LockSettingsActivity.playUnlockSound(context, false);
	}

	private void setupJokeView() {
		if (null == jokeView) {
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.lock_main);
			jokeView = View.inflate(this, R.layout.lock_joke_layout, null);
			frameLayout.addView(jokeView);
			jokeScroll = (ScrollView) jokeView.findViewById(R.id.joke_scrollview);
			LockScreenActivity.loadJokes(this);
			final TextView jokeTextView = (TextView) jokeView.findViewById(R.id.joke_text);
			jokeTextView.setText(LockScreenActivity.jokeText);
			jokeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setJokeVisible(false);
					int load_divisor = PreferenceHelper.getInt(LockScreenActivity.this, "jokes_load_divisor", 5);
					if (load_divisor > 0) {
						try {
							View childView_1 = jokeScroll.getChildAt(0);
							int height_1 = childView_1.getHeight();
							int height_2 = jokeScroll.getScrollY();
							if (height_1 / 4 < height_2 / 3) {
								LockScreenActivity.jokeText = null;
								if (load_divisor > 5)
									load_divisor = 5;
								PreferenceHelper.putInt(LockScreenActivity.this, "jokes_load_divisor", --load_divisor);
								LockScreenActivity.loadJokes(LockScreenActivity.this);
								jokeTextView.setText(LockScreenActivity.jokeText);
							}
						} catch (Exception ex) {
						}
					}
				}
			});
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						int scrollIndex = PreferenceHelper.getInt(LockScreenActivity.this, "joke_list_index", 0);
						jokeScroll.scrollTo(0, scrollIndex);
					} catch (Exception ex) {
					}
				}
			}, 1L);
		}
	}

	public static boolean isPhoneBusy(Context ctx) {
		boolean state = false;
		TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null && telMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			state = true;
		} else if (lastCallCheckTime != 0) {
			long diffTime = System.currentTimeMillis() - lastCallCheckTime;
			if (diffTime > MAX_CALL_WAIT_TIME_MILLIS) { // call time out, end
				lastCallCheckTime = 0;
			} else
				state = true;
		}
		return state;
	}

	@SuppressWarnings("deprecation")
	public static int getMissedCallCount(Context context) {
		Cursor cursor = null;
		try {
			if (!shouldShowGuide(context, 0)) {
				return 0;
			}
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(android.provider.CallLog.Calls.CONTENT_URI, new String[] { android.provider.CallLog.Calls.TYPE }, " type=? and new=?", new String[] { android.provider.CallLog.Calls.MISSED_TYPE + "", "1" }, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
			int ret = cursor.getCount();
			return ret;
		} catch (Exception e) {
			return 0;
		} finally {
			CursorUtils.close(cursor);
		}
	}

	private void setupViews() {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.lock_main);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			blurView = new BlurredBackgroundView(this);
			blurView.setAlpha(0);
			frameLayout.addView(blurView);
			((BlurredBackgroundView) blurView).setBlurredView(wallpaperView);
		}
		slidingPanel = (SlidingUpPanelLayout) View.inflate(this, R.layout.lock_slidingup_layout, null);

		lockScreenView = (LockScreenView) slidingPanel.findViewById(R.id.lockscreen_view);
		lockScreenView.setLockScreenActivity(this);
		lockScreenView.setSlidingUpPanel(slidingPanel);
		controlPanel = (ControlPanel) slidingPanel.findViewById(R.id.control_panel);
		slidingPanel.setPanelSlideListener(controlPanel);
		lockScreenView.setControlPanel(controlPanel);
		if (null != blurView) {
			controlPanel.setLockScreenActivity(this);
		}

		frameLayout.addView(slidingPanel);

		receiver = new LockScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOCKSCREEN_UNLOCK);
		filter.addAction(ACTION_LOCKSCREEN_PHONE);
		filter.addAction(ACTION_LOCKSCREEN_MESSAGE);
		filter.addAction(ACTION_LOCKSCREEN_CAMERA);
		filter.addAction(ACTION_LOCKSCREEN_APP_CLICK);
		filter.addAction(ACTION_LOCKSCREEN_APP_LONGCLICK);
		filter.addAction(ACTION_LOCKSCREEN_NOTIFICATION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ACTION_LOCKSCREEN_SHOWJOKE);
		filter.addAction(ACTION_LOCKSCREEN_SHOWNEWS);
		filter.addAction(ACTION_LOCKSCREEN_HIDENEWS);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(receiver, filter, "com.dalvodor.launcher.permission.LOCKSCREEN", null);

		String cityName = PreferenceHelper.getString(getApplicationContext(), "location_city", null);
		long timeDiff = System.currentTimeMillis() - LockScreenActivity.lastLocateTime;
		if (timeDiff > 24 * 60 * 60 * 1000L) {
			this.refreshLocation();
		} else if (timeDiff > 3 * 60 * 60 * 1000L && TextUtils.isEmpty(cityName)) {
			this.refreshLocation();
		} else {
			if (TextUtils.isEmpty(LockScreenActivity.cachedCity) && System.currentTimeMillis() - lastLocationUpdateTime > 10 * 60 * 1000L) {
				// 每10分钟更新
				CityUpdater.update(this);
			} else if (System.currentTimeMillis() - LockScreenActivity.lastLocationUpdateTime > 60 * 60 * 1000L) {
				// 每一小时更新
				CityUpdater.update(this);
			}
		}

		timeDiff = System.currentTimeMillis() - LockScreenActivity.lastAppListTime;
		if (timeDiff > 60 * 60 * 1000L || (timeDiff > 10 * 60 * 1000L && (null == appList || appList.size() == 0)))
			AppListLoader.load(this);
	}

	public static int getUnreadSmsCount(Context context) {
		Cursor cursor = null;
		try {
			if (!shouldShowGuide(context, 0)) {
				return 0;
			}
			cursor = context.getApplicationContext().getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and read = 0", null, null);
			int ret = cursor.getCount();
			return ret;
		} catch (Exception e) {
			return 0;
		} finally {
			CursorUtils.close(cursor);
		}
	}

	private void refreshLocation() {
		lastLocateTime = System.currentTimeMillis();
		if (null == locator) {
			initLocation(this.getApplicationContext());
		}
		if (null != locator) {
			if (!locator.isStarted()) {
				locator.start();
			}
		}
	}

	private void finishSelf() {
		this.finish();
	}

	public static void sendPendingIntent(Context context) {
		try {
			LockScreenActivity.unlockAndCleanup(context);
			pendingAction.send();
		} catch (Exception ex) {
		} finally {
			pendingAction = null;
		}
	}

	public static void sendPhoneBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_PHONE));
	}

	public static void sendMessageBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_MESSAGE));
	}

	public static void sendCameraBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_CAMERA));
	}

	public static void sendNotificationBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_NOTIFICATION));
	}

	public static void sendShowJokeBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_SHOWJOKE));
	}

	public static void sendHideNewsBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCKSCREEN_HIDENEWS));
	}

	/**
	 * Whether a PIN or fingerprint unlock is enabled.
	 */
	private static boolean isPinOrFingerEnabled(Context context) {
		return (PreferenceHelper.getBoolean(context, "enable_lock_pin", false) || PreferenceHelper.getBoolean(context, "enable_lock_finger", false));
	}

	private static void callButton(Context context) {
		try {
			Intent intentPhone = new Intent(Intent.ACTION_CALL_BUTTON);
			intentPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentPhone.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(intentPhone);
			LockScreenActivity.unlockAndCleanup(context);
		} catch (Exception ex) {
		}
	}

	private static void openCamera(Context context) {
		try {
			if (!TextUtils.isEmpty(ScrollAppsLine.selectedApp)) {
				LockScreenActivity.launchApp(context, null, ScrollAppsLine.selectedApp, true);
			} else {
				context.startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
				LockScreenActivity.unlockAndCleanup(context);
			}
		} catch (Exception ex) {
		}
	}

	private static void openMessages(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
			context.startActivity(intent);
			LockScreenActivity.unlockAndCleanup(context);
		} catch (Exception ex) {
		}
	}

	public void showBackground() {
		if (null != blurView) {
			blurView.setAlpha(1.0f);
			blurView.invalidate();
		} else {
			Bitmap bitmap = PreviewLoader.getBlurred(false);
			if (null != bitmap) {
				wallpaperView.setImageBitmap(bitmap);
				wallpaperView.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	public void updateBlurAlpha(float alpha, boolean force) {
		if (null != blurView) {
			if (force || lockScreenView.getCurrentPageIndex() == 1)
				blurView.setAlpha(alpha * 1.2f);
		}
	}

	public void hideBackground() {
		if (null != blurView) {
			blurView.setAlpha(0);
		} else {
			Bitmap bitmap = PreviewLoader.getPreview(this, false);
			if (null != bitmap) {
				wallpaperView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (null != intent && !intent.getBooleanExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, false)) {
			try {
				Intent launcherIntent = new Intent(this, Launcher.class);
				startActivity(launcherIntent);
				finish();
				return;
			} catch (Exception ex) {
			}
		}
		if (isPhoneBusy(this)) {
			finishSelf();
			return;
		} else {
			sendBroadcast(new Intent("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_HIDE"));
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			setContentView(R.layout.lock_main);
			wallpaperView = (ImageView) findViewById(R.id.lock_wallpaper);

			handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					Bitmap bitmap = PreviewLoader.getPreview(LockScreenActivity.this, true);
					if (null != bitmap) {
						wallpaperView.setImageBitmap(bitmap);
					}
					// start AlwaysService
					AlwaysService.start(LockScreenActivity.this);
				}
			});
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setupViews();
					PreviewLoader.recycleRetired();
				}
			}, 100);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (null != jokeScroll) {
				try {
					PreferenceHelper.putInt(this, "joke_list_index", jokeScroll.getScrollY());
				} catch (Exception ex) {
				}
			}
			pendingAction = null;
			if (null != handler) {
				handler.removeCallbacksAndMessages(null);
			}
			LockScreenActivity.isResumed = false;
			AlwaysService.showFloatWindow(this);
			if (null != receiver) {
				unregisterReceiver(receiver);
			}
			if (null != lockScreenView) {
				lockScreenView.releaseStatusReceiver();
			}
			if (null != slidingPanel) {
				slidingPanel.collapsePanel();
			}
			if (null != locator && locator.isStarted()) {
				locator.stop();
			}
		} catch (Exception e) {
		} finally {
			try {
				super.onDestroy();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				slidingPanel.collapsePanel();
				if (null != newsView && newsView.getVisibility() == View.VISIBLE) {
					setNewsVisible(false);
				} else {
					setJokeVisible(false);
					lockScreenView.returnToHomePage();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) {
				slidingPanel.collapsePanel();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				slidingPanel.collapsePanel();
			}
			return super.onKeyDown(keyCode, event);
		} catch (Exception ex) {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		handler.postDelayed(new Runnable() {
			public void run() {
				LockScreenActivity.isResumed = false;
			}
		}, 10);
		super.onPause();
		com.d.a.b.a(this);
		if (null != slidingPanel) {
			slidingPanel.collapsePanel();
		}

		LockNotificationManager lnm = LockNotificationManager.getInstance(this);
		lnm.cancelAll();

		LockScreenTracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.d.a.b.b(this);
		try {
			if (isPhoneBusy(this)) {
				finishSelf();
				return;
			} else {
				handler.postDelayed(new Runnable() {
					public void run() {
						LockScreenActivity.isResumed = true;
					}
				}, 10);
				if (null != lockScreenView) {
					lockScreenView.onScreenStateChanged(WallpaperHelper.isScreenOn(this));
				}
				LockScreenTracker.start(this);
			}
		} catch (Exception ex) {
		}
	}

	private class LockScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_LOCKSCREEN_UNLOCK)) {
				if (!LockScreenActivity.awaitingUnlock) {
					if (pendingCode == 1) {
						pendingCode = 0;
						LockScreenActivity.callButton(LockScreenActivity.this);
					} else if (pendingCode == 2) {
						pendingCode = 0;
						LockScreenActivity.openMessages(LockScreenActivity.this);
					} else if (pendingCode == 3) {
						pendingCode = 0;
						LockScreenActivity.openCamera(LockScreenActivity.this);
					} else if (pendingCode == 4) {
						pendingCode = 0;
						LockScreenActivity.launchApp(LockScreenActivity.this, lockScreenView, pendingInfo, true);
					} else if (pendingCode == 5) {
						pendingCode = 0;
						longClickApp(LockScreenActivity.this, lockScreenView, pendingInfo, true);
					} else if (pendingCode == 6) {
						pendingCode = 0;
						sendPendingIntent(LockScreenActivity.this);
					} else {
						LockScreenActivity.this.finishSelf();
					}
				}
			} else if (action.equals(ACTION_LOCKSCREEN_PHONE)) {
				pendingCode = 1;
				if (isPinOrFingerEnabled(context)) {
					if (null != lockScreenView) {
						lockScreenView.setCurrentPage(0);
					}
				} else
					sendUnlockBroadcast(LockScreenActivity.this);
			} else if (action.equals(ACTION_LOCKSCREEN_MESSAGE)) {
				pendingCode = 2;
				if (isPinOrFingerEnabled(context)) {
					if (null != lockScreenView) {
						lockScreenView.setCurrentPage(0);
					}
				} else
					sendUnlockBroadcast(LockScreenActivity.this);
			} else if (action.equals(ACTION_LOCKSCREEN_CAMERA)) {
				pendingCode = 3;
				if (isPinOrFingerEnabled(context)) {
					if (null != lockScreenView) {
						lockScreenView.setCurrentPage(0);
					}
				} else
					sendUnlockBroadcast(LockScreenActivity.this);
			} else if (action.equals(ACTION_LOCKSCREEN_NOTIFICATION)) {
				pendingCode = 6;
				if (isPinOrFingerEnabled(context)) {
					if (null != lockScreenView) {
						lockScreenView.setCurrentPage(0);
					}
				} else
					sendUnlockBroadcast(LockScreenActivity.this);
			} else if (action.equals(ACTION_LOCKSCREEN_APP_CLICK)) {
				// always turn to pin page
				if (null != slidingPanel)
					slidingPanel.collapsePanel();
				if (null != lockScreenView) {
					pendingCode = 4;
					pendingInfo = intent.getStringExtra("info");
					lockScreenView.setCurrentPage(0);
				}
			} else if (action.equals(ACTION_LOCKSCREEN_APP_LONGCLICK)) {
				// always turn to pin page
				if (null != slidingPanel)
					slidingPanel.collapsePanel();
				if (null != lockScreenView) {
					pendingCode = 5;
					pendingInfo = intent.getStringExtra("info");
					lockScreenView.setCurrentPage(0);
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (null != lockScreenView) {
					lockScreenView.onScreenStateChanged(true);
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (null != lockScreenView) {
					lockScreenView.onScreenStateChanged(false);
				}
			} else if (action.equals(ACTION_LOCKSCREEN_SHOWJOKE)) {
				setupJokeView();
				setJokeVisible(true);
			} else if (action.equals(ACTION_LOCKSCREEN_SHOWNEWS)) {
				showNewsUrl(intent.getStringExtra("url"));
				setNewsVisible(true);
			} else if (action.equals(ACTION_LOCKSCREEN_HIDENEWS)) {
				setNewsVisible(false);
			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				if (LockScreenActivity.isResumed) {
					try {
						String reason = intent.getStringExtra("reason");
						if (reason != null && (reason.equalsIgnoreCase("homekey") || reason.equalsIgnoreCase("recentapps"))) {
							if (!HomePickerActivity.isDefaultHome(context)) {
								Toast.makeText(context, context.getString(R.string.home_key_pressed, context.getString(R.string.ihome_shortcut_des_name)), Toast.LENGTH_LONG).show();
								HomePickerActivity.showHomePicker(context);
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
