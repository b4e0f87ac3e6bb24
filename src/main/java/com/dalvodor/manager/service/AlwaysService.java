/*
 * Keeps the lock screen, float window and call-related features reacting to system events for as
 * long as the process lives. onCreate registers ScreenReceiver for screen on/off, package changes,
 * SMS, float-window show/hide and vendor alarm actions. It also attaches PhoneListener for call
 * state, service state and signal strength, disables the system keyguard and goes foreground.
 * Screen-off launches the lock screen, while calls and alarms send an unlock broadcast; the
 * ringing path remembers whether the lock screen was resumed so it can be relaunched when the call
 * ends. onDestroy undoes the registrations and re-enables the keyguard, then starts the service
 * again.
 */
package com.dalvodor.manager.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalvodor.control.activity.ControlCenterActivity;
import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.activity.LockSettingsActivity;
import com.dalvodor.lockscreen.service.NotificationService;
import com.dalvodor.lockscreen.ui.AppListState;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.screen.ScreenStateHandler;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.lang.reflect.Method;

public class AlwaysService extends Service {	
	private ScreenReceiver screenReceiver;
	/**
	 * -1 until the first screen broadcast, then 1 after screen-on and 0 after screen-off; only the
	 * change into 0 releases LockNotificationManager, so repeated screen-off broadcasts release it
	 * once.
	 */
	private int screenState = -1;
	
	private PhoneListener phoneListener;
	private TelephonyManager telephonyManager;
	/**
	 * Latest state from PhoneListener; null until the first callback, which isInService treats as
	 * out of service.
	 */
	private ServiceState serviceState;
	/**
	 * Cleared, and the lock screen relaunched, only on the next CALL_STATE_IDLE.
	 */
	private static boolean lockWasShown; // set when a call rings while the lock screen is in front
    /**
     * Obtained and disabled in onCreate, held until onDestroy re-enables it.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    
    /**
     * Created in onCreate, so it posts to the main thread; used to delay the NotificationService
     * start by one second.
     */
    private Handler handler;
    
	/**
	 * Every entry is added to the receiver filter in onCreate; a matching broadcast is handled
	 * like a call, with an unlock broadcast.
	 */
	private static final String[] ALARM_ACTIONS = {
		"com.android.deskclock.ALARM_ALERT", "com.android.alarmclock.ALARM_ALERT", //android default
		"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT", // SAMSUNG
		"com.htc.android.worldclock.ALARM_ALERT", // HTC
		"com.sonyericsson.alarm.ALARM_ALERT", // Sony Ericsson
		"zte.com.cn.alarmclock.ALARM_ALERT", // ZTE
		"com.motorola.blur.alarmclock.ALARM_ALERT", // Motorola
	};
    
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * One receiver handles every action; it is registered twice in onCreate, once with a plain
	 * action filter and once with a package-scheme filter.
	 */
	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_CHANGED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// Any install, update or removal refreshes the cached app list first and then
				// rebuilds the lock screen panel.
				AppListState.getInstance(AlwaysService.this).refresh();
				LockScreenPanelHelper.refreshPanel(AlwaysService.this);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// The lock screen is attempted on screen-on as well as on screen-off.
				LockScreenActivity.tryStartLockScreen(context);
				if (screenState != 1) {
					screenState = 1;
				}
				ScreenStateHandler.onScreenOn(context);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// The lock screen preference defaults to enabled when unset; nothing here runs
				// while isPhoneBusy returns true.
				boolean isEnabled = PreferenceHelper.getBoolean(context, "enable_lockscreen", true);
				if (isEnabled && !LockScreenActivity.isPhoneBusy(context)) {
					try {
						// If the system lock sound setting is non-zero it is written to 0 and
						// sound effects are unloaded; a missing setting or a refused write throws,
						// is ignored, and playLockSound still runs.
						boolean lockMusic = (Settings.System.getInt(getContentResolver(),	"lockscreen_sounds_enabled") != 0);
						if (lockMusic) {
							Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 0);
							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							am.unloadSoundEffects();
						}						
					} catch (Exception e) {}
					LockSettingsActivity.playLockSound(AlwaysService.this, false);
					LockScreenActivity.tryStartLockScreen(context);
				}
				// Runs on every screen-off, whether or not the lock screen is enabled.
				ControlCenterActivity.sendCancelBroadcast(AlwaysService.this);
				if (screenState != 0) {
					screenState = 0;
					LockNotificationManager.getInstance(context).release();
				}
				// NotificationService is started one second after screen-off, only on API 18
				// (JELLY_BEAN_MR2) and later; failures are ignored.
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
								NotificationService.start(AlwaysService.this);
							}
						} catch (Exception e) {}
					}
				}, 1000);
			} else if (action.equals(SMS_RECEIVED)) {
				// The SMS flash alert defaults to off.
				if (PreferenceHelper.getBoolean(context, "enable_sms_flashlight", false)) {
					LockNotificationManager.getInstance(context).alert();
				}
			} else if (action.equals("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_SHOW")) {
				FloatWindowControl.show(AlwaysService.this, true);
			} else if (action.equals("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_HIDE")) {
				FloatWindowControl.hide(true);
			} else {
				// Actions matched by none of the branches above are compared against
				// ALARM_ACTIONS; the first match stamps lastCallCheckTime and sends the unlock
				// broadcast.
				for (int i = 0; i < ALARM_ACTIONS.length; ++i) {
					if (action.equals(ALARM_ACTIONS[i])) {
						LockScreenActivity.lastCallCheckTime = System.currentTimeMillis();
						LockScreenActivity.sendUnlockBroadcast(context);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives only the three events requested in onCreate: call state goes to handleCallState,
	 * service state is stored for isInService, and signal strength becomes a level written to
	 * preferences.
	 */
	class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			handleCallState(state);
		}
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			AlwaysService.this.serviceState = serviceState;
		}
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Stays 5 when isInService is false, so having no service stores the top level.
			int signalStrengthLevel = 5;
			if (isInService()) {
				try {
					// getLevel is called through reflection; any failure sets -1, and that or any
					// result outside 0–5 falls back to getSignalLevel.
					Class aClass = Class.forName("android.telephony.SignalStrength");
					Method method = aClass.getMethod("getLevel");
					signalStrengthLevel = (Integer) method.invoke(signalStrength);
				} catch (Exception e) {
					signalStrengthLevel = -1;
				}
				if (signalStrengthLevel < 0 || signalStrengthLevel > 5) {
					signalStrengthLevel = getSignalLevel(signalStrength);		
				}
			}
			// Written on every callback under signal_strength_level.
			PreferenceHelper.putInt(AlwaysService.this, "signal_strength_level", signalStrengthLevel);
		}
	}
	
	/**
	 * Any state other than out-of-service or power-off counts as in service; no state received yet
	 * counts as out of service.
	 */
	private boolean isInService() {
		if (serviceState != null) {
			switch (serviceState.getState()) {
				case ServiceState.STATE_OUT_OF_SERVICE:
				case ServiceState.STATE_POWER_OFF:
					return false;
			}
			return true;
		}
		return false;
	}

    /**
     * 99 and values of 2 or less give 0; 3–4 give 1, 5–7 give 2, 8–11 give 3, and 12 or more give
     * 5, so level 4 is never produced.
     */
    private int gsmLevel(int gsmSignalStrength) {
    	int level;
        if (gsmSignalStrength > 2 && gsmSignalStrength != 99) {
            if (gsmSignalStrength >= 12) {
                level = 5;
            } else if (gsmSignalStrength >= 8) {
                level = 3;
            } else if (gsmSignalStrength >= 5) {
                level = 2;
            } else {
                level = 1;
            }
        } else {
            level = 0;
        }
        return level;
    }
    
    /**
     * Computes one level from dBm and one from Ec/Io and returns the lower. Example: cdmaDbm -80
     * gives 3 and cdmaEcio -120 gives 2, so the result is 2; an Ec/Io of -90 or above gives 5 and
     * leaves dBm to decide.
     */
    private int cdmaLevel(int cdmaDbm, int cdmaEcio) {
    	int cdmaRel;
    	int cdmaAbsLevel;
    	if (cdmaDbm >= -75) {
            cdmaRel = 5;
        } else if (cdmaDbm >= -85) {
            cdmaRel = 3;
        } else if (cdmaDbm >= -95) {
            cdmaRel = 2;
        } else if (cdmaDbm >= -100) {
            cdmaRel = 1;
        } else {
            cdmaRel = 0;
        }
        if (cdmaEcio < -90) {
            if (cdmaEcio >= -110) {
	            cdmaAbsLevel = 3;
	        } else if (cdmaEcio >= -130) {
	            cdmaAbsLevel = 2;
	        } else if (cdmaEcio >= -150) {
	            cdmaAbsLevel = 1;
	        } else {
	            cdmaAbsLevel = 0;
	        }
        } else {
        	cdmaAbsLevel = 5;
        }
        
        int level = (cdmaRel < cdmaAbsLevel ? cdmaRel : cdmaAbsLevel);
        return level;
    }
    
    /**
     * Same pattern with EVDO thresholds. Example: evdoDbm -70 gives 3 and evdoSnr 4 gives 2, so
     * the result is 2; an SNR of 7 or more leaves dBm to decide.
     */
    private int evdoLevel(int evdoDbm, int evdoSnr) {
    	int evdoRel;
    	int evdoAbsLevel;
    	
    	if (evdoDbm >= -65) {
            evdoRel = 5;
        } else if (evdoDbm >= -75) {
            evdoRel = 3;
        } else if (evdoDbm >= -90) {
            evdoRel = 2;
        } else if (evdoDbm >= -105) {
            evdoRel = 1;
        } else {
            evdoRel = 0;
        }
        if (evdoSnr < 7) {
            if (evdoSnr >= 5) {
	            evdoAbsLevel = 3;
	        } else if (evdoSnr >= 3) {
	            evdoAbsLevel = 2;
	        } else if (evdoSnr >= 1) {
	            evdoAbsLevel = 1;
	        } else {
	            evdoAbsLevel = 0;
	        }
        } else {
        	evdoAbsLevel = 5;
        }
        
        int level = (evdoRel < evdoAbsLevel ? evdoRel : evdoAbsLevel);
        return level;
    }
    
    /**
     * GSM uses gsmLevel alone; otherwise the CDMA and EVDO levels are both computed and combined
     * below.
     */
    private int getSignalLevel(SignalStrength signalStrength) {
    	int level;
    	if (signalStrength.isGsm()) {
    		level = gsmLevel(signalStrength.getGsmSignalStrength());
    	} else {
    		int cdmaValue = cdmaLevel(signalStrength.getCdmaDbm(), signalStrength.getCdmaEcio());
    		int evdoValue = evdoLevel(signalStrength.getEvdoDbm(), signalStrength.getEvdoSnr());
    		// A zero EVDO level keeps the CDMA level, a zero CDMA level takes the EVDO one, and
    		// otherwise the lower wins. Example: CDMA 3 and EVDO 2 give 2, while CDMA 0 and EVDO 3
    		// give 3.
    		if (evdoValue != 0) {
				if (cdmaValue == 0) {
					cdmaValue = evdoValue;
				} else if (cdmaValue >= evdoValue) {
					cdmaValue = evdoValue;
				}
    		}	
	    	level = cdmaValue;
    	}	
        return level;
    }

	private void handleCallState(int state) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			// The flag is cleared before relaunching, so a later idle does not relaunch again.
			if (lockWasShown) {
				lockWasShown = false;
				LockScreenActivity.tryStartLockScreen(this);
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Off-hook sends the unlock broadcast and stops any flash started while ringing, when
			// the flashlight preference is on.
			LockScreenActivity.sendUnlockBroadcast(this);
			boolean flashlightEnabled = PreferenceHelper.getBoolean(this, "enable_lock_flashlight", false);
			if (flashlightEnabled) {
				LockNotificationManager.getInstance(this).stopFlash();
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// isResumed is read before this case sends its unlock broadcast, so it reflects the
			// lock screen at the moment the call rang.
			if (LockScreenActivity.isResumed) {
				lockWasShown = true;
	        }
			boolean flashlightEnabled2 = PreferenceHelper.getBoolean(this, "enable_lock_flashlight", false);
			if (flashlightEnabled2) {
				// Flash starts on ringing and is stopped only on off-hook; a call that goes
				// straight from ringing to idle does not reach stopFlash here.
				LockNotificationManager.getInstance(this).startFlash(30);
			}
			LockScreenActivity.sendUnlockBroadcast(this);
			break;
		}
	}
	
	/**
	 * Repeated calls reach onStartCommand on the running instance without re-running onCreate.
	 */
	public static void start(Context context) {
		Intent service = new Intent(context, AlwaysService.class);
		context.startService(service);
	}
	
	/**
	 * Promotes the service to foreground with an empty-text notification under
	 * ForegroundService.NOTIFICATION_ID; on API 18 and later it also starts ForegroundService.
	 * Exceptions are ignored, so onCreate always finishes.
	 */
	private void startForegroundNotification() {
		try {
			Notification notification = new Notification();
			notification.setLatestEventInfo(this, "", "", 
					PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
			startForeground(ForegroundService.NOTIFICATION_ID, notification);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent intent = new Intent(this, ForegroundService.class);
				startService(intent);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Goes through a broadcast instead of a direct call; ScreenReceiver handles it by calling
	 * FloatWindowControl.show with true.
	 */
	public static void showFloatWindow(Context context) {
		try {
			Intent intent = new Intent("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_SHOW");
			context.sendBroadcast(intent);
		} catch (Exception e) {}
	}
	
	/**
	 * A square screen, or any exception while reading the size, counts as not portrait.
	 */
	private static boolean isPortrait(Context context) {
		try {
			int width = WallpaperHelper.getScreenWidth(context);
			int height = WallpaperHelper.getScreenHeight(context);
			if (width < height) {
				return true;
			}
		} catch (Exception e) {}		
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The window is shown only while the lock screen is not resumed and either hide_landscape
		// is off or the screen is portrait; hide_landscape defaults to true, so landscape hides it
		// by default.
		if (!LockScreenActivity.isResumed
				&& (!PreferenceHelper.getBoolean(this, "hide_landscape", true) 
						|| isPortrait(this))) {
			FloatWindowControl.show(this, false);
		} else {
			FloatWindowControl.hide(false);		
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is refused, so the service is used only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		screenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// EXTRA_ALARM_COUNT is added here as an action string.
		filter.addAction(Intent.EXTRA_ALARM_COUNT);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(SMS_RECEIVED);
        filter.addAction("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_SHOW");
        filter.addAction("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_HIDE");
        for (int i = 0; i < ALARM_ACTIONS.length; ++i) {
        	filter.addAction(ALARM_ACTIONS[i]);
		}
		
		// Priority only orders receivers of ordered broadcasts.
		filter.setPriority(Integer.MAX_VALUE);
		// Screen on/off broadcasts reach only dynamically registered receivers, which is why
		// registration happens here and not in the manifest.
		registerReceiver(screenReceiver, filter);
		// package broadcasts carry a package: URI, so they only match a filter with that scheme
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		registerReceiver(screenReceiver, packageFilter);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new PhoneListener();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE
				| PhoneStateListener.LISTEN_SERVICE_STATE 
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		
		// Sent after both registrations, so ScreenReceiver receives it.
		showFloatWindow(this);
		
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The tag is the current time modulo 10,000,000 as a string, so a time ending in 1234567
        // gives "1234567".
        String disableKeyguardTag = System.currentTimeMillis() % 10000000 + "";
        keyguardLock = keyguardManager.newKeyguardLock(disableKeyguardTag);
        // The system keyguard stays disabled while this lock is held.
        keyguardLock.disableKeyguard();
        
        // Foreground promotion is the last step of setup.
        startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		// Nulling the field after unregistering keeps a second onDestroy from unregistering twice,
		// which would throw.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		// Hidden with false, matching the onConfigurationChanged show call.
		FloatWindowControl.hide(false);
		
		super.onDestroy();
		if (keyguardLock != null) {
			// Re-enabled only after super.onDestroy has run.
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		
        // Starts the service again as the last step, so a stop is followed by a fresh onCreate.
        Intent localIntent = new Intent(this, AlwaysService.class);
        startService(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The intent is not used, so a sticky restart with a null intent needs no handling.
		return START_STICKY;
	}
}
