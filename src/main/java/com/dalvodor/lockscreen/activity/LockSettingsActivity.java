/*
 * Shows and edits the lock screen settings: switches to enable the lock screen and its lock and
 * unlock sounds, plus a volume bar for each sound. Every control starts from a PreferenceHelper
 * key and writes back to that same key. The static playLockSound and playUnlockSound can also be
 * called from other classes. Each builds one shared SoundPool on its first call and reuses it
 * afterwards. Dragging a volume bar updates its percent label, and releasing the bar stores the
 * value and plays a preview. Turning the lock screen off while a PIN is enabled first asks for
 * that PIN in PinDisableDialog.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class LockSettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
	private SeekBar lockVolumeBar;
	private TextView lockVolumeText;
	private SettingRowSwitch lockSoundSwitch;
	
	private SeekBar unlockVolumeBar;
	private TextView unlockVolumeText;
	private SettingRowSwitch unlockSoundSwitch;
	/**
	 * Sample ids returned by load, shared by every instance and by every caller of the static play
	 * methods; each is meaningful only once its pool exists.
	 */
	private static int lockSoundId, unlockSoundId;
	/**
	 * Built on the first play call and never released here, so later calls reuse the sample that
	 * is already loaded.
	 */
	private static SoundPool lockSoundPool, unlockSoundPool;
	
	private SettingRowSwitch lockSwitch;
	
	// With now set the sound always plays; otherwise only when the lock screen and its sound are enabled and the phone is not busy.
	public static void playLockSound(final Context context, boolean now){
		// When now is true, both the busy check and the preference checks are skipped, which is
		// how the volume preview plays even with the sound switch off.
		if(!now && LockScreenActivity.isPhoneBusy(context)){
			return;
		}
		// Both keys default to true, so the sound plays when nothing has been stored yet.
		if(!now && (!PreferenceHelper.getBoolean(context, "enable_lockscreen", true) || 
				!PreferenceHelper.getBoolean(context, "enable_lock_ringing", true))){
			return;
		}
		if(lockSoundPool == null){
			// The pool outlives the caller, so its listener keeps the application context.
			final Context appContext = context.getApplicationContext();
			lockSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
			lockSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// The stored value is a percentage scaled to SoundPool's 0.0 to 1.0 range: 50
					// gives 0.5, and the default 1 gives 0.01. It is read when loading finishes,
					// so the newest stored volume is the one used.
					float volume = PreferenceHelper.getInt(appContext, "lock_ringing_volume", 1) * 1.0f/100;
					if(lockSoundPool != null)
						lockSoundPool.play(lockSoundId, volume, volume, 0, 0, 1f);
				}
			});
			// load returns before decoding is done, and the listener above does the first play, so
			// the first call is heard only after the sample is ready.
			lockSoundId = lockSoundPool.load(context, R.raw.lock, 1);
		} else {
			float volume = PreferenceHelper.getInt(context, "lock_ringing_volume", 1) * 1.0f/100;
			lockSoundPool.play(lockSoundId, volume, volume, 0, 0, 1f);
		}
	}
	
	/**
	 * Works like playLockSound but uses the unlock sample, its own pool, and the
	 * enable_unlock_ringing and unlock_ringing_volume keys.
	 */
	public static void playUnlockSound(final Context context, boolean now){
		if(!now && LockScreenActivity.isPhoneBusy(context)){
			return;
		}
		if(!now && (!PreferenceHelper.getBoolean(context, "enable_lockscreen", true) || 
				!PreferenceHelper.getBoolean(context, "enable_unlock_ringing", true))){
			return;
		}
		if(unlockSoundPool == null){
			final Context appContext = context.getApplicationContext();
			unlockSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
			unlockSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					float volume = PreferenceHelper.getInt(appContext, "unlock_ringing_volume", 1) * 1.0f/100;
					if(unlockSoundPool != null)
						unlockSoundPool.play(unlockSoundId, volume, volume, 0, 0, 1);
				}
			});
			unlockSoundId = unlockSoundPool.load(context, R.raw.unlock, 1);
		} else {
			float volume = PreferenceHelper.getInt(context, "unlock_ringing_volume", 1) * 1.0f/100;
			unlockSoundPool.play(unlockSoundId, volume, volume, 0, 0, 1);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_setting_activity);
		lockSwitch = (SettingRowSwitch) findViewById(R.id.enable_lock_screen);
		lockSwitch.setChecked(PreferenceHelper.getBoolean(this, "enable_lockscreen", true));
		lockSwitch.setOnToggleListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on, or off when no PIN is set, is stored at once. Turning it
				// off with a PIN enabled leaves enable_lockscreen unchanged until the dialog
				// accepts the PIN.
				if(isChecked || !PreferenceHelper.getBoolean(LockSettingsActivity.this, "enable_lock_pin", false)){
					PreferenceHelper.putBoolean(LockSettingsActivity.this, "enable_lockscreen", isChecked);
				} else {
					new PinDisableDialog().show();
				}
			}
		});
		
		lockVolumeBar = (SeekBar) findViewById(R.id.lock_setting_volume_seekbar);
		lockVolumeBar.setOnSeekBarChangeListener(this);
		lockVolumeText = (TextView) findViewById(R.id.lock_setting_volume_precent);
		// The default 1 matches the default in the play methods, so the label and the volume
		// actually played agree before the bar is ever moved.
		int lockProgess = PreferenceHelper.getInt(LockSettingsActivity.this, "lock_ringing_volume", 1);
		lockVolumeText.setText(lockProgess + "%");
		// The bars are wired to this activity before setProgress, so onProgressChanged may run
		// here; it only rewrites the same label and stores nothing.
		lockVolumeBar.setProgress(lockProgess);
		
		lockSoundSwitch = (SettingRowSwitch) findViewById(R.id.lock_setting_sound);
		boolean isRinging = PreferenceHelper.getBoolean(LockSettingsActivity.this, "enable_lock_ringing", true);
		lockSoundSwitch.setChecked(isRinging);
		lockSoundSwitch.setOnToggleListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.putBoolean(LockSettingsActivity.this, "enable_lock_ringing", isChecked);
			}
		});
		
		unlockVolumeBar = (SeekBar) findViewById(R.id.unlock_setting_volume_seekbar);
		unlockVolumeBar.setOnSeekBarChangeListener(this);
		unlockVolumeText = (TextView) findViewById(R.id.unlock_setting_volume_precent);
		int unlockProgess = PreferenceHelper.getInt(LockSettingsActivity.this, "unlock_ringing_volume", 1);
		unlockVolumeText.setText(unlockProgess + "%");
		unlockVolumeBar.setProgress(unlockProgess);
		
		unlockSoundSwitch = (SettingRowSwitch) findViewById(R.id.unlock_setting_sound);
		isRinging = PreferenceHelper.getBoolean(LockSettingsActivity.this, "enable_unlock_ringing", true);
		unlockSoundSwitch.setChecked(isRinging);
		unlockSoundSwitch.setOnToggleListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.putBoolean(LockSettingsActivity.this, "enable_unlock_ringing", isChecked);
			}
		});
		
		((TextView)findViewById(R.id.version_code)).setText(WallpaperHelper.getAppVersionName(this));
		
		MainActivity.showCoins(this);
	}
	
	/**
	 * Dispatches on the clicked view's id; any id not listed does nothing.
	 */
	public void onMenuClick(View v){
		switch (v.getId()) {
		case R.id.lock_setting_trunoff:
			// startActivity throws when no activity handles the security settings intent; the
			// exception is swallowed, so the tap then does nothing.
			try {
				startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
			} catch (Exception e) {}
			break;
		case R.id.lock_setting_pin:
			openActivity(PasswordSettingsActivity.class);
			break;
		case R.id.lock_setting_finger:
			openActivity(FingerSettingsActivity.class);
			break;
		case R.id.lock_setting_personality:
			openActivity(PersonalitySettingsActivity.class);
			break;
		}
	}
	
	private void openActivity(Class<?> cls){
		startActivity(new Intent(this, cls));
		// PasswordSettingsActivity's back handling uses the reverse pair of animations.
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}
	/**
	 * Asks for the stored PIN before the lock screen may be turned off. Every path that does not
	 * accept the PIN turns the switch back on, since enable_lockscreen was left at true.
	 */
	class PinDisableDialog {
		private AlertDialog.Builder dialogBuilder;
		private EditText input = new EditText(LockSettingsActivity.this);

		public PinDisableDialog() {
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			// Phone keypad with at most 6 characters, the same upper limit
			// PasswordSettingsActivity allows when a PIN is set.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			input.setTextColor(Color.WHITE);
			dialogBuilder = new AlertDialog.Builder(LockSettingsActivity.this, R.style.CustomAlertDialog);
			dialogBuilder
					.setTitle(getResources().getString(
							R.string.disable_locker_password));
			dialogBuilder.setView(input);
			dialogBuilder.setNeutralButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String password = PreferenceHelper.getString(LockSettingsActivity.this, "lock_pin_password", "");
							String input2 = input.getText().toString();
							// An empty entry is always rejected; otherwise the text must equal the
							// stored PIN exactly.
							if(TextUtils.isEmpty(input2) || !password.equals(input2)){
								lockSwitch.setChecked(true);
								Toast.makeText(LockSettingsActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
							} else {
								// With the right PIN, the PIN flag and password are cleared first,
								// then the switch is turned off. enable_lockscreen is written
								// explicitly rather than left to the switch's listener.
								PreferenceHelper.putBoolean(LockSettingsActivity.this, "enable_lock_pin", false);
								PreferenceHelper.putString(LockSettingsActivity.this, "lock_pin_password", "");
								lockSwitch.setChecked(false);
								PreferenceHelper.putBoolean(LockSettingsActivity.this, "enable_lockscreen", false);
							}
						}
					});
			dialogBuilder.setPositiveButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							lockSwitch.setChecked(true);
						}
					});
			// Back or a tap outside the dialog cancels it, which is handled the same way as the
			// cancel button.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					lockSwitch.setChecked(true);
				}
			});
		}

		public void show() {
			dialogBuilder.show();
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Both bars share this listener, so the bar that changed picks which label to update.
		// Nothing is stored while dragging.
		if(seekBar == lockVolumeBar){
			lockVolumeText.setText(progress + "%");
		} else if(seekBar == unlockVolumeBar){
			unlockVolumeText.setText(progress + "%");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is stored before the preview because the play method reads the preference.
		// now=true makes the preview play even when sounds are switched off or the phone is busy.
		if(seekBar == lockVolumeBar){
			PreferenceHelper.putInt(LockSettingsActivity.this, "lock_ringing_volume", seekBar.getProgress());
			playLockSound(this, true);
		} else if(seekBar == unlockVolumeBar){
			PreferenceHelper.putInt(LockSettingsActivity.this, "unlock_ringing_volume", seekBar.getProgress());
			playUnlockSound(this, true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the system security settings refreshes this row.
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		View trunoffLayout = findViewById(R.id.lock_setting_trunoff);
		TextView trunoffTitle = (TextView) findViewById(R.id.lock_setting_trunoff_note);
		// With a secure keyguard the row linking to the system settings is shown. Otherwise the
		// row is hidden and the note text is replaced.
		if (keyguardManager.isKeyguardSecure()) {
			trunoffLayout.setVisibility(View.VISIBLE);
		} else {
			trunoffLayout.setVisibility(View.GONE);
			trunoffTitle.setText(R.string.locker_setting_unvailable_note);
		}
	}
}
