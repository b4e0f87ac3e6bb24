/*
 * Settings screen whose switch turns the fingerprint lock on or off through the
 * "enable_lock_finger" preference. Turning it on also clears "enable_lock_pin", shows placement
 * instructions and arms a long-press on the fingerprint image. A long press posts BlinkAnimation
 * to the handler, which alternates the image at shrinking intervals and then shows the tip texts.
 * Back opens LockSettingsActivity with a slide transition before finishing.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

/** Settings screen for the fingerprint lock. */
public class FingerSettingsActivity extends Activity implements View.OnLongClickListener {
    private ImageView backButton;
    private ImageView fingerImage;

    private SettingRowSwitch fingerSwitch;
    private TextView titleText;
    private TextView descriptionText;

    private Handler handler = new Handler();
    private Runnable blinkRunnable = new BlinkAnimation();
    /**
     * Counts blink frames. The value 0 means no animation has started, and each switch-on resets
     * it to 0.
     */
    private int blinkStep;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(FingerSettingsActivity.this, LockSettingsActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_setting_activity);

        backButton = (ImageView) findViewById(R.id.selector_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // initialize finger on/off switch
        fingerSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_finger);
        boolean initialFinger = PreferenceHelper.getBoolean(this, "enable_lock_finger",
                false);
        // The switch is set before its listener is attached, so setting the initial state does not
        // run the listener; the listener reads views that are only assigned further down.
        fingerSwitch.setChecked(initialFinger);
        fingerSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Acts only when the preference was off, so a check event while it is already
                    // on changes nothing.
                    if (!PreferenceHelper.getBoolean(FingerSettingsActivity.this,
                            "enable_lock_finger", false)) {
                        PreferenceHelper.putBoolean(FingerSettingsActivity.this,
                                "enable_lock_finger", true);
                        PreferenceHelper.putBoolean(FingerSettingsActivity.this,
                                "enable_lock_pin", false);
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.locker_setting_finger_place);
                        descriptionText.setVisibility(View.VISIBLE);
                        descriptionText.setText(R.string.locker_setting_finger_description);
                        fingerImage.setImageResource(R.drawable.fingerprint);
                        blinkStep = 0;
                        // The long-press is armed only by turning the switch on here. When the
                        // lock was already on at launch, the image does not respond to long
                        // presses.
                        fingerImage.setOnLongClickListener(FingerSettingsActivity.this);
                    }
                } else {
                    PreferenceHelper.putBoolean(FingerSettingsActivity.this,
                            "enable_lock_finger", false);
                    titleText.setVisibility(View.INVISIBLE);
                    descriptionText.setVisibility(View.INVISIBLE);
                    fingerImage.setImageResource(R.drawable.fingerprint_b);
                    fingerImage.setOnLongClickListener(null);
                    // Stops a blink that is in progress.
                    handler.removeCallbacks(blinkRunnable);
                }
            }
        });

        // Assign texts on current finger status
        titleText = (TextView) findViewById(R.id.finger_setting_text1);
        if (initialFinger) {
            titleText.setText(R.string.locker_setting_finger_tip);
        } else {
            titleText.setVisibility(View.INVISIBLE);
        }
        descriptionText = (TextView) findViewById(R.id.finger_setting_text2);
        if (initialFinger) {
            descriptionText.setText(R.string.locker_setting_finger_tip_content);
        } else {
            descriptionText.setVisibility(View.INVISIBLE);
        }
        fingerImage = (ImageView) findViewById(R.id.finger_setting_image);
        if (initialFinger) {
            fingerImage.setImageResource(R.drawable.fingerprint);
        } else {
            fingerImage.setImageResource(R.drawable.fingerprint_b);
        }
        ((TextView) findViewById(R.id.version_code)).setText(WallpaperHelper
                .getAppVersionName(this));
        MainActivity.showCoins(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // start blinking the fingerprint image while it is held
        if (blinkStep == 0) {
            handler.post(blinkRunnable);
        }
        return false;
    }

    class BlinkAnimation implements Runnable {
        public void run() {
            // Steps 0 to 8 alternate the images, starting with fingerprint_b. After each step the
            // delay is 800 / blinkStep ms with integer division: 800, 400, 266, 200, 160, 133,
            // 114, 100 and 88. When the count passes 8, the tip texts and the solid image are
            // shown and nothing more is posted.
            if (blinkStep > 8) {
                titleText.setText(R.string.locker_setting_finger_tip);
                descriptionText.setText(R.string.locker_setting_finger_tip_content);
                fingerImage.setImageResource(R.drawable.fingerprint);
            } else {
                if (blinkStep % 2 == 0) {
                    fingerImage.setImageResource(R.drawable.fingerprint_b);
                } else {
                    fingerImage.setImageResource(R.drawable.fingerprint);
                }
                blinkStep++;
                handler.postDelayed(this, 800 / blinkStep);
            }
        }
    }
}
