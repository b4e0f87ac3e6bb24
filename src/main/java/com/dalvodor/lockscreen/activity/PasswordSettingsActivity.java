/*
 * Edits the PIN lock settings: a key tone volume bar, and switches for enable_key_tone,
 * enable_lock_vibrate, enable_key_random, enable_key_slide and enable_lock_pin, each mirrored to
 * PreferenceHelper. Turning the PIN switch on opens PinSetDialog, which stores a PIN of 4 to 6
 * characters. Turning it off opens PinDisableDialog, which requires the stored PIN before clearing
 * it. Both dialogs put the switch back on failure or cancel, keeping it in line with
 * enable_lock_pin. Going back reopens LockSettingsActivity with a reversed slide.
 */
package com.dalvodor.lockscreen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class PasswordSettingsActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Static, so the asset font is created at most once per process and reused by later instances
	 * of this screen.
	 */
	private static Typeface digitTypeface;
	private SeekBar volumeSeekBar;
	private TextView volumePercent;
	private SettingRowSwitch pinSwitch;

	private SettingRowSwitch vibrateSwitch;

	private SettingRowSwitch randomSwitch;

	private SettingRowSwitch slidePinSwitch;

	private SettingRowSwitch toneSwitch;

	private ImageView backButton;
	private View pinPreview;

	@Override
	public void onBackPressed() {
		// Starts LockSettingsActivity explicitly before finishing. The animation pair reverses the
		// one LockSettingsActivity uses when it opens this screen.
		startActivity(new Intent(this, LockSettingsActivity.class));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_setting_activity);
		pinPreview = findViewById(R.id.lockscreen_pin_preview);
		// The preview starts hidden and is hidden again in onPause.
		pinPreview.setVisibility(View.GONE);
		backButton = (ImageView) findViewById(R.id.selector_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		volumeSeekBar = (SeekBar) findViewById(R.id.lock_setting_volume_seekbar);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		volumePercent = (TextView) findViewById(R.id.lock_setting_volume_precent);
		// The default here is 8, while the lock sounds default to 1. Both are shown as a percent.
		int volume = PreferenceHelper.getInt(this, "password_volume", 8);
		volumePercent.setText(volume + "%");
		volumeSeekBar.setProgress(volume);

		toneSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_pin_tone);
		boolean enable = PreferenceHelper.getBoolean(PasswordSettingsActivity.this,
				"enable_key_tone", true);
		toneSwitch.setChecked(enable);
		toneSwitch.setOnToggleListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
						"enable_key_tone", isChecked);
			}
		});

		vibrateSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_vibrate);
		enable = PreferenceHelper.getBoolean(PasswordSettingsActivity.this,
				"enable_lock_vibrate", false);
		vibrateSwitch.setChecked(enable);
		vibrateSwitch.setOnToggleListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
						"enable_lock_vibrate", isChecked);
				// A 10 ms vibration is given as feedback only when the switch is turned on;
				// turning it off is silent.
				if (isChecked) {
					Vibrator vibrator = (Vibrator) PasswordSettingsActivity.this.getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(10);
				}
			}
		});

		randomSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_random);
		enable = PreferenceHelper.getBoolean(PasswordSettingsActivity.this,
				"enable_key_random", false);
		randomSwitch.setChecked(enable);
		randomSwitch.setOnToggleListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
						"enable_key_random", isChecked);
			}
		});

		slidePinSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_slidepin);
		enable = PreferenceHelper.getBoolean(PasswordSettingsActivity.this,
				"enable_key_slide", true);
		slidePinSwitch.setChecked(enable);
		slidePinSwitch.setOnToggleListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
						"enable_key_slide", isChecked);
			}
		});

		pinSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_pin);
		boolean enableLockPin = PreferenceHelper.getBoolean(this,
				"enable_lock_pin", false);
		pinSwitch.setChecked(enableLockPin);
		pinSwitch.setOnToggleListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The stored flag is re-read before any dialog opens. If the dialogs' own
				// setChecked calls reach this listener, the check stops a second dialog, because
				// those resets always leave the switch equal to enable_lock_pin.
				if (isChecked) {
					boolean enable = PreferenceHelper.getBoolean(
							PasswordSettingsActivity.this,
							"enable_lock_pin", false);
					if (!enable) {
						new PinSetDialog().show();
					}
				} else {
					boolean enable = PreferenceHelper.getBoolean(
							PasswordSettingsActivity.this,
							"enable_lock_pin", false);
					if (enable) {
						new PinDisableDialog().show();
					}
				}
			}
		});

		((TextView) findViewById(R.id.version_code))
				.setText(WallpaperHelper.getAppVersionName(this));

		// isInEditMode is true only inside layout preview tools. Because the field is static, the
		// font is loaded only once.
		if (!pinPreview.isInEditMode() && digitTypeface == null)
			digitTypeface = Typeface
					.createFromAsset(getAssets(), "timeB.ttf");
		if (digitTypeface != null) {
			// Finds buttons num_0 to num_9 by name through getIdentifier. The layout must define
			// all ten ids, or findViewById returns null and setTypeface throws.
			for (int i = 0; i < 10; i++) {
				((Button) findViewById(getResources().getIdentifier(
						"num_" + i, "id", getPackageName())))
						.setTypeface(digitTypeface);
			}
		}

		MainActivity.showCoins(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the PIN preview whenever the screen leaves the foreground.
		if (pinPreview != null)
			pinPreview.setVisibility(View.GONE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int percent,
			boolean fromUser) {
		// Only the label changes during a drag; the value is saved when the drag ends.
		volumePercent.setText(percent + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saved only when the touch is released. No sound is played here.
		PreferenceHelper.putInt(this, "password_volume",
				seekBar.getProgress());
	}

	/**
	 * Collects a new PIN. The switch is already on when this opens, so every path that does not
	 * store a PIN turns it back off.
	 */
	class PinSetDialog {
		private AlertDialog.Builder dialogBuilder;
		private EditText input = new EditText(PasswordSettingsActivity.this);

		@SuppressLint("NewApi")
		public PinSetDialog() {
			// Phone keypad with a 6 character limit, so the length check below can only fail on
			// entries shorter than 4.
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			input.setTextColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialogBuilder = new AlertDialog.Builder(PasswordSettingsActivity.this, R.style.CustomAlertDialog);
			} else {
				dialogBuilder = new AlertDialog.Builder(PasswordSettingsActivity.this);
			}
			dialogBuilder.setTitle(getResources().getString(
					R.string.set_password));
			dialogBuilder.setView(input);
			dialogBuilder.setNeutralButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String password = input.getText().toString();
							// Only the length is checked: "123" is rejected, while "1234" through
							// "123456" are accepted.
							if (password.length() < 4 || password.length() > 6) {
								pinSwitch.setChecked(false);
								Toast.makeText(PasswordSettingsActivity.this,
										R.string.wrong_pin, Toast.LENGTH_SHORT)
										.show();
							} else {
								// Storing a PIN also sets enable_lock_finger to false. The slide
								// PIN switch is turned on as well.
								PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
										"enable_lock_pin", true);
								PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
										"enable_lock_finger", false);
								PreferenceHelper.putString(PasswordSettingsActivity.this,
										"lock_pin_password", password);
								slidePinSwitch.setChecked(true);
								Toast.makeText(PasswordSettingsActivity.this,
										R.string.set_success, Toast.LENGTH_SHORT)
										.show();
							}
						}
					});

			dialogBuilder.setPositiveButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							pinSwitch.setChecked(false);
						}
					});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pinSwitch.setChecked(false);
				}
			});
		}

		public void show() {
			dialogBuilder.show();
		}

	}

	/**
	 * Counterpart to PinSetDialog. It opens with the switch already off, so every path that does
	 * not accept the stored PIN turns it back on.
	 */
	class PinDisableDialog {
		private AlertDialog.Builder dialogBuilder;
		private EditText input = new EditText(PasswordSettingsActivity.this);

		@SuppressLint("NewApi")
		public PinDisableDialog() {
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			input.setTextColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialogBuilder = new AlertDialog.Builder(PasswordSettingsActivity.this, R.style.CustomAlertDialog);
			} else {
				dialogBuilder = new AlertDialog.Builder(PasswordSettingsActivity.this);
			}
			dialogBuilder.setTitle(getResources().getString(
					R.string.enter_password_before));
			dialogBuilder.setView(input);
			dialogBuilder.setNeutralButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String password = PreferenceHelper.getString(PasswordSettingsActivity.this,
									"lock_pin_password", "");
							String input2 = input.getText().toString();
							// An empty entry or any mismatch keeps the PIN and restores the
							// switch.
							if (TextUtils.isEmpty(input2)
									|| !password.equals(input2)) {
								pinSwitch.setChecked(true);
								Toast.makeText(PasswordSettingsActivity.this,
										R.string.wrong_pin, Toast.LENGTH_SHORT)
										.show();
							} else {
								// With the right PIN, the flag and password are cleared and the
								// switch goes off. run_killer_app is also set to false.
								PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
										"enable_lock_pin", false);
								PreferenceHelper.putString(PasswordSettingsActivity.this,
										"lock_pin_password", "");
								pinSwitch.setChecked(false);
								PreferenceHelper.putBoolean(PasswordSettingsActivity.this,
										"run_killer_app", false);
							}
						}
					});
			dialogBuilder.setPositiveButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							pinSwitch.setChecked(true);
						}
					});
			// Dismissing the dialog by back or an outside tap counts as a cancel, so the PIN stays
			// enabled.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pinSwitch.setChecked(true);
				}
			});
		}

		public void show() {
			dialogBuilder.show();
		}
	}
}
