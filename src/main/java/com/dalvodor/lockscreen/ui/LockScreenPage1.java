/*
 * Its views come from the inflated layout and are bound in onFinishInflate, which then calls
 * onShow. onShow must run again each time the page comes back: it clears the entered PIN, stops a
 * running scan and reads which lock is on. The PIN pad maps each key through keyDigits and
 * compares the entry with lock_pin_password once enough digits are typed. A long press on the
 * fingerprint image starts a short blink. Both paths end in LockScreenActivity.unlockAndCleanup.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.Random;

/**
 * The unlock page (index 0 of the lock screen): the PIN pad when a PIN is set, otherwise the
 * fingerprint image when the fingerprint lock is on. The right PIN, or a held fingerprint, unlocks;
 * the lock screen then runs whatever action was waiting for the unlock.
 */
public class LockScreenPage1 extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	private Context context;
	private Button[] numButtons = new Button[10];
	/** The digit shown on each key num_0..num_9; shuffled when enable_key_random is on. */
	private int[] keyDigits = new int[10];
	private View pinPad;
	private View deleteButton;
	private TextView pinDots;
	private TextView promptText;
	private ImageView fingerImage;
	private StringBuilder enteredPin = new StringBuilder();
	/**
	 * Bound to the looper of the thread that constructs the view; scanRunnable runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts the blink frames of the running scan, from 0 to 6.
	 */
	private int scanStep;

	public LockScreenPage1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pinPad = findViewById(R.id.lock_pin_pad);
		pinDots = (TextView) findViewById(R.id.lock_pin_dots);
		promptText = (TextView) findViewById(R.id.lock_pin_prompt);
		deleteButton = findViewById(R.id.lock_pin_delete);
		deleteButton.setOnClickListener(this);
		fingerImage = (ImageView) findViewById(R.id.lock_finger_image);
		fingerImage.setOnLongClickListener(this);
		for (int i = 0; i < 10; i++) {
			// The keys are found by the names num_0 to num_9, so the layout must hold all ten or
			// the calls below throw.
			numButtons[i] = (Button) findViewById(getResources().getIdentifier("num_" + i, "id",
					context.getPackageName()));
			// The tag is the key's position, not its digit; onClick looks the digit up in
			// keyDigits.
			numButtons[i].setTag(Integer.valueOf(i));
			numButtons[i].setOnClickListener(this);
		}
		onShow();
	}

	/** Brings the page back to its start: the PIN cleared, the keys laid out, pad or fingerprint. */
	public void onShow() {
		handler.removeCallbacks(scanRunnable);
		enteredPin.setLength(0);
		updateDots();
		boolean pinEnabled = PreferenceHelper.getBoolean(context, "enable_lock_pin", false);
		boolean fingerEnabled = PreferenceHelper.getBoolean(context, "enable_lock_finger", false);
		// The PIN wins when both locks are on. With neither, the page shows only an empty prompt.
		if (pinEnabled) {
			pinPad.setVisibility(View.VISIBLE);
			pinDots.setVisibility(View.VISIBLE);
			fingerImage.setVisibility(View.GONE);
			promptText.setText(R.string.lock_enter_pin);
			layoutKeys(PreferenceHelper.getBoolean(context, "enable_key_random", false));
		} else if (fingerEnabled) {
			pinPad.setVisibility(View.GONE);
			pinDots.setVisibility(View.GONE);
			fingerImage.setVisibility(View.VISIBLE);
			fingerImage.setImageResource(R.drawable.fingerprint);
			promptText.setText(R.string.locker_setting_finger_place);
		} else {
			pinPad.setVisibility(View.GONE);
			pinDots.setVisibility(View.GONE);
			fingerImage.setVisibility(View.GONE);
			promptText.setText("");
		}
	}

	public void setDelBtnVisiable(boolean visible) {
		deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void layoutKeys(boolean random) {
		for (int i = 0; i < 10; i++) {
			keyDigits[i] = i;
		}
		if (random) {
			Random rnd = new Random();
			// Fisher–Yates shuffle: each position from 9 down swaps with a random position at or
			// below it, so every order of the ten digits is equally likely.
			for (int i = 9; i > 0; i--) {
				int j = rnd.nextInt(i + 1);
				int digit = keyDigits[i];
				keyDigits[i] = keyDigits[j];
				keyDigits[j] = digit;
			}
		}
		for (int i = 0; i < 10; i++) {
			numButtons[i].setText(String.valueOf(keyDigits[i]));
		}
	}

	private void updateDots() {
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < enteredPin.length(); i++) {
			dots.append('\u25CF');
		}
		pinDots.setText(dots.toString());
	}

	@Override
	public void onClick(View view) {
		if (view == deleteButton) {
			if (enteredPin.length() > 0) {
				enteredPin.setLength(enteredPin.length() - 1);
				updateDots();
			}
			return;
		}
		// With shuffled keys, the key at position 3 may show 7; the digit entered is the one
		// shown, keyDigits[3].
		int digit = keyDigits[((Integer) view.getTag()).intValue()];
		if (PreferenceHelper.getBoolean(context, "enable_key_tone", true)) {
			LockScreenActivity.playPasswordSound(context, digit);
		}
		if (PreferenceHelper.getBoolean(context, "enable_lock_vibrate", false)) {
			try {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
			} catch (Exception e) {
			}
		}
		enteredPin.append(digit);
		updateDots();
		String password = PreferenceHelper.getString(context, "lock_pin_password", "");
		// Checked once as many digits as the stored PIN are entered. For a four-digit PIN, the
		// fourth digit either unlocks or clears the entry and shows the wrong PIN prompt.
		if (enteredPin.length() >= password.length()) {
			if (password.equals(enteredPin.toString())) {
				enteredPin.setLength(0);
				LockScreenActivity.unlockAndCleanup(context);
			} else {
				enteredPin.setLength(0);
				updateDots();
				promptText.setText(R.string.wrong_pin);
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == fingerImage) {
			scanStep = 0;
			// A second long press restarts the blink from the start rather than running two at
			// once.
			handler.removeCallbacks(scanRunnable);
			handler.post(scanRunnable);
			return true;
		}
		return false;
	}

	/** The fingerprint blinks while it is scanned, then the screen unlocks. */
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			// Six steps 120 ms apart alternate fingerprint_b and fingerprint, so the unlock comes
			// about 720 ms after the long press.
			if (scanStep >= 6) {
				fingerImage.setImageResource(R.drawable.fingerprint);
				LockScreenActivity.unlockAndCleanup(context);
			} else {
				fingerImage.setImageResource(scanStep % 2 == 0 ? R.drawable.fingerprint_b : R.drawable.fingerprint);
				scanStep++;
				handler.postDelayed(this, 120);
			}
		}
	};
}
