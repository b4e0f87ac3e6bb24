/*
 * Drives a slide-up lock-screen control panel. onFinishInflate binds brightness and volume sliders
 * with their low/high buttons, a camera button, a toggle line, a music player and an optional apps
 * row, then listens to the sliding panel through LockScreenPanelHelper. Brightness goes from the
 * slider or buttons into the brightness field, then into the system setting and the activity
 * window. Volume goes into the music stream only while volumeUserChanging is set, so
 * syncFromSystem can move the slider without writing back. Brightness changes are announced as
 * state 6 through the helper, and each listener, this panel included, refreshes its brightness UI
 * on that state.
 */
package com.dalvodor.lockscreen.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

public class ControlPanel extends LinearLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, SlidingUpPanelLayout.PanelSlideListener, LockScreenPanelHelper.PanelStateListener {
    private LockScreenPanelHelper slidingController;

    private View panelHandler;
    private ImageView handlerImage;
    /**
     * True while the collapsed look (transparent handle, camera visible) is shown; onPanelSlide
     * turns it off once, and onPanelCollapsed turns it back on.
     */
    private boolean handlerShown;

    private ImageView cameraButton;
    /**
     * Time of the previous camera tap; starting at 0 means the first tap never counts as a double
     * tap.
     */
    private long lastCameraClick;
    private Toast toast;

    private ScrollTogglesLine toggleLine;
    private MusicController musicPlayer;

    private ImageView opacityLowButton;
    private ImageView opacityHighButton;
    private SeekBar opacitySeekBar;
    /**
     * Brightness on the system's 0–255 setting scale; 100 is only a default until syncFromSystem
     * reads the manual setting.
     */
    private int brightness = 100;

    private AudioManager audioManager;
    private ImageView volumeLowButton;
    private ImageView volumeHighButton;
    private SeekBar volumeSeekBar;
    /**
     * Music stream volume index; the 100 is replaced by syncFromSystem in onFinishInflate before
     * the slider shows it.
     */
    private int volume = 100;

    /**
     * Gate for writing volume. It is true while the user drags or taps a volume button and false
     * during syncFromSystem, so programmatic setProgress calls don't change the stream.
     */
    private boolean volumeUserChanging;

    private LinearLayout appsLayout;

    /**
     * Kept from the constructor; applyBrightness casts it to Activity to reach the window.
     */
    private Context context;
    private Handler handler = new Handler();

    private long lastVolumeChange = 0L;
    private long lastBrightnessChange = 0L;

    /**
     * Null until setLockScreenActivity is called; every blur update checks it first.
     */
    private LockScreenActivity lockScreenActivity;

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Writes brightness to the system setting, notifies observers of that setting's URI, then sets
     * the current window's brightness. Any exception ends the method silently, so later steps may
     * be skipped, and the window step needs an Activity context.
     */
    private void applyBrightness() {
        try {
            ContentResolver resolver = this.context.getContentResolver();

            Settings.System.putInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS, this.brightness);

            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            resolver.notifyChange(uri, null);

            WindowManager.LayoutParams params = ((Activity) this.context).getWindow()
                    .getAttributes();
            // Maps to the window's 0–1 range with a floor above zero: 128 gives about 0.502, and 0
            // gives 0.0, which is raised to 0.004.
            float screenBrightness = (float) this.brightness / 255.0F;
            if (screenBrightness <= 0.0F) {
                screenBrightness = 0.004F;
            } else if (screenBrightness > 1.0F) {
                screenBrightness = 1.0F;
            }
            params.screenBrightness = screenBrightness;
            ((Activity) this.context).getWindow().setAttributes(params);
        } catch (Exception ignore) {
        }
    }

    /**
     * Switches the system brightness mode to manual when it isn't already, so the value written by
     * applyBrightness is the one in use. If the mode can't be read, the exception skips both the
     * switch and the notify.
     */
    private void disableAutoBrightness() {
        try {
            ContentResolver resolver = this.context.getContentResolver();

            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
            int mode = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            resolver.notifyChange(uri, null);
        } catch (Exception ignore) {
        }
    }

    /**
     * After delaystart ms, inflates cc_apps_line into appsLayout and makes the panel visible
     * again, undoing the INVISIBLE set in onFinishInflate. Nothing is posted when appsLayout is
     * null.
     */
    private void inflateAppsLine(final long delaystart) {
        if (appsLayout != null)
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        View view = View.inflate(ControlPanel.this.context, R.layout.cc_apps_line, null);

                        ControlPanel.this.appsLayout.addView(view);
                        ControlPanel.this.setVisibility(VISIBLE);
                    } catch (Exception ignore) {
                    }
                }
            }, delaystart);
    }

    /**
     * Pulls brightness and music volume from the system into the fields and sliders; brightness is
     * read in manual mode only, and in automatic mode the last value is kept. audioManager and
     * both sliders must be bound first, as onFinishInflate arranges.
     */
    private void syncFromSystem() {
        try {
            int mode = Settings.System.getInt(this.context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                this.brightness = Settings.System
                        .getInt(this.context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS);
            }
        } catch (Exception ignored) {
        }
        updateBrightnessUi();

        try {
            this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception ignored) {
        }
        // Cleared before setProgress so the resulting onProgressChanged updates the field only and
        // doesn't write the volume back.
        this.volumeUserChanging = false;
        this.volumeSeekBar.setProgress(this.volume);
    }

    /**
     * In manual mode, shows the enabled drawables and the current brightness; setProgress there
     * may fire onProgressChanged, which applies the same brightness again. In automatic mode,
     * shows the disabled drawables and leaves the slider position as it is.
     */
    private void updateBrightnessUi() {
        try {
            int mode = Settings.System.getInt(this.context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                this.opacitySeekBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.lock_progress));
                this.opacitySeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.lock_progress));
                this.opacitySeekBar.setThumb(getContext().getResources().getDrawable(R.drawable.lock_slider_normal));
                this.opacityHighButton.setImageResource(R.drawable.lock_opacity_high);
                this.opacityLowButton.setImageResource(R.drawable.lock_opacity_low);
                this.opacitySeekBar.setProgress(this.brightness);
            } else {
                this.opacitySeekBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.lock_progress_disable));
                this.opacitySeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.lock_progress_disable));
                this.opacitySeekBar.setThumb(getContext().getResources().getDrawable(R.drawable.lock_slider_normal_disable));
                this.opacityHighButton.setImageResource(R.drawable.lock_opacity_high_disable);
                this.opacityLowButton.setImageResource(R.drawable.lock_opacity_low_disable);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStateChanged(int state, boolean showInMainThread) {
        // State 6 is the value this panel passes to notifyState after each brightness change; the
        // panel registers itself as a listener, so it refreshes here too.
        if (state == 6)
            updateBrightnessUi();
    }

    /**
     * Waits 100 ms, then runs AppsLineLoader if appsLayout exists; the loader's fallback inflate
     * adds its own delaystart wait on top.
     */
    public void loadAppsLine(final long delaystart) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ControlPanel.this.appsLayout != null)
                        new AppsLineLoader(delaystart).execute();
                } catch (Exception ignore) {
                }
            }
        }, 100L);
    }

    //sliding panel slide
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // handlerShown makes this a one-time switch per collapse: the first positive offset gives
        // the handle its panel background and hides the camera button.
        if ((this.handlerShown) && (slideOffset > 0.0F)) {
            this.panelHandler.setBackgroundColor(getResources().getColor(R.color.controlpanel_bg));
            this.handlerImage.setImageResource(R.drawable.lock_drag_up);
            if (this.cameraButton != null) {
                this.cameraButton.setVisibility(GONE);
            }
            this.handlerShown = false;
        }
        if (this.lockScreenActivity != null) {
            this.lockScreenActivity.updateBlurAlpha(slideOffset, false);
        }
    }

    public void onClick(View view) {
        // The low and high brightness buttons force manual mode, jump to 0 or to the slider max,
        // apply the value and announce state 6, as a finished drag does.
        if (view == this.opacityLowButton) {
            disableAutoBrightness();
            this.brightness = 0;
            applyBrightness();
            updateBrightnessUi();
            this.slidingController.notifyState(6);
        } else if (view == this.opacityHighButton) {
            disableAutoBrightness();
            this.brightness = this.opacitySeekBar.getMax();
            applyBrightness();
            updateBrightnessUi();
            this.slidingController.notifyState(6);
        } else if (view == this.volumeLowButton) {
            // Setting volumeUserChanging before setProgress lets onProgressChanged write the new
            // volume. If the slider already holds that value, no change event fires and nothing is
            // written.
            this.volume = 0;
            this.volumeUserChanging = true;
            this.volumeSeekBar.setProgress(this.volume);
        } else if (view == this.volumeHighButton) {
            this.volume = this.volumeSeekBar.getMax();
            this.volumeUserChanging = true;
            this.volumeSeekBar.setProgress(this.volume);
            // With no music playing, the volume is set again with FLAG_PLAY_SOUND so the new level
            // is heard as a sample.
            if (!this.audioManager.isMusicActive()) {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        this.volume, AudioManager.FLAG_PLAY_SOUND);
            }
        } else if (view == this.cameraButton) {
            long lastClickTime = this.lastCameraClick;
            this.lastCameraClick = System.currentTimeMillis();
            // The camera opens on a second tap within 1000 ms, or on any tap when enable_lock_pin
            // is on. For example, taps at t and t+600 ms open it, while taps 1500 ms apart show
            // the click-again toast each time.
            if ((this.lastCameraClick - lastClickTime < 1000L)
                    || (PreferenceHelper.getBoolean(this.context,
                    "enable_lock_pin",
                    false))) {
                LockScreenActivity.sendCameraBroadcast(this.context);
                if (this.toast != null) {
                    try {
                        this.toast.cancel();
                    } catch (Exception ignore) {
                    }
                }
            } else {
                this.toast = Toast.makeText(this.context, R.string.click_again,
                        Toast.LENGTH_SHORT);
                this.toast.show();
            }
        }
    }

    /**
     * Order matters here: the panel helper must exist before its button at index 1 is handed to
     * LockNotificationManager. audioManager, both sliders and the volume max must also be set
     * before syncFromSystem reads into them.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.slidingController = LockScreenPanelHelper.getInstance(this.context);
        View flashlightButton = this.slidingController.getButton(1);

        LockNotificationManager.getInstance(this.context).setButton(flashlightButton);

        this.panelHandler = findViewById(R.id.panel_handler);
        this.handlerImage = ((ImageView) findViewById(R.id.handler_image));
        this.handlerShown = true;

        this.cameraButton = ((ImageView) findViewById(R.id.lock_camera));
        if (this.cameraButton != null) {
            this.cameraButton.setOnClickListener(this);
        }

        this.toggleLine = ((ScrollTogglesLine) findViewById(R.id.scroll_toggle_line));

        this.musicPlayer = ((MusicController) findViewById(R.id.cc_music_player));

        this.opacityLowButton = ((ImageView) findViewById(R.id.opacity_low));
        this.opacityLowButton.setOnClickListener(this);
        this.opacityHighButton = ((ImageView) findViewById(R.id.opacity_high));
        this.opacityHighButton.setOnClickListener(this);
        this.opacitySeekBar = ((SeekBar) findViewById(R.id.opacity_seekbar));
        this.opacitySeekBar.setOnSeekBarChangeListener(this);

        this.volumeLowButton = ((ImageView) findViewById(R.id.volume_low));
        this.volumeLowButton.setOnClickListener(this);
        this.volumeHighButton = ((ImageView) findViewById(R.id.volume_high));
        this.volumeHighButton.setOnClickListener(this);
        this.volumeSeekBar = ((SeekBar) findViewById(R.id.volumn_seekbar));
        this.volumeSeekBar.setOnSeekBarChangeListener(this);

        this.audioManager = ((AudioManager) getContext()
                .getSystemService(Context.AUDIO_SERVICE));
        int volumeMax = this.audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Falls back to a max of 15 when the stream reports no positive maximum.
        this.volumeSeekBar.setMax(volumeMax > 0 ? volumeMax : 15);

        this.slidingController.addListener(this);

        syncFromSystem();

        this.appsLayout = ((LinearLayout) findViewById(R.id.linear_layout));
        // When an apps row exists, the panel stays invisible until inflateAppsLine or
        // AppsLineLoader adds the row and shows it.
        if (this.appsLayout != null)
            setVisibility(INVISIBLE);
    }

    public void onPanelAnchored(View panel) {
    }

    //sliding panel collapse
    public void onPanelCollapsed(View panel) {
        // Restores the collapsed look: tells the helper, toggle line and music player the panel is
        // closed, resets the handle image and transparent background, shows the camera and clears
        // the blur.
        this.slidingController.setPanelExpanded(false);
        this.toggleLine.saveScrollPosition(false);
        this.musicPlayer.resetPlayButton(false);
        this.handlerImage.setImageResource(R.drawable.lock_drag_up_ios);
        this.panelHandler.setBackgroundColor(Color.TRANSPARENT);
        if (this.cameraButton != null) {
            this.cameraButton.setVisibility(View.VISIBLE);
        }
        this.handlerShown = true;
        if (this.lockScreenActivity != null) {
            this.lockScreenActivity.updateBlurAlpha(0, false);
        }
    }

    //sliding panel expand
    public void onPanelExpanded(View panel) {
        // Resyncs brightness and volume on each expand, since either may have changed in the
        // system while the panel was closed.
        this.slidingController.setPanelExpanded(true);
        this.toggleLine.saveScrollPosition(true);
        this.musicPlayer.resetPlayButton(true);
        this.handlerImage.setImageResource(R.drawable.lock_drag_close);
        syncFromSystem();
        if (this.lockScreenActivity != null) {
            this.lockScreenActivity.updateBlurAlpha(1f, false);
        }
    }

    public void onPanelHidden(View panel) {
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Brightness is applied on every progress change, programmatic ones included. Volume is
        // written to both the system volume setting and the music stream only while
        // volumeUserChanging is true.
        if (seekBar == this.opacitySeekBar) {
            this.brightness = progress;
            applyBrightness();
        } else if (seekBar == this.volumeSeekBar) {
            this.volume = progress;
            if (this.volumeUserChanging) {
                try {
                    Settings.System.putInt(this.context.getContentResolver(),
                            Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC], this.volume);
                    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, 0);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == this.opacitySeekBar) {
            // Grabbing the brightness slider forces manual mode, so updateBrightnessUi shows the
            // enabled look when the drag ends.
            disableAutoBrightness();
            this.opacitySeekBar.setThumb(getContext().getResources().getDrawable(R.drawable.lock_slider_pressed));
        } else if (seekBar == this.volumeSeekBar) {
            this.volumeUserChanging = true;
            this.volumeSeekBar.setThumb(getContext().getResources().getDrawable(R.drawable.lock_slider_pressed));
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == this.opacitySeekBar) {
            // Ending a brightness drag announces state 6, and updateBrightnessUi swaps the pressed
            // thumb set on touch back to the normal one.
            this.slidingController.notifyState(6);
            updateBrightnessUi();
            long now = System.currentTimeMillis();
            // The timestamp moves only when more than 60000 ms have passed since the last recorded
            // change.
            if (now - this.lastBrightnessChange > 60000L) {
                this.lastBrightnessChange = now;
            }
        } else if (seekBar == this.volumeSeekBar) {
            // Ends the user gate, then plays a sample at the final level when no music is active.
            this.volumeUserChanging = false;
            if (!this.audioManager.isMusicActive()) {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        this.volume, AudioManager.FLAG_PLAY_SOUND);
            }
            this.volumeSeekBar.setThumb(getContext().getResources().getDrawable(R.drawable.lock_slider_normal));
            long now = System.currentTimeMillis();
            if (now - this.lastVolumeChange > 60000L) {
                this.lastVolumeChange = now;
            }
        }
    }

    public void setLockScreenActivity(LockScreenActivity lockScreenActivity) {
        this.lockScreenActivity = lockScreenActivity;
    }

    /**
     * Runs loadAppsView on a background thread and hands its view to onAppsLoaded on the main
     * thread. Since loadAppsView returns null here, onAppsLoaded takes the inflateAppsLine path.
     */
    class AppsLineLoader extends AsyncTask<String, Void, View> {
        private long delaystart;

        public AppsLineLoader(long delaystart) {
            this.delaystart = delaystart;
        }

        protected View loadAppsView(String[] params) {
            return null;
        }

        protected void onAppsLoaded(View appsView) {
            super.onPostExecute(appsView);

            // A null view falls back to inflating the layout after delaystart ms; a non-null view
            // is added at once and the panel shown.
            if (appsView == null)
                ControlPanel.this.inflateAppsLine(this.delaystart);
            else
                try {
                    ControlPanel.this.appsLayout.addView(appsView);
                    ControlPanel.this.setVisibility(VISIBLE);
                } catch (Exception ignore) {
                }
        }

        @Override
        protected View doInBackground(String[] params) {
            return loadAppsView(params);
        }

        @Override
        protected void onPostExecute(View appsView) {
            onAppsLoaded(appsView);
        }
    }
}
