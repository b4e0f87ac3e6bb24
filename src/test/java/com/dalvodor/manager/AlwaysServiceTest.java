/*
 * AlwaysService decides, from system events, whether to launch the lock screen or to broadcast an
 * unlock. These events are screen on and off, alarm alerts and call-state changes, and the service
 * also turns raw signal-strength values into a level stored in preferences. setUp creates one
 * service and calls send(null), which drains everything that creation started or broadcast, so
 * each test sees only what its own steps cause. Call state and signal reach the service through
 * ShadowTelephonyManager.
 */
package com.dalvodor.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.manager.service.ForegroundService;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AlwaysServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AlwaysService> service;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        LockScreenActivity.isResumed = false;
        LockScreenActivity.lastCallCheckTime = 0;
        service = Robolectric.buildService(AlwaysService.class).create();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        send(null);
    }

    /**
     * With an action, broadcasts it and runs the looper, leaving what it caused queued for the
     * assertions. With null, runs the looper and then drains every started activity, every started
     * service and every recorded broadcast.
     */
    private void send(String action) {
        if (action != null) app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        if (action != null) return;
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Pops one started activity and returns true only for the lock activity carrying the launch
     * extra.
     */
    private boolean lockStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(LockScreenActivity.class.getName())
                && next.getBooleanExtra(LockScreenActivity.PARAM_LOCKSCREEN_LAUNCH, false);
    }

    /**
     * Scans every broadcast recorded since the last drain for the unlock action.
     */
    private boolean unlockSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.dalvodor.wallpaper.ACTION_LOCKSCREEN_UNLOCK".equals(intent.getAction())) return true;
        return false;
    }

    @Test
    public void startsInForegroundAndRestartsWhenDestroyed() {
        // Creating a second instance starts ForegroundService, and destroying the first instance
        // starts AlwaysService again.
        Robolectric.buildService(AlwaysService.class).create();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.destroy();
        assertEquals(AlwaysService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffAndOnStartTheLockScreenOnlyWhenEnabledAndIdle() {
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(lockStarted());
        send(Intent.ACTION_SCREEN_ON);
        assertTrue(lockStarted());

        // While a call is off hook, screen-off launches nothing.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the lockscreen preference off, screen-off also launches nothing.
        PreferenceHelper.putBoolean(app, "enable_lockscreen", false);
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmUnlocksAndHoldsTheLockScreenBack() {
        // An alarm sends unlock and makes isPhoneBusy return true, so the lock screen is held
        // back.
        send("com.android.deskclock.ALARM_ALERT");
        assertTrue(unlockSent());
        assertTrue(LockScreenActivity.isPhoneBusy(app));
    }

    @Test
    public void ringOverLockScreenAndOffHookUnlockAndIdleLocksAgain() {
        LockScreenActivity.isResumed = true;
        // Call-state listeners hear the change without a looper run. With the lock screen resumed,
        // ringing is enough to unlock.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(unlockSent());

        LockScreenActivity.isResumed = false;
        // Clears the broadcast from the ringing step, so the next check sees only the unlock
        // caused by going off hook.
        send(null);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(unlockSent());
        // Going idle after an off-hook call locks again, but going idle after ringing alone does
        // not.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(lockStarted());
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(lockStarted());
    }

    /** A signal whose getLevel is out of range, so the service works the level out itself. */
    private int level(final boolean gsm, final int gsmAsu, final int cdmaDbm, final int cdmaEcio, final int evdoDbm, final int evdoSnr) {
        // getLevel returns -1, so the service works the level out from these raw values. The
        // result is the stored preference, or -99 if nothing was written.
        phone.setSignalStrength(new SignalStrength() {
            @Override public int getLevel() { return -1; }
            @Override public boolean isGsm() { return gsm; }
            @Override public int getGsmSignalStrength() { return gsmAsu; }
            @Override public int getCdmaDbm() { return cdmaDbm; }
            @Override public int getCdmaEcio() { return cdmaEcio; }
            @Override public int getEvdoDbm() { return evdoDbm; }
            @Override public int getEvdoSnr() { return evdoSnr; }
        });
        return PreferenceHelper.getInt(app, "signal_strength_level", -99);
    }

    private void serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        phone.setServiceState(serviceState);
    }

    @Test
    public void signalLevelIsStoredFromGsmAndCdmaEvdoValues() {
        serviceState(ServiceState.STATE_IN_SERVICE);
        // GSM values by ASU: 4 gives 1, 11 gives 3 and 12 gives 5.
        assertEquals(1, level(true, 4, 0, 0, 0, 0));
        assertEquals(3, level(true, 11, 0, 0, 0, 0));
        assertEquals(5, level(true, 12, 0, 0, 0, 0));
        // CDMA: the lower level of dBm and Ec/Io; EVDO when CDMA is 0 or higher
        assertEquals(3, level(false, 0, -80, -50, -120, 0));
        assertEquals(1, level(false, 0, -101, -50, -100, 8));
        assertEquals(2, level(false, 0, -70, -50, -80, 4));
        assertEquals(3, level(false, 0, -80, -50, -60, 8));
        // Out of service, the same ASU of 4 stores 5 instead of 1.
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(5, level(true, 4, 0, 0, 0, 0));
    }
}
