/*
 * Robolectric tests that open ControlCenterActivity and drive it with clicks, keys and broadcasts.
 * They check the effects through shadows of the settings provider, AudioManager, CameraManager,
 * the package manager, and the application's broadcasts and started activities. setUp first waits
 * for the application's background preload and clears static singletons, so each test starts with
 * a fresh LockScreenPanelHelper for its own application. Time only moves when the main looper is
 * advanced, so the helpers idle it for spans long enough for the panel's animations.
 */
package com.dalvodor.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvodor.control.activity.ControlCenterActivity;
import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.activity.MusicPlayerPickActivity;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The control center activity, its panel (brightness, volume, music) and the ten toggles. */
@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
    private Application app;
    private ContentResolver resolver;
    private AudioManager audio;
    private CameraManager cameras;

    /** Once the application's preload is done, drops the singletons (they keep an earlier test's context). */
    public static void resetStatics() throws Exception {
        // The serial executor runs its work in order, so this count-down happens only after the
        // tasks queued before it, such as the preload, have finished.
        CountDownLatch preloaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(preloaded::countDown);
        // The result is ignored, so after 60 seconds the test goes on anyway.
        preloaded.await(60, TimeUnit.SECONDS);
        // Runs whatever the finished tasks posted to the main thread, so those posts land before
        // the singletons are cleared rather than after.
        shadowOf(Looper.getMainLooper()).idle();
        set(LockScreenPanelHelper.class, "instance", null);
        set(LockNotificationManager.class, "instance", null);
        set(FloatWindowControl.class, "floatView", null);
        // A true value left by another test would stop the float window broadcast on destroy.
        LockScreenActivity.isResumed = false;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, and the null target works only because they are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    }

    private ControlCenterActivity open() {
        // setup() runs create, start and resume, and visible() attaches the window so the views
        // are laid out and sized.
        ControlCenterActivity activity = Robolectric.buildActivity(ControlCenterActivity.class).setup().visible().get();
        // 2000 ms covers the opening slide, which the first test shows is complete by then.
        idle(2000);
        return activity;
    }

    private static int resId(View view) {
        // Compares drawables by the resource they were made from; the cast fails for a view that
        // is not an ImageView.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private boolean floatShowSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, so any later broadcast of another kind makes
        // this false.
        return !sent.isEmpty() && "com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_SHOW".equals(sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void opensAfterStartAndBackOrBackgroundTapCollapsesThenFinishes() {
        ActivityController<ControlCenterActivity> controller = Robolectric.buildActivity(ControlCenterActivity.class).setup().visible();
        ViewGroup panel = (ViewGroup) controller.get().findViewById(R.id.control_panel);
        // The panel's top is measured against this height: the top equals this height minus the
        // part of the panel that is showing.
        int bottom = controller.get().findViewById(R.id.control_slidingup_layout).getHeight();
        idle(400);
        // After 400 ms only the first child row shows above the bottom.
        assertEquals(bottom - panel.getChildAt(0).getHeight(), panel.getTop());
        idle(1600);
        // By 2000 ms the whole panel is up.
        assertEquals(bottom - panel.getHeight(), panel.getTop());
        controller.get().onBackPressed();
        // Back starts the collapse instead of finishing at once; the finish follows within 2000
        // ms.
        assertFalse(controller.get().isFinishing());
        idle(2000);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Destroying the activity broadcasts the float window show action.
        assertTrue(floatShowSent());

        ControlCenterActivity tapped = open();
        // A tap on the background behind the panel collapses and finishes it the same way.
        tapped.findViewById(R.id.control_background).performClick();
        assertFalse(tapped.isFinishing());
        idle(2000);
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void cancelBroadcastAndVolumeKeysFinishAndLockScreenKeepsFloatHidden() {
        ControlCenterActivity activity = open();
        ControlCenterActivity.sendCancelBroadcast(activity);
        // 10 ms is enough, because the cancel broadcast finishes the activity without the 2000 ms
        // collapse.
        idle(10);
        assertTrue(activity.isFinishing());
        ActivityController<ControlCenterActivity> controller = Robolectric.buildActivity(ControlCenterActivity.class).setup();
        // The volume key finishes the activity within the call, without idling the looper.
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(controller.get().isFinishing());
        // Earlier broadcasts are dropped so that floatShowSent looks only at what destroy sends.
        shadowOf(app).clearBroadcastIntents();
        // With the lock screen marked as resumed, destroy must not send the float show action.
        LockScreenActivity.isResumed = true;
        controller.destroy();
        assertFalse(floatShowSent());
    }

    @Test
    public void brightnessButtonsForceManualClampAndTellTheToggle() {
        // Mode 1 is automatic brightness, so the panel opens with the high button disabled and
        // toggle 6 selected.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        ControlCenterActivity activity = open();
        View low = activity.findViewById(R.id.opacity_low), high = activity.findViewById(R.id.opacity_high);
        View autoToggle = LockScreenPanelHelper.getInstance(app).getButton(6);
        assertEquals(R.drawable.lock_opacity_high_disable, resId(high));
        assertTrue(autoToggle.isSelected());

        // Pressing low switches to manual mode (0) and brightness 0, while the window override
        // gets a small positive value instead of 0.
        low.performClick();
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0.004F, activity.getWindow().getAttributes().screenBrightness, 0.0001F);
        assertEquals(R.drawable.lock_opacity_high, resId(high));
        assertFalse(autoToggle.isSelected());
        high.performClick();
        // High sets the maximum of 255 and a window brightness of 1.0.
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(1.0F, activity.getWindow().getAttributes().screenBrightness, 0.0001F);

        // Turning automatic brightness back on through the toggle disables the panel's buttons
        // again, as the low drawable shows.
        autoToggle.performClick();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(R.drawable.lock_opacity_low_disable, resId(low));
    }

    @Test
    public void volumeIsWrittenOnlyByTheUser() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ControlCenterActivity activity = open();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volumn_seekbar);
        assertEquals(5, bar.getProgress());
        // A setProgress from code is not a user change, so the stream stays at 5.
        bar.setProgress(2);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.volume_low).performClick();
        // The low and high buttons jump straight to 0 and to the bar's maximum.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.volume_high).performClick();
        assertEquals(bar.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicSendsMediaKeysShowsThePlayerAndItsSettingsButtonOpensThePick() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        // Installs a player package and selects it in the settings before the panel opens.
        shadowOf(app.getPackageManager()).installPackage(info);
        PreferenceHelper.putString(app, "music_player", "com.example.player");
        ControlCenterActivity activity = open();
        assertEquals("com.example.player", ((TextView) activity.findViewById(R.id.cc_player_name)).getText().toString());
        activity.findViewById(R.id.cc_music_forward).performClick();
        // After a second of looper time both events of the press have gone out, the second being
        // the key-up of MEDIA_NEXT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<KeyEvent> keys = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        activity.findViewById(R.id.music_player_setting).performClick();
        assertEquals(MusicPlayerPickActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean systemState(int type) {
        // Maps each toggle type to the system state it controls: 1 the torch of camera 0, 2 a
        // silent ringer, 3 Wi-Fi, 4 Bluetooth, 5 auto-rotate, 6 automatic brightness, 7 master
        // sync, and anything else (here 9) a vibrating ringer.
        switch (type) {
            case 1: return shadowOf(cameras).getTorchMode("0");
            case 2: return audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            case 3: return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
            case 4: return BluetoothAdapter.getDefaultAdapter().isEnabled();
            case 5: return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
            case 6: return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1;
            case 7: return ContentResolver.getMasterSyncAutomatically();
            default: return audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        }
    }

    @Test
    public void eachToggleShowsTheRealStateAndChangesIt() throws Exception {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera with a flash is registered, with its torch off, so the torch toggle has
        // something to switch.
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", camera);
        cameras.setTorchMode("0", false);
        // Vibrate mode makes toggle 9 start out selected.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ControlCenterActivity activity = open();
        LockScreenPanelHelper helper = LockScreenPanelHelper.getInstance(app);
        // Types 9 and 2 both change the ringer mode, so 2 starts from the state that 9 left. Each
        // type is flipped once and must change both the system state and the button's selected
        // look.
        for (int type : new int[] {1, 9, 2, 3, 4, 5, 6, 7}) {
            boolean before = systemState(type);
            assertEquals("type " + type, before, helper.getButton(type).isSelected());
            helper.getButton(type).performClick();
            assertEquals(!before, systemState(type));
            assertEquals(!before, helper.getButton(type).isSelected());
        }
        // Types 0 and 8 open the airplane and location settings screens instead of toggling
        // anything.
        helper.getButton(0).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        helper.getButton(8).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Flips auto-rotate without going through the panel; refreshPanel must bring button 5 back
        // in line with it.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, systemState(5) ? 0 : 1);
        LockScreenPanelHelper.refreshPanel(app);
        idle(10);
        assertEquals(systemState(5), helper.getButton(5).isSelected());
    }
}
