/*
 * Builds the row of system toggles and keeps it in step with the system. One instance, holding the
 * application context, owns one ImageView per toggle type: addToggle creates and registers each
 * one, isOn reads the live system state and updateButton draws it. A tap reads the current state,
 * asks the matching system service or setting for the opposite, then notifyState redraws the
 * button and tells the listeners. Refreshes from system broadcasts, refreshPanel and panel
 * expansion are all posted to the main thread because they change views.
 */
package com.dalvodor.lockscreen.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;

import java.util.ArrayList;

/**
 * The toggles of the control panel, shared by the lock screen and the control center. Types: 0
 * airplane mode, 1 flashlight, 2 silent, 3 Wi-Fi, 4 Bluetooth, 5 auto-rotate, 6 auto brightness, 7
 * auto-sync, 8 location, 9 vibrate. Each button shows the real state and changes it on a tap;
 * airplane mode and location can only be changed in the system settings, which a tap opens.
 */
public class LockScreenPanelHelper implements View.OnClickListener {

    /**
     * state is the toggle type that changed; notifyState always passes true for showInMainThread.
     */
    public interface PanelStateListener {
        void onStateChanged(int state, boolean showInMainThread);
    }

    private static final int TOGGLE_COUNT = 10;

    /**
     * Indexed by toggle type, like TOGGLE_NAMES: both arrays must keep the type order and have
     * TOGGLE_COUNT entries.
     */
    private static final int[] TOGGLE_ICONS = {
            R.drawable.cc_toggle_airplane,
            R.drawable.cc_toggle_flashlight,
            R.drawable.cc_toggle_silent,
            R.drawable.cc_toggle_wifi,
            R.drawable.cc_toggle_bluetooth,
            R.drawable.cc_toggle_rotate,
            R.drawable.cc_toggle_brightness,
            R.drawable.cc_toggle_sync,
            R.drawable.cc_toggle_location,
            R.drawable.cc_toggle_vibrate
    };

    private static final int[] TOGGLE_NAMES = {
            R.string.cc_toggle_airplane,
            R.string.cc_toggle_flashlight,
            R.string.cc_toggle_silent,
            R.string.cc_toggle_wifi,
            R.string.cc_toggle_bluetooth,
            R.string.cc_toggle_rotate,
            R.string.cc_toggle_brightness,
            R.string.cc_toggle_sync,
            R.string.cc_toggle_location,
            R.string.cc_toggle_vibrate
    };

    /**
     * Created by the first getInstance and kept for the life of the process, since nothing here
     * clears it.
     */
    private static LockScreenPanelHelper instance;

    private Context context;
    /**
     * The main-thread handler that runs every posted refresh, because updateButton changes views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView[] buttons = new ImageView[TOGGLE_COUNT];
    private ArrayList<PanelStateListener> listeners = new ArrayList<PanelStateListener>();
    private boolean panelExpanded;

    /**
     * Types with no registered button are skipped inside updateButton.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            for (int type = 0; type < TOGGLE_COUNT; type++) {
                updateButton(type);
            }
        }
    };

    private LockScreenPanelHelper(Context context) {
        // The application context outlives any activity, so the long-lived receiver and the later
        // startActivity calls do not hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // The system changes some states later than the tap (Wi-Fi, Bluetooth) or on its own.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any of these broadcasts refreshes all toggles, not only the one concerned;
                // posting defers the work until after the broadcast.
                handler.post(refreshRunnable);
            }
        }, filter);
    }

    /**
     * synchronized, so concurrent first calls create only one instance and register only one
     * receiver.
     */
    public static synchronized LockScreenPanelHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenPanelHelper(context);
        }
        return instance;
    }

    /**
     * Brings every toggle up to the system's state. Safe to call from any thread.
     */
    public static void refreshPanel(Context context) {
        LockScreenPanelHelper helper = getInstance(context);
        helper.handler.post(helper.refreshRunnable);
    }

    /**
     * Opens the recent apps screen, where the app can be locked so the system keeps it running.
     * Returns false when it cannot be opened.
     */
    public static boolean handleMiuiHoldApp() {
        // Works only after getInstance has created the instance, whose context starts the
        // activity.
        if (instance == null) {
            return false;
        }
        try {
            Intent intent = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
            intent.setComponent(new ComponentName("com.android.systemui",
                    "com.android.systemui.recent.RecentsActivity"));
            // NEW_TASK is needed because the context is not an activity; any failure, such as the
            // activity not existing, returns false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forgets the buttons and listeners of a panel that is being rebuilt.
     */
    public void reset() {
        // Cleared buttons are skipped by every later refresh until addToggle registers new ones.
        for (int i = 0; i < TOGGLE_COUNT; i++) {
            buttons[i] = null;
        }
        listeners.clear();
    }

    public void addToggle(ViewGroup parent, int type) {
        ImageView button = new ImageView(parent.getContext());
        // 12 dp of padding, e.g. 36 px at density 3.0.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageResource(TOGGLE_ICONS[type]);
        button.setContentDescription(parent.getResources().getString(TOGGLE_NAMES[type]));
        // onClick reads the type back from this tag.
        button.setTag(Integer.valueOf(type));
        button.setOnClickListener(this);
        parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // A second toggle of the same type replaces the first one here; the older view is no
        // longer refreshed.
        buttons[type] = button;
        // Drawn at once, so a new button shows the current state before any broadcast arrives.
        updateButton(type);
    }

    public View getButton(int type) {
        return buttons[type];
    }

    public void addListener(PanelStateListener listener) {
        // Adding the same listener twice has no effect, so it is told only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPanelExpanded(boolean expanded) {
        panelExpanded = expanded;
        // Only expanding triggers a refresh; collapsing just records the flag.
        if (panelExpanded) {
            handler.post(refreshRunnable);
        }
    }

    /**
     * A state changed (6: the brightness mode): the toggle shows it and every listener is told.
     */
    public void notifyState(int type) {
        updateButton(type);
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        for (PanelStateListener listener : new ArrayList<PanelStateListener>(listeners)) {
            listener.onStateChanged(type, true);
        }
    }

    @Override
    public void onClick(View view) {
        int type = ((Integer) view.getTag()).intValue();
        // The state before the tap decides the request: the new state is its opposite.
        boolean on = isOn(type);
        try {
            ContentResolver resolver = context.getContentResolver();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (type) {
                case 0:
                    openSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    break;
                case 1:
                    LockNotificationManager.getInstance(context).setTorch(!on);
                    break;
                case 2:
                    // Silent, like vibrate (type 9), turns off by going back to normal ringing, so
                    // turning one on leaves the other off.
                    audioManager.setRingerMode(on ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
                    break;
                case 3:
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(!on);
                    break;
                case 4:
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        if (on) {
                            adapter.disable();
                        } else {
                            adapter.enable();
                        }
                    }
                    break;
                case 5:
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, on ? 0 : 1);
                    break;
                case 6:
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            on ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                                    : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    // Tells observers of the brightness-mode setting that it has changed.
                    resolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), null);
                    break;
                case 7:
                    ContentResolver.setMasterSyncAutomatically(!on);
                    break;
                case 8:
                    openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    break;
                case 9:
                    audioManager.setRingerMode(on ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
                    break;
            }
        } catch (Exception e) {
        }
        // Runs even when the request threw or only opened settings; for changes the system applies
        // later, such as Wi-Fi, the button may show the old state until a broadcast refresh.
        notifyState(type);
    }

    private void openSettings(String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        LockScreenActivity.sendUnlockBroadcast(context);
    }

    private boolean isOn(int type) {
        try {
            ContentResolver resolver = context.getContentResolver();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (type) {
                case 0:
                    // From API 17 airplane mode is read from Settings.Global; older releases read
                    // Settings.System.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                    }
                    return Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                case 1:
                    // LockNotificationManager keeps this button selected while its torch is on.
                    return buttons[1] != null && buttons[1].isSelected();
                case 2:
                    return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
                case 3:
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    return wifiManager.isWifiEnabled();
                case 4:
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    return adapter != null && adapter.isEnabled();
                case 5:
                    return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                case 6:
                    // An unset value counts as manual, so the toggle shows off.
                    return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                case 7:
                    return ContentResolver.getMasterSyncAutomatically();
                case 8:
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Only the GPS provider counts; network location alone shows as off.
                    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                case 9:
                    return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
            }
        } catch (Exception e) {
        }
        // Reached for an unknown type or after any exception, so a failure reads as off.
        return false;
    }

    private void updateButton(int type) {
        ImageView button = buttons[type];
        if (button == null) {
            return;
        }
        boolean on = isOn(type);
        button.setSelected(on);
        // An alpha of 0x4D is 77 of 255, about 30% white behind an on button; off buttons are also
        // drawn at half opacity.
        button.setBackgroundColor(on ? 0x4DFFFFFF : Color.TRANSPARENT);
        button.setAlpha(on ? 1.0F : 0.5F);
    }
}
