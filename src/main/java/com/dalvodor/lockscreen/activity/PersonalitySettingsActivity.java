/*
 * Settings screen for the lock screen's extra features, each stored through PreferenceHelper as
 * soon as its switch changes. The lock and SMS flashlight switches share one
 * LockNotificationManager, and the joke and compass switches turn each other off. The qq and
 * weixin flashlight switches need notification listener access for this package.
 * syncFlashlightSwitches reconciles those two switches with their preferences and that access on
 * create and on every resume, using ignoreToggle so its own setChecked calls skip the toggle
 * logic. NotificationAccessDialog sends the user to the system screen where that access is
 * granted.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.service.NotificationService;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.BaseDialog;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class PersonalitySettingsActivity extends Activity {
	private ImageView backButton;
	private SettingRowSwitch qqFlashlightSwitch;
	private SettingRowSwitch weixinFlashlightSwitch;
    private SettingRowSwitch lockFlashlightSwitch;
    private SettingRowSwitch smsFlashlightSwitch;
    /**
     * Set just before syncFlashlightSwitches changes a qq or weixin switch, and cleared at the end
     * of the next call to either listener, so it swallows exactly one callback. Sync only sets it
     * when the checked state actually differs, relying on setChecked to report that change.
     */
    private boolean ignoreToggle;
    private SettingRowSwitch jokeSwitch;
    private SettingRowSwitch compassSwitch;

    @Override
    public void onBackPressed() {
    	// Back always opens LockSettingsActivity with a slide animation before this activity
    	// finishes, whatever screen launched it.
    	Intent intent = new Intent(this, LockSettingsActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    	super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personality_setting_activity);
        
        backButton = (ImageView)findViewById(R.id.selector_back_button);
        backButton.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
        });
        
        // lock screen flashlight
        lockFlashlightSwitch = (SettingRowSwitch)findViewById(R.id.lock_setting_flashlight);
        boolean isLockFlashlightEnabled = PreferenceHelper.getBoolean(this, 
            "enable_lock_flashlight", false);
        lockFlashlightSwitch.setChecked(isLockFlashlightEnabled);
        lockFlashlightSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isEnabled) {
                PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                    "enable_lock_flashlight", isEnabled);
                // The SMS switch drives the same manager. Turning either switch off calls stop()
                // only while the other one is off too.
                if (isEnabled) {
                	// Both flashlight switches call start with the same argument on the same
                	// singleton instance.
                	LockNotificationManager.getInstance(PersonalitySettingsActivity.this)
                		.start(8);
                    Toast.makeText(PersonalitySettingsActivity.this,
                        R.string.locker_setting_person_flashlight_notification,
                        Toast.LENGTH_LONG).show();
                } else if (!smsFlashlightSwitch.isChecked()) {
                	LockNotificationManager.getInstance(PersonalitySettingsActivity.this).stop();
                }
            }
        });
        
        // lock screen sms flashlight
        smsFlashlightSwitch = (SettingRowSwitch)findViewById(
            R.id.lock_setting_sms_flashlight);
        boolean isSmsFlashlightEnabled = PreferenceHelper.getBoolean(this, 
            "enable_sms_flashlight", false);
        smsFlashlightSwitch.setChecked(isSmsFlashlightEnabled);
        smsFlashlightSwitch.setOnToggleListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isEnabled) {
                    PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                        "enable_sms_flashlight", isEnabled);
                    if (isEnabled) {
                    	LockNotificationManager.getInstance(PersonalitySettingsActivity.this)
                    		.start(8);
	                	Toast.makeText(PersonalitySettingsActivity.this,
	                        R.string.locker_setting_person_sms_flashlight_notification,
	                        Toast.LENGTH_LONG).show();
                    } else if (!lockFlashlightSwitch.isChecked()) {
                    	LockNotificationManager.getInstance(PersonalitySettingsActivity.this).stop();
                    }
                }
        });
        
        
        // On API 18 and below the qq and weixin rows and their divider lines are hidden; their
        // switches are still looked up and synced below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            View qqFlashlightView = 
                findViewById(R.id.lock_setting_qq_flashlight);
            qqFlashlightView.setVisibility(View.GONE);
            View qqFlashlightLine = findViewById(R.id.lock_setting_qq_flashlight_line);
            qqFlashlightLine.setVisibility(View.GONE);
            View wechatFlashlightView = 
                findViewById(R.id.lock_setting_weixin_flashlight);
            wechatFlashlightView.setVisibility(View.GONE);
            View wechatFlashlightLine = 
                findViewById(R.id.lock_setting_weixin_flashlight_line);
            wechatFlashlightLine.setVisibility(View.GONE);
        }
        
        // lock screen joke
        jokeSwitch = (SettingRowSwitch)findViewById(R.id.lock_setting_joke);
        boolean isJokeEnabled = PreferenceHelper.getBoolean(this, "enable_lock_joke", true);
        PreferenceHelper.putBoolean(this, "enable_lock_joke", isJokeEnabled); // 保存默认值
        jokeSwitch.setChecked(isJokeEnabled);
        // Keeps joke and compass exclusive from the first run. With no stored values, joke reads
        // true and is saved, and compass is forced false here. The compass switch read below
        // therefore starts unchecked.
        if (isJokeEnabled) {
            PreferenceHelper.putBoolean(this, "enable_lock_compass", false);
        }
        jokeSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isEnabled) {
                PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                    "enable_lock_joke", isEnabled);
                // Either toggle also sets show_compass_button to true, whatever the new state.
                PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                    "show_compass_button", true);
                // compassSwitch is assigned further down in onCreate, but this listener only fires
                // on later toggles, after onCreate has finished, so it is already assigned here.
                if (isEnabled && compassSwitch.isChecked()) {
                    compassSwitch.setChecked(false);
                }
            }
        });
        
        // lock screen compass
        compassSwitch = (SettingRowSwitch)findViewById(R.id.lock_setting_compass);
        // Defaults to on when absent, but the joke branch above has already written false whenever
        // joke is on.
        boolean isCompassEnabled = PreferenceHelper.getBoolean(this, "enable_lock_compass", true);
        compassSwitch.setChecked(isCompassEnabled);
        compassSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isEnabled) {
                PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                    "enable_lock_compass", isEnabled);
                PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                    "show_compass_button", true);
                if (isEnabled && jokeSwitch.isChecked()) {
                    jokeSwitch.setChecked(false);
                }
            }
        });

        // QQ flashlight
        qqFlashlightSwitch = (SettingRowSwitch)findViewById(R.id.lock_setting_qq_flashlight);
        qqFlashlightSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton sw, boolean enabled) {
                if (!ignoreToggle) {
                    // Without notification access the preference is left unchanged and the dialog
                    // is shown. The switch keeps its new state until the next resume, when
                    // syncFlashlightSwitches resets it from the stored value. Example: access is
                    // missing, the user turns the switch on, grants nothing and returns; the
                    // preference is still false, so sync unchecks it with ignoreToggle set.
                    if (!WallpaperHelper.isPackageWhitelisted(PersonalitySettingsActivity.this)) {
                        showNotificationAccessDialog(PersonalitySettingsActivity.this);
                    } else {
                        // The list cleared on disable is the same one the weixin switch clears, so
                        // turning off either switch empties it for both.
                        if (enabled) {
                            Toast.makeText(PersonalitySettingsActivity.this, 
                                R.string.locker_setting_person_qq_flashlight_notification, 
                                Toast.LENGTH_LONG).show();
                        } else {
                            // clear the collected notifications
                            NotificationService.getFilteredNotifications().clear();
                        }
                        PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                            "enable_qq_flashlight", enabled);
                    }
                }
                // Runs on every callback, ignored or not, so a flag left by sync cannot suppress a
                // later user tap.
                ignoreToggle = false;
            }
        });

        // WeChat flashlight
        weixinFlashlightSwitch = (SettingRowSwitch)findViewById(R.id.lock_setting_weixin_flashlight);
        // Mirrors the qq listener, with its own toast and the enable_weixin_flashlight key.
        weixinFlashlightSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton sw, boolean enabled) {
                if (!ignoreToggle) {
                    if (!WallpaperHelper.isPackageWhitelisted(PersonalitySettingsActivity.this)) {
                        showNotificationAccessDialog(PersonalitySettingsActivity.this);
                    } else {
                        if (enabled) {
                            Toast.makeText(PersonalitySettingsActivity.this, 
                                R.string.locker_setting_person_weixin_flashlight_notification, 
                                Toast.LENGTH_LONG).show();
                        } else {
                            // clear the collected notifications
                            NotificationService.getFilteredNotifications().clear();
                        }
                        PreferenceHelper.putBoolean(PersonalitySettingsActivity.this, 
                            "enable_weixin_flashlight", enabled);
                    }
                }
                ignoreToggle = false;
            }
        });

        // Must run after both listeners are attached: a flag set for a setChecked with no listener
        // yet would never be cleared and would swallow the user's first tap.
        syncFlashlightSwitches();
        // Outside Chinese locales the joke feature is forced off and its row hidden. This comes
        // after the joke/compass defaults above, so a compass preference cleared there stays
        // false.
        if (!WallpaperHelper.isChineseLanguage(this)) {
            PreferenceHelper.putBoolean(this, "enable_lock_joke", false);
            jokeSwitch.setVisibility(View.GONE);
        }
        MainActivity.showCoins(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncing on resume picks up access granted or revoked in system settings while this
        // screen was in the background.
        syncFlashlightSwitches();
    }
    
    private void syncFlashlightSwitches() {
        // A qq or weixin switch is shown checked only when access is granted and its preference is
        // true. For example, a true preference with revoked access gives an unchecked switch,
        // while the stored preference stays true.
        boolean isWhitelisted = WallpaperHelper.isPackageWhitelisted(this);
        if (qqFlashlightSwitch != null) {
            boolean isQqFlashlightEnabled = PreferenceHelper.getBoolean(
                PersonalitySettingsActivity.this, 
                "enable_qq_flashlight", false);
            if (isWhitelisted && isQqFlashlightEnabled) {
                if (!qqFlashlightSwitch.isChecked()) {
                    ignoreToggle = true;
                    qqFlashlightSwitch.setChecked(true);
                }
            } else if (qqFlashlightSwitch.isChecked()) {
                ignoreToggle = true;
                qqFlashlightSwitch.setChecked(false);
            }
        }
        if (weixinFlashlightSwitch != null) {
            boolean isWeixinFlashlightEnabled = PreferenceHelper.getBoolean(
                PersonalitySettingsActivity.this, 
                "enable_weixin_flashlight", false);
            if (isWhitelisted && isWeixinFlashlightEnabled) {
                if (!weixinFlashlightSwitch.isChecked()) {
                    ignoreToggle = true;
                    weixinFlashlightSwitch.setChecked(true);
                }
            } else if (weixinFlashlightSwitch.isChecked()) {
                ignoreToggle = true;
                weixinFlashlightSwitch.setChecked(false);
            }
        }
        
    }
    
    public static void showNotificationAccessDialog(Context context) {
        new NotificationAccessDialog(context).refreshMessage();
    }
    
	/**
	 * Concatenates to android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, the system action
	 * that opens the notification listener access screen.
	 */
	public static final String notificationListenerSettingsAction() {
        // the action is assembled from its parts
        String[] parts = {"android", ".", "settings", ".", "ACTION_NOTIFICATION_LISTENER_SETTINGS"};
        String action = "";
        for (int i = 0; i < parts.length; i++) {
            action = action + parts[i];
        }
        return action;
    }
    
    /**
     * Confirmation dialog that explains why notification access is needed; the context is kept so
     * the positive button can start the settings activity.
     */
    public static class NotificationAccessDialog extends BaseDialog {
        private Context context;

        public NotificationAccessDialog(Context context) {
            super(context, R.style.DialogTransparent, R.string.notification_access_title);
            this.context = context;
            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Starting the action can fail where no activity handles it; the exception is
                	// dropped and the dialog does nothing more.
                	try {
	                    NotificationAccessDialog.this.context.startActivity(
	                        new Intent(notificationListenerSettingsAction()));
                    } catch (Exception e) {
                    	// ignore
                    }
                }
            });
            setNegativeButton(R.string.cancel, null);
        }
        
        /**
         * Formats this app's label into the content string and shows the dialog with it;
         * showNotificationAccessDialog relies on this call to display anything.
         */
        public void refreshMessage() {
            showMessage(context.getResources().getString(
                R.string.notification_access_content, 
                WallpaperHelper.getAppLabel(context)));
        }
    }
}
