/*
 * Shows a music control card with the chosen player app's icon and name, plus previous, play/pause
 * and next buttons that send media key events. A click goes to sendMediaKey, which stores the key
 * code and posts two runnables on one Handler. After 100 ms MediaKeyRunnable sends a down/up key
 * pair and resets the previous and next images. After 2 s CountdownRunnable redraws the play
 * button once a second, six times in all, so it follows playback starting or stopping.
 * onFinishInflate must run before any click, since it finds the views and creates both runnables.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.activity.MusicPlayerPickActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.lang.reflect.Method;

public class MusicController extends LinearLayout implements View.OnClickListener{
	
	private Context context;
	private ImageView playerIcon;
	private TextView playerName;
	
	private ImageView settingButton;
	private ImageView playButton;
	private ImageView previousButton;
	private ImageView forwardButton;
	
	private View playerPanel;
	
	private AudioManager audioManager;
	private Handler handler;
	private Runnable mediaKeyRunnable;
	/**
	 * Shared between sendMediaKey and MediaKeyRunnable; a second click within 100 ms overwrites
	 * it, so only the last key is sent.
	 */
	private int keyCode;
	private int hideCountdown;
	private Runnable countdownRunnable;

	public MusicController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Removing pending callbacks first merges rapid clicks into one key event and restarts the
	 * countdown at six ticks.
	 */
	private void sendMediaKey(int keyCode) {
		this.keyCode = keyCode;
		hideCountdown = 6;
		handler.removeCallbacks(mediaKeyRunnable);
		handler.removeCallbacks(countdownRunnable);
		handler.postDelayed(mediaKeyRunnable, 100);
		handler.postDelayed(countdownRunnable, 2000);
	}

	/**
	 * The icon follows AudioManager.isMusicActive, not the button last pressed; pressed only picks
	 * the highlighted variant. Example: tapping while music plays shows pressed pause until a
	 * countdown tick sees playback stop.
	 */
	private void updatePlayButton(boolean pressed) {
		if (!audioManager.isMusicActive()) {
			if (pressed)
				playButton.setImageResource(R.drawable.cc_music_play_press_ios);
			else playButton.setImageResource(R.drawable.cc_music_play_normal_ios);
		} else if (pressed)
			playButton.setImageResource(R.drawable.cc_music_pause_press_ios);
		else playButton.setImageResource(R.drawable.cc_music_pause_normal_ios);
	}

	/**
	 * Looks up a hidden IAudioService method by reflection and returns null if the class or method
	 * cannot be found, which makes MediaKeyRunnable use the public AudioManager call.
	 */
	private Method getDispatchMediaKeyEvent() {
		Method dispatchMediaKeyEventMethod = null;
		try {
			Class<?> audioManagerStubClass = Class
					.forName("android.media.IAudioService");
			dispatchMediaKeyEventMethod = audioManagerStubClass
					.getDeclaredMethod("dispatchMediaKeyEvent",
							KeyEvent.class);
		} catch (Exception e) {
		}
		return dispatchMediaKeyEventMethod;
	}

	/**
	 * False does nothing; true redraws the button in its unpressed state.
	 */
	public void resetPlayButton(boolean showPlay) {
		if (showPlay)
			updatePlayButton(false);
	}

	@Override
	public void onClick(View view) {
		if (view == previousButton) {
			previousButton.setImageResource(R.drawable.cc_music_previous_press_ios);
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		} else if (view == forwardButton) {
			forwardButton.setImageResource(R.drawable.cc_music_forward_press_ios);
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		} else if(view == playButton) {
			updatePlayButton(true);
			// The headset hook key toggles playback, so one button serves both play and pause.
			sendMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
		} else if (view == settingButton) {
			// NEW_TASK lets the picker start even when context is not an Activity; the unlock
			// broadcast is sent right after it starts.
			try {
				Intent intent = new Intent(context, MusicPlayerPickActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				LockScreenActivity.sendUnlockBroadcast(context);
			} catch (Exception ex) {}
		} else if (view == playerPanel) {
			// Null when no player has been chosen; it goes to launchApp unchanged.
			String playerPkg = PreferenceHelper.getString(context, "music_player", null);
			LockScreenActivity.launchApp(context, this, playerPkg, false);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findViewById(R.id.cc_music_player).setOnClickListener(this);
		playerPanel = findViewById(R.id.player_panel);
		playerPanel.setOnClickListener(this);
		playerIcon = (ImageView)findViewById(R.id.cc_player_icon);
		playerName = (TextView)findViewById(R.id.cc_player_name);
		
		// A missing package or a failed icon load, including OutOfMemoryError, leaves the layout's
		// own icon and name.
		try {
			String playerPkg = PreferenceHelper.getString(
					context, "music_player", null);
			if (playerPkg != null) {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(
						playerPkg, 0);
				playerIcon.setImageDrawable(appInfo.loadIcon(pm));
				playerName.setText(pm.getApplicationLabel(appInfo));
			}
		} catch (Exception ex) {} catch (OutOfMemoryError ex) {}
		
		settingButton = (ImageView)findViewById(R.id.music_player_setting);
		settingButton.setOnClickListener(this);
		playButton = (ImageView)findViewById(R.id.cc_music_play);
		playButton.setOnClickListener(this);
		previousButton = (ImageView)findViewById(R.id.cc_music_previous);
		previousButton.setOnClickListener(this);
		forwardButton = (ImageView)findViewById(R.id.cc_music_forward);
		forwardButton.setOnClickListener(this);
		
		mediaKeyRunnable = new MediaKeyRunnable();
		countdownRunnable = new CountdownRunnable();
		updatePlayButton(false);
	}
	
	class MediaKeyRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Method methodGetDispatchMediaKeyEvent = getDispatchMediaKeyEvent();
				if (methodGetDispatchMediaKeyEvent != null) {
					Method methodGetService = audioManager.getClass()
							.getDeclaredMethod("getService");
					methodGetService.setAccessible(true);
					// getService is static, hence the null receiver.
					Object audioService = methodGetService.invoke(null);

					long eventTime = SystemClock.uptimeMillis();
					methodGetDispatchMediaKeyEvent.invoke(audioService,
							new KeyEvent(eventTime, eventTime,
									KeyEvent.ACTION_DOWN, keyCode, 0));
					long upTime = SystemClock.uptimeMillis();
					methodGetDispatchMediaKeyEvent.invoke(audioService,
							new KeyEvent(upTime, upTime,
									KeyEvent.ACTION_UP, keyCode, 0));
				} else {
					// Android 5 and later have no such hidden method; the public call sends the same pair.
					long eventTime = SystemClock.uptimeMillis();
					audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
					audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0));
				}
			} catch (Exception e) {
			}
			// Runs whether or not sending succeeded, ending the pressed look set in onClick.
			previousButton.setImageResource(R.drawable.cc_music_previous_normal_ios);
			forwardButton.setImageResource(R.drawable.cc_music_forward_normal_ios);
		}
	}

	class CountdownRunnable implements Runnable {

		@Override
		public void run() {
			// Each tick reads playback state again; ticks fall at 2, 3, 4, 5, 6 and 7 seconds
			// after the last click, as the count goes from 6 down to 0.
			updatePlayButton(false);
			hideCountdown--;
			if (hideCountdown <= 0) {
				hideCountdown = 0;
			} else handler.postDelayed(this, 1000);
		}
	}
}
