/*
 * A single instance drives the torch from a Handler on the main looper. flash sets how many
 * switches remain and at what interval; flashRunnable toggles the torch and posts itself again
 * until the count runs out, then leaves it off. Call and message flashes share this one sequence,
 * so starting one replaces the other, and flashMillis tells them apart for cancelAll. setTorch
 * keeps torchOn and the button in step with the hardware.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Flash alerts with the camera torch: startFlash/stopFlash for calls, start/stop arm and disarm the
 * message alerts (SMS, QQ, WeChat) switched on in the personality settings, which alert() flashes.
 * The flashlight toggle button given to setButton is kept selected while the torch is on.
 */
public class LockNotificationManager {
	private static final long CALL_FLASH_MILLIS = 400;
	private static final long ALERT_FLASH_MILLIS = 150;

	private static LockNotificationManager instance;

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Camera camera;
	private SurfaceTexture previewTexture;
	private boolean torchOn = false;
	private View button;

	/** Torch switches left in the running sequence (two per flash), and their interval. */
	private int switchesLeft = 0;
	private long flashMillis = CALL_FLASH_MILLIS;
	/** Flashes of a message alert; armed at app start with the count the settings' switches give. */
	private int alertTimes = 8;

	/**
	 * Each run makes one switch, and at 0 it turns the torch off and stops posting. For times 3
	 * the count is 6: on, off, on, off, on, off, then a last run that makes sure the torch is off.
	 */
	private Runnable flashRunnable = new Runnable() {
		@Override
		public void run() {
			if (switchesLeft <= 0) {
				setTorch(false);
				return;
			}
			switchesLeft--;
			setTorch(!torchOn);
			handler.postDelayed(this, flashMillis);
		}
	};

	private LockNotificationManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized LockNotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new LockNotificationManager(context);
		}
		return instance;
	}

	/** The flashlight toggle button; it is selected while the torch is on. */
	public void setButton(View button) {
		this.button = button;
		updateButton();
	}

	/** Flashes the torch the given number of times (an incoming call). */
	public void startFlash(int times) {
		flash(times, CALL_FLASH_MILLIS);
	}

	public void stopFlash() {
		stopSequence();
	}

	/** Arms the message alert: each new message flashes the torch the given number of times. */
	public void start(int times) {
		alertTimes = times;
	}

	public void stop() {
		// alertTimes 0 makes later alert calls return at once inside flash.
		alertTimes = 0;
		cancelAll();
	}

	/** A new message: flashes the torch while the alert is armed. */
	public void alert() {
		flash(alertTimes, ALERT_FLASH_MILLIS);
	}

	/** Ends a running message alert; a call flash and the panel's torch stay as they are. */
	public void cancelAll() {
		if (switchesLeft > 0 && flashMillis == ALERT_FLASH_MILLIS) {
			stopSequence();
		}
	}

	/** Ends every flash sequence and gives the camera back. */
	public void release() {
		stopSequence();
		// The old-API camera is held only below M. Releasing it lets others open the camera.
		if (camera != null) {
			try {
				camera.release();
			} catch (Exception e) {
			}
			camera = null;
		}
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
		}
	}

	private void flash(int times, long millis) {
		if (times <= 0)
			return;
		// Drops any pending run so the new sequence does not run beside the old one. The torch is
		// switched off first so that the first switch turns it on.
		handler.removeCallbacks(flashRunnable);
		flashMillis = millis;
		switchesLeft = times * 2;
		if (torchOn) {
			setTorch(false);
		}
		handler.post(flashRunnable);
	}

	private void stopSequence() {
		handler.removeCallbacks(flashRunnable);
		switchesLeft = 0;
		setTorch(false);
	}

	public void setTorch(boolean on) {
		// Turning off when already off with no camera held does nothing, so stopSequence can be
		// called at any time.
		if (!on && !torchOn && camera == null)
			return;
		try {
			// From M, the first camera reporting a flash is switched with setTorchMode. Below M
			// the torch needs an open camera with a running preview on a SurfaceTexture, and that
			// camera stays open between flashes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				for (String id : cameraManager.getCameraIdList()) {
					Boolean hasFlash = cameraManager.getCameraCharacteristics(id)
							.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					if (hasFlash != null && hasFlash.booleanValue()) {
						cameraManager.setTorchMode(id, on);
						torchOn = on;
						break;
					}
				}
			} else if (on) {
				if (camera == null) {
					camera = Camera.open();
					previewTexture = new SurfaceTexture(0);
					camera.setPreviewTexture(previewTexture);
				}
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				camera.startPreview();
				torchOn = true;
			} else if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				camera.stopPreview();
				torchOn = false;
			}
		} catch (Exception e) {
			// A failure leaves torchOn false and the button unselected.
			torchOn = false;
		}
		updateButton();
	}

	private void updateButton() {
		if (button != null) {
			button.setSelected(torchOn);
			// Lit shows as a light background at full opacity; off is half transparent.
			button.setBackgroundColor(torchOn ? 0x4DFFFFFF : Color.TRANSPARENT);
			button.setAlpha(torchOn ? 1.0F : 0.5F);
		}
	}
}
