/*
 * Drives the control center's settings screen, its floating button and the permission screens
 * under Robolectric, and checks what each action leaves behind: stored preferences, the windows
 * added to the window manager and the intents started. Each test begins from the statics
 * ControlCenterTest.resetStatics clears, with overlay drawing allowed, and ends by hiding the
 * float button so no window carries into the next test. The float button is found as the only
 * TYPE_PHONE window, gestures reach it through drag, and dialog builds PermissionDialogActivity
 * for one type code.
 */
package com.dalvodor.control;

import static com.dalvodor.control.ControlCenterTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.dalvodor.control.activity.ControlCenterActivity;
import com.dalvodor.control.activity.ControlSettingsActivity;
import com.dalvodor.control.activity.PermissionDialogActivity;
import com.dalvodor.control.activity.PermissionsActivity;
import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.DeveloperGuideActivity;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The control center settings, the float button and the permission screens. */
@RunWith(RobolectricTestRunner.class)
public class ControlSettingsTest {
    /**
     * The application Robolectric builds for the current test; it is read again in setUp because
     * each test gets a new one.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        ControlCenterTest.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the enable switch can add the button;
        // withoutOverlayPermissionTheSwitchOpensItsSettingsPage turns it off for its own case.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so a button shown by one test is never counted
        // by floatViews in the next.
        FloatWindowControl.hide(false);
    }

    private List<View> floatViews() {
        List<View> views = new ArrayList<View>();
        // The window manager's shadow lists every view added to it; keeping only TYPE_PHONE ones
        // leaves out activity windows and counts just the float button.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (params(view).type == WindowManager.LayoutParams.TYPE_PHONE) views.add(view);
        }
        return views;
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void drag(View view) {
        // Down at y 10, then move and up at y 300, all at x 10, so a button that follows the
        // finger ends 290 pixels lower; action == 0 picks out ACTION_DOWN, whose value is 0.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == 0 ? 10 : 300, 0));
        }
    }

    @Test
    public void enableSwitchShowsAndHidesTheFloatButtonAndBackOpensTheLauncher() {
        ControlSettingsActivity activity = Robolectric.buildActivity(ControlSettingsActivity.class).setup().get();
        // The first click turns the switch on, storing the preference as true and adding the
        // button window; the second click reverses both.
        activity.findViewById(R.id.enable_control_center).performClick();
        assertTrue(PreferenceHelper.getBoolean(app, "enable_controlcenter", false));
        assertEquals(1, floatViews().size());
        activity.findViewById(R.id.enable_control_center).performClick();
        assertFalse(PreferenceHelper.getBoolean(app, "enable_controlcenter", true));
        assertEquals(0, floatViews().size());
        // Opened the normal way, back leaves for the Launcher activity.
        activity.onBackPressed();
        assertEquals(Launcher.class.getName(), nextStarted().getComponent().getClassName());

        // Opened from the float button, which the clicked_by_floatwnd extra marks, back starts no
        // activity, so nextStarted returns null.
        Intent fromFloat = new Intent(app, ControlSettingsActivity.class).putExtra("clicked_by_floatwnd", true);
        Robolectric.buildActivity(ControlSettingsActivity.class, fromFloat).setup().get().onBackPressed();
        assertNull(nextStarted());
    }

    @Test
    public void withoutOverlayPermissionTheSwitchOpensItsSettingsPage() {
        // Without overlay permission the switch opens the system page for it with this app's
        // package as a package: URI, and adds no button.
        ShadowSettings.setCanDrawOverlays(false);
        ControlSettingsActivity activity = Robolectric.buildActivity(ControlSettingsActivity.class).setup().get();
        activity.findViewById(R.id.enable_control_center).performClick();
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertEquals(0, floatViews().size());
    }

    @Test
    public void gridStoresTheModeAndTheMoveSwitchIsForTheFloatButtonOnly() {
        PreferenceHelper.putBoolean(app, "enable_controlcenter", true);
        ControlSettingsActivity activity = Robolectric.buildActivity(ControlSettingsActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.float_gridview);
        View move = activity.findViewById(R.id.control_setting_move);
        assertEquals(View.VISIBLE, move.getVisibility());
        // Item position 1 stores mode 1 and hides the move switch; position 3 shows the switch
        // again, and through both the enabled button stays a single window.
        grid.performItemClick(null, 1, 1);
        assertEquals(1, PreferenceHelper.getInt(app, "control_mode", -1));
        assertEquals(View.GONE, move.getVisibility());
        grid.performItemClick(null, 3, 3);
        assertEquals(View.VISIBLE, move.getVisibility());
        assertEquals(1, floatViews().size());
    }

    @Test
    public void floatButtonTapOpensTheControlCenterAndDragsOnlyWhileMovable() {
        PreferenceHelper.putBoolean(app, "enable_controlcenter", true);
        FloatWindowControl.show(app, false);
        View button = floatViews().get(0);
        // While float_movable has its default, the drag moves the button by the gesture's 290
        // pixels and starts nothing.
        int y = params(button).y;
        drag(button);
        assertNull(nextStarted());
        assertEquals(y + 290, params(button).y);

        // With moving off, the same gesture counts as a tap: it opens ControlCenterActivity marked
        // as started from the button, and the button is hidden.
        PreferenceHelper.putBoolean(app, "float_movable", false);
        drag(button);
        Intent intent = nextStarted();
        assertEquals(ControlCenterActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("clicked_by_floatwnd", false));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void floatButtonStaysAwayOnTheLockScreenAndInLandscape() {
        PreferenceHelper.putBoolean(app, "enable_controlcenter", true);
        // Three cases in order: while the lock screen is resumed, show adds nothing; in landscape
        // with hide_landscape at its default it adds nothing either; once hide_landscape is stored
        // false it adds the button.
        LockScreenActivity.isResumed = true;
        FloatWindowControl.show(app, false);
        assertEquals(0, floatViews().size());
        LockScreenActivity.isResumed = false;
        RuntimeEnvironment.setQualifiers("+land");
        FloatWindowControl.show(app, false);
        assertEquals(0, floatViews().size());
        PreferenceHelper.putBoolean(app, "hide_landscape", false);
        FloatWindowControl.show(app, false);
        assertEquals(1, floatViews().size());
    }

    @Test
    public void rowsOpenTheDialogsAndConfirmedFloatDialogRefreshesTheButton() {
        PreferenceHelper.putBoolean(app, "enable_controlcenter", true);
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        // The auto start row asks PermissionDialogActivity for type 1; the float row asks for type
        // 0 with request code 0, and that intent is reused below to build the dialog.
        activity.findViewById(R.id.control_auto_start).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
        activity.findViewById(R.id.control_enable_float).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(0, started.intent.getIntExtra("type", -1));

        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, started.intent).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_subtitle2)).getText().toString().contains("\"Display pop-up window\""));
        assertTrue(stepImagesShow(dialog));
        // Confirming type 0 finishes with result 1, but the dialog itself adds no button.
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(1, shadowOf(dialog).getResultCode());
        assertEquals(0, floatViews().size());
        // Pause, result, then resume is the order Android uses when a screen returns a result;
        // only after the resume does PermissionsActivity show the button.
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, 1, null);
        controller.resume();
        assertEquals(1, floatViews().size());
    }

    /**
     * Builds and fully sets up the dialog for one type code, which picks both the text shown and
     * what confirm does.
     */
    private PermissionDialogActivity dialog(int type) {
        Intent intent = new Intent(app, PermissionDialogActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(PermissionDialogActivity.class, intent).setup().get();
    }

    /**
     * True only when both step images have a background drawable set.
     */
    private static boolean stepImagesShow(PermissionDialogActivity dialog) {
        return dialog.findViewById(R.id.dialog_image).getBackground() != null && dialog.findViewById(R.id.dialog_image2).getBackground() != null;
    }

    @Test
    public void dialogTypesDoWhatTheirCodeSays() {
        // Type 1: confirm leaves the result code at 0 and starts an activity by the action string
        // asserted below.
        PermissionDialogActivity dialog = dialog(1);
        assertTrue(stepImagesShow(dialog));
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(0, shadowOf(dialog).getResultCode());
        assertEquals("miui.intent.action.APP_PERM_EDITOR", nextStarted().getAction());

        // Type 3 finishes as canceled and opens the development settings; DeveloperGuideActivity
        // starts only after the short idle, so it is posted rather than started at once.
        dialog = dialog(3);
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted().getAction());
        idle(10);
        assertEquals(DeveloperGuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Type 5 only has to finish on confirm.
        dialog = dialog(5);
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancelAndBackPlayTheExitAnimationThenClose() {
        PermissionDialogActivity dialog = dialog(0);
        // Cancel first plays the exit animation: the dialog is not finishing straight away, only
        // after 2000 of idle time; back on type 2 behaves the same.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isFinishing());
        idle(2000);
        assertTrue(dialog.isFinishing());
        dialog = dialog(2);
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        idle(2000);
        assertTrue(dialog.isFinishing());
    }
}
