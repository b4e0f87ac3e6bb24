/*
 * Checks lock screen rules that depend on time, stored preferences and system services, using
 * Robolectric's shadows for the telephony, camera and sensor services. Static state in
 * LockScreenActivity, LockNotificationManager and LockScreenPanelHelper outlives each test's
 * application, so reset clears it before every test. The torch tests share flashCamera, which
 * registers a camera with a flash unit, and flashes, which runs an event and samples the torch as
 * the main looper advances. lockScreen and jokesShown launch the lock screen with its launch extra
 * and let it settle through LockScreenTest.idle.
 */
package com.dalvodor.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.*;
import android.hardware.camera2.*;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.activity.PersonalitySettingsActivity;
import com.dalvodor.lockscreen.service.NotificationService;
import com.dalvodor.lockscreen.ui.LockNotificationManager;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The lock screen's rules: call wait, guide time, joke loading, torch flashes and the compass. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    private Application app;

    /** Drops a value kept from an earlier test's application. */
    static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds private fields, but only ones declared on this exact class;
        // setAccessible lets a private static be written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works because the field is static; the field must have a reference type,
        // since null into a primitive throws IllegalArgumentException.
        field.set(null, null);
    }

    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Zero means no call has been seen, as callWaitEndsAfterOneMinute shows.
        LockScreenActivity.lastCallCheckTime = 0;
        LockScreenActivity.isResumed = false;
        // Singletons are cleared so getInstance builds them again against this test's application.
        clearStatic(LockNotificationManager.class, "instance");
        clearStatic(LockScreenPanelHelper.class, "instance");
        clearStatic(LockScreenActivity.class, "jokeText");
    }

    @Test
    public void callWaitEndsAfterOneMinute() {
        // With no call recorded the phone is not busy; a check 59 seconds ago still counts as
        // busy, one 61 seconds ago no longer does, and that expiry also resets lastCallCheckTime
        // to 0.
        assertFalse(LockScreenActivity.isPhoneBusy(app));
        LockScreenActivity.lastCallCheckTime = System.currentTimeMillis() - 59 * 1000;
        assertTrue(LockScreenActivity.isPhoneBusy(app));
        LockScreenActivity.lastCallCheckTime = System.currentTimeMillis() - 61 * 1000;
        assertFalse(LockScreenActivity.isPhoneBusy(app));
        assertEquals(0, LockScreenActivity.lastCallCheckTime);
    }

    @Test
    public void aShownLockScreenStaysShownAndALongPressWaitsForTheFingerprint() {
        LockScreenActivity.isResumed = true;
        // Twenty start attempts while the lock screen is resumed leave it resumed.
        for (int i = 0; i < 20; i++) LockScreenActivity.tryStartLockScreen(app);
        assertTrue(LockScreenActivity.isResumed);
        PreferenceHelper.putBoolean(app, "enable_lock_finger", true);
        // With fingerprint lock on, a long press on an app sends the long click broadcast as the
        // first broadcast recorded.
        LockScreenActivity.longClickApp(app, null, "com.tencent.mm", false);
        assertEquals("com.dalvodor.wallpaper.ACTION_LOCKSCREEN_APP_LONGCLICK", Shadows.shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void guideTimeThresholdDefaultsToAnHour() {
        // With no stored guide time and an argument of 0 the guide is not shown; past that, the
        // threshold is one hour, so 59 minutes since show_guide_time1 gives false and 61 minutes
        // gives true.
        assertFalse(LockScreenActivity.shouldShowGuide(app, 0));
        PreferenceHelper.putLong(app, "show_guide_time1", System.currentTimeMillis() - 59 * 60 * 1000L);
        assertFalse(LockScreenActivity.shouldShowGuide(app, 0));
        PreferenceHelper.putLong(app, "show_guide_time1", System.currentTimeMillis() - 61 * 60 * 1000L);
        assertTrue(LockScreenActivity.shouldShowGuide(app, 0));
    }

    private String[] jokesShown() {
        Activity a = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).putExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, true)).setup().get();
        LockScreenTest.idle();
        a.findViewById(R.id.lock_joke_button).performClick();
        LockScreenTest.idle();
        View joke = (View) a.findViewById(R.id.joke_scrollview).getParent();
        assertEquals(View.VISIBLE, joke.getVisibility());
        String text = ((TextView) a.findViewById(R.id.joke_text)).getText().toString();
        // Back goes through onKeyDown, which closes the joke panel, the scroll view's parent,
        // while the activity stays.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, joke.getVisibility());
        // Jokes in the shown text are separated by three newlines, so splitting on them counts the
        // jokes.
        return text.trim().split("\n\n\n");
    }

    @Test
    public void jokeDivisorLoadsAPartOfTheJokes() throws Exception {
        int all = app.getResources().getStringArray(R.array.joke_arrays).length;
        // The default divisor is 5 and is stored once used; with 103 jokes, 103 / 5 = 20 are
        // shown, integer division dropping the rest.
        assertEquals(all / 5, jokesShown().length);
        assertEquals(5, PreferenceHelper.getInt(app, "jokes_load_divisor", 0));
        // The loaded text is cached in the static jokeText, so it is cleared before the next load
        // can read the new divisor; a divisor of 0 shows every joke.
        clearStatic(LockScreenActivity.class, "jokeText");
        PreferenceHelper.putInt(app, "jokes_load_divisor", 0);
        assertEquals(all, jokesShown().length);
    }

    private ShadowCameraManager flashCamera() throws Exception {
        // A camera that reports a flash unit, so torch mode can be set on id 0; the torch is
        // switched off at once so every count starts from off.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        ShadowCameraManager camera = Shadow.extract(app.getSystemService(Context.CAMERA_SERVICE));
        camera.addCamera("0", flash);
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).setTorchMode("0", false);
        return camera;
    }

    /** Runs the event, then counts the torch's flashes over the next three seconds. */
    private static int flashes(ShadowCameraManager camera, Runnable event) {
        event.run();
        int count = 0;
        boolean was = false;
        // 40 steps of 75 milliseconds cover three seconds; a flash counts when a sample reads on
        // after one that read off, and was starts false, so a torch on at the first sample counts
        // once.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75));
            boolean on = camera.getTorchMode("0");
            if (on && !was) count++;
            was = on;
        }
        return count;
    }

    @Test
    public void torchFlashesAndTheButtonFollowsIt() throws Exception {
        ShadowCameraManager camera = flashCamera();
        LockNotificationManager torch = LockNotificationManager.getInstance(app);
        View button = new View(app);
        torch.setButton(button);
        // Two flashes: samples at 1, 401, 801, 1201, 1601 and 2001 milliseconds read on, off, on,
        // off, off, off, and the button's selected state matches the torch at each one.
        torch.startFlash(2);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 1 : 400));
            seen.append(camera.getTorchMode("0") ? '1' : '0');
            assertEquals(camera.getTorchMode("0"), button.isSelected());
        }
        assertEquals("101000", seen.toString());
        torch.start(3);
        // stopFlash right after start(3) leaves the torch off before any time passes.
        torch.stopFlash();
        assertFalse(camera.getTorchMode("0"));
    }

    @Test
    public void callFlashAndPanelTorchOutliveTheLockScreen() throws Exception {
        ShadowCameraManager camera = flashCamera();
        PreferenceHelper.putBoolean(app, "enable_lock_flashlight", true);
        Robolectric.buildService(AlwaysService.class).create();
        ActivityController<LockScreenActivity> lock = lockScreen();
        ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing finishes the lock screen, which is destroyed inside the event, yet at least
        // three flashes still follow within three seconds; answering, OFFHOOK, brings none.
        assertTrue(flashes(camera, () -> {
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
            LockScreenTest.idle();
            assertTrue(lock.get().isFinishing());
            lock.pause().stop().destroy();
        }) >= 3);
        assertEquals(0, flashes(camera, () -> phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        ActivityController<LockScreenActivity> again = lockScreen();
        // Panel button 1 turns the torch on, and unlocking plus destroying the lock screen leaves
        // it on.
        LockScreenPanelHelper.getInstance(app).getButton(1).performClick();
        LockScreenActivity.unlockAndCleanup(app);
        again.pause().stop().destroy();
        assertTrue(camera.getTorchMode("0"));
    }

    @Test
    public void newMessagesFlashOnlyWithTheirSwitchOn() throws Exception {
        ShadowCameraManager camera = flashCamera();
        Robolectric.buildService(AlwaysService.class).create();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A message broadcast flashes only once enable_sms_flashlight is true, and then eight
        // times within three seconds.
        assertEquals(0, flashes(camera, () -> app.sendBroadcast(sms)));
        PreferenceHelper.putBoolean(app, "enable_sms_flashlight", true);
        assertEquals(8, flashes(camera, () -> app.sendBroadcast(sms)));
        // Turning the call flash on and off leaves the SMS alert armed.
        Activity settings = Robolectric.buildActivity(PersonalitySettingsActivity.class).setup().get();
        settings.findViewById(R.id.lock_setting_flashlight).performClick();
        settings.findViewById(R.id.lock_setting_flashlight).performClick();
        LockScreenTest.idle();
        assertEquals(8, flashes(camera, () -> app.sendBroadcast(sms)));

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Notification n = new Notification();
        n.extras.putCharSequence("android.text", "hi");
        // Added as an active notification so the service can find it when posted; it flashes only
        // once enable_qq_flashlight is true, again eight times.
        StatusBarNotification qq = new StatusBarNotification("com.tencent.mobileqq", "", 1, null, 0, 0, 0, n, UserHandle.SYSTEM, 0);
        Shadows.shadowOf(service).addActiveNotification(qq);
        assertEquals(0, flashes(camera, () -> service.onNotificationPosted(qq)));
        PreferenceHelper.putBoolean(app, "enable_qq_flashlight", true);
        assertEquals(8, flashes(camera, () -> service.onNotificationPosted(qq)));
    }

    private ActivityController<LockScreenActivity> lockScreen() {
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).putExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, true)).setup().visible();
        LockScreenTest.idle();
        return lock;
    }

    @Test
    public void compassNeedleTurnsWhileHomeShows() {
        // Joke off and compass on, with an orientation sensor registered before launch so the
        // activity finds it when it starts.
        PreferenceHelper.putBoolean(app, "enable_lock_joke", false);
        PreferenceHelper.putBoolean(app, "enable_lock_compass", true);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(orientation);
        Activity a = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).putExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, true)).setup().get();
        LockScreenTest.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lock_compass).getVisibility());
        // An azimuth of 90 degrees sets the needle's rotation to -90, the opposite sign.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90f, 0f, 0f}).build());
        assertEquals(-90f, a.findViewById(R.id.lock_compass_needle).getRotation(), 0f);
        // Screen off unregisters the listener, leaving the sensor manager with none.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        LockScreenTest.idle();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
