/*
 * Drives the lock-screen settings screens through their real views and checks that each click
 * leaves the expected stored preference, switch state, toast or started screen. Every test seeds
 * preferences with put before opening an activity, then reads results back with bool, str and
 * started from Ui. PIN dialogs are answered with typeAndConfirm, which clears the last toast
 * first, so each toast check sees only that confirmation. The tests rely on preferences starting
 * empty for each test, which is why each one sets the flags it depends on.
 */
package com.dalvodor.settings;

import static com.dalvodor.settings.Ui.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.widget.*;
import com.dalvodor.launcher.*;
import com.dalvodor.lockscreen.activity.*;
import com.dalvodor.lockscreen.service.*;
import com.dalvodor.manager.ui.*;
import com.dalvodor.wallpaper.prefs.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
    /**
     * With a PIN stored, turning the lock screen off must first pass the PIN dialog.
     */
    @Test
    public void turningTheLockScreenOffAsksForThePin() {
        put("enable_lock_pin", true);
        put("lock_pin_password", "1234");
        LockSettingsActivity activity = open(LockSettingsActivity.class);
        SettingRowSwitch lock = activity.findViewById(R.id.enable_lock_screen);
        // An empty entry and a wrong one are both refused, and each leaves the lock switch and its
        // stored flag on.
        for (String wrong : new String[] {"", "9999"}) {
            lock.performClick();
            typeAndConfirm(wrong);
            assertEquals("Wrong PIN", toast());
            assertTrue(lock.isChecked() && bool("enable_lockscreen"));
        }
        // After the two refusals the right PIN turns the lock off, and in the same step it turns
        // the PIN flag off.
        lock.performClick();
        typeAndConfirm("1234");
        assertFalse(lock.isChecked() || bool("enable_lockscreen") || bool("enable_lock_pin"));
        // The stored PIN is cleared to an empty string rather than removed, so str returns "" and
        // not null.
        assertEquals("", str("lock_pin_password"));
    }

    @Test
    public void slidersStoreOnReleaseAndRowsOpenTheirScreens() {
        LockSettingsActivity activity = open(LockSettingsActivity.class);
        SeekBar unlock = activity.findViewById(R.id.unlock_setting_volume_seekbar);
        // Moving the bar updates the percentage label at once, but the value is stored only when
        // tracking stops.
        unlock.setProgress(40);
        assertEquals("40%", ((TextView) activity.findViewById(R.id.unlock_setting_volume_precent)).getText().toString());
        activity.onStopTrackingTouch(unlock);
        // The default of 1 makes the check fail if onStopTrackingTouch stored nothing.
        assertEquals(40, PreferenceHelper.getInt(context(), "unlock_ringing_volume", 1));
        click(activity, R.id.lock_setting_personality);
        assertEquals(PersonalitySettingsActivity.class.getName(), started(activity));
        // The row to the system security settings shows only while the keyguard is secure.
        assertEquals(View.GONE, activity.findViewById(R.id.lock_setting_trunoff).getVisibility());
        Shadows.shadowOf((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // The test reopens the activity after making the keyguard secure, and it checks the row's
        // visibility on the new instance.
        activity = open(LockSettingsActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock_setting_trunoff).getVisibility());
        click(activity, R.id.lock_setting_trunoff);
        // started returns the action here, because the security screen is opened by an implicit
        // intent.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started(activity));
    }

    @Test
    public void pinOfFourToSixDigitsIsSetAndTheRightOneDisablesIt() {
        // Fingerprint is on and key slide is off beforehand, so the check after a successful PIN
        // shows that both are flipped.
        put("enable_lock_finger", true);
        put("enable_key_slide", false);
        PasswordSettingsActivity activity = open(PasswordSettingsActivity.class);
        SettingRowSwitch pin = activity.findViewById(R.id.lock_setting_pin);
        pin.performClick();
        // Cancelling the dialog instead of confirming must leave the switch off.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse("a dismissed dialog sets no PIN", pin.isChecked());
        // Both "" and "123" are refused, and the PIN flag stays off.
        for (String tooShort : new String[] {"", "123"}) {
            pin.performClick();
            typeAndConfirm(tooShort);
            assertEquals("Wrong PIN", toast());
            assertFalse(pin.isChecked() || bool("enable_lock_pin"));
        }
        // The field takes six digits at most.
        pin.performClick();
        typeAndConfirm("1234567");
        assertEquals("PIN set", toast());
        assertTrue(pin.isChecked() && bool("enable_lock_pin") && bool("enable_key_slide") && !bool("enable_lock_finger"));
        // The seven typed digits "1234567" are stored as "123456".
        assertEquals("123456", str("lock_pin_password"));
        // The right PIN comes last. After "" and "1234" the switch stays on, and only "123456"
        // turns it off. Later clicks would turn the PIN on again.
        for (String pinToDisable : new String[] {"", "1234", "123456"}) {
            pin.performClick();
            typeAndConfirm(pinToDisable);
            // Without a toast, toast() gives "null", so the right PIN shows no message at all.
            assertEquals(pinToDisable.equals("123456") ? "null" : "Wrong PIN", toast());
            assertEquals(!pinToDisable.equals("123456"), pin.isChecked() && bool("enable_lock_pin"));
        }
        assertEquals("", str("lock_pin_password"));
        // Vibrate vibrates once when turned on; back returns to the lock settings.
        click(activity, R.id.lock_setting_vibrate);
        assertTrue(bool("enable_lock_vibrate"));
        // The shadow vibrator reports a 10 ms buzz from turning vibrate on.
        assertEquals(10, Shadows.shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        click(activity, R.id.selector_back_button);
        assertEquals(LockSettingsActivity.class.getName(), started(activity));
        // Back starts the lock settings screen and finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintOnTurnsThePinOffAndTheBlinkDemoEndsOnTheTip() {
        // PIN is on, so turning fingerprint on can be seen to clear it.
        put("enable_lock_pin", true);
        FingerSettingsActivity activity = open(FingerSettingsActivity.class);
        TextView title = activity.findViewById(R.id.finger_setting_text1);
        TextView description = activity.findViewById(R.id.finger_setting_text2);
        ImageView image = activity.findViewById(R.id.finger_setting_image);
        assertEquals(R.drawable.fingerprint_b, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        click(activity, R.id.lock_setting_finger);
        assertTrue(bool("enable_lock_finger") && !bool("enable_lock_pin"));
        assertEquals(context().getString(R.string.locker_setting_finger_place), title.getText().toString());
        // Nine steps of 800/step ms: 2.3 s in all.
        image.performLongClick();
        // idle() advances the main looper three seconds, which covers the whole long-press demo so
        // its last frame is on screen.
        idle();
        assertEquals(context().getString(R.string.locker_setting_finger_tip), title.getText().toString());
        assertEquals(context().getString(R.string.locker_setting_finger_tip_content), description.getText().toString());
        assertEquals(R.drawable.fingerprint, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        click(activity, R.id.lock_setting_finger);
        assertFalse(bool("enable_lock_finger"));
        // Turning fingerprint off hides both texts and restores the idle image.
        assertFalse(title.isShown() || description.isShown());
        assertEquals(R.drawable.fingerprint_b, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void jokeAndCompassAreExclusive() {
        PersonalitySettingsActivity activity = open(PersonalitySettingsActivity.class);
        SettingRowSwitch joke = activity.findViewById(R.id.lock_setting_joke);
        SettingRowSwitch compass = activity.findViewById(R.id.lock_setting_compass);
        // The joke is checked before its preference has ever been written, and compass is off.
        assertTrue(joke.isShown() && joke.isChecked() && !compass.isChecked() && !bool("enable_lock_compass"));
        compass.performClick();
        assertTrue(!joke.isChecked() && !bool("enable_lock_joke") && bool("enable_lock_compass"));
        joke.performClick();
        assertTrue(!compass.isChecked() && !bool("enable_lock_compass") && bool("enable_lock_joke"));
        // Turning one off leaves the other as it is.
        joke.performClick();
        assertFalse(compass.isChecked());
    }

    @Test
    public void flashlightsAndTheQqSwitchThatNeedsNotificationAccess() {
        // A controller is kept so the activity can be paused and resumed, which re-checks
        // notification access.
        ActivityController<PersonalitySettingsActivity> controller = Robolectric.buildActivity(PersonalitySettingsActivity.class).setup();
        PersonalitySettingsActivity activity = controller.get();
        click(activity, R.id.lock_setting_sms_flashlight);
        assertTrue(bool("enable_sms_flashlight"));
        // Turning the SMS flashlight on stores the flag and shows a toast about it.
        assertEquals(context().getString(R.string.locker_setting_person_sms_flashlight_notification), toast());
        assertFalse(activity.findViewById(R.id.lock_setting_joke).isShown() || bool("enable_lock_joke"));

        SettingRowSwitch qq = activity.findViewById(R.id.lock_setting_qq_flashlight);
        qq.performClick();
        // Without access, the QQ switch opens a dialog, and its positive button leads to the
        // notification-listener settings. The flag stays off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started(activity));
        assertFalse(bool("enable_qq_flashlight"));
        controller.pause().resume();
        // Resuming while access is still missing leaves the switch off.
        assertFalse(qq.isChecked());

        grantAccess(true);
        qq.performClick();
        assertTrue(bool("enable_qq_flashlight"));
        // A null placeholder makes the filtered list non-empty, so the next check shows that
        // turning QQ off empties it.
        NotificationService.getFilteredNotifications().add(null);
        qq.performClick();
        assertFalse(bool("enable_qq_flashlight"));
        assertTrue(NotificationService.getFilteredNotifications().isEmpty());

        // Losing access turns the switch off on resume but keeps the stored choice.
        qq.performClick();
        grantAccess(false);
        controller.pause().resume();
        assertTrue(!qq.isChecked() && bool("enable_qq_flashlight"));
        grantAccess(true);
        controller.pause().resume();
        // Once access is back, resume shows the switch on again from the stored choice.
        assertTrue(qq.isChecked());
    }

    /**
     * Grants or revokes listener access by writing the "package/class" component of
     * NotificationService to the secure setting, or an empty string to revoke.
     */
    private static void grantAccess(boolean granted) {
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                granted ? context().getPackageName() + "/" + NotificationService.class.getName() : "");
    }
}
