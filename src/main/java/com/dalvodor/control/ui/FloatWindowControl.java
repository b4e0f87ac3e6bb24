/*
 * Keeps one overlay view in static state and adds, hides or removes it, always on the main thread
 * through runOnMainThread. showNow checks the preference, the lock screen, the orientation and the
 * overlay permission before addWindow builds the view for the stored mode. The touch listeners
 * share params and the button position with addWindow. openControlCenter only hides the view for a
 * moment, so a later show with restore true finds it still added.
 */
package com.dalvodor.control.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalvodor.control.activity.ControlCenterActivity;
import com.dalvodor.control.activity.ControlSettingsActivity;
import com.dalvodor.control.activity.PermissionsActivity;
import com.dalvodor.control.util.ControlModeHelper;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

/**
 * The overlay window that opens the control center, shown while "enable_controlcenter" is on: in
 * mode 3 the float button (a tap opens it, a drag moves it while "float_movable"), in modes 0 to 2
 * a strip along the bottom edge that opens it on a swipe up. It is not shown while the lock screen
 * is in front, nor in landscape while "hide_landscape". Calls may come from any thread.
 */
public class FloatWindowControl {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread called show
     * or hide.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by addWindow and read by the touch listeners; floatView is null whenever no window is
     * added, which showNow and hideNow test.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams params;
    private static View floatView;

    /**
     * The float button's last place, kept while the process lives.
     */
    private static int buttonX = -1;
    private static int buttonY = -1;

    /**
     * Shows the window. restore true brings back a window hidden for a moment (by the control
     * center, the lock screen or a permission dialog) and stays quiet where it cannot be added.
     * restore false builds the window anew for the current mode and screen, and opens
     * PermissionsActivity where it cannot be added.
     */
    public static void show(Context context, final boolean restore) {
        // The listeners built in addWindow keep this context, so the application context is used
        // where there is one rather than a passed activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showNow(appContext, restore);
            }
        });
    }

    /**
     * Hides the window. keep true only hides it for a moment, at its place; keep false takes it
     * away.
     */
    public static void hide(final boolean keep) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideNow(keep);
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once; from other threads it is posted, and posts
        // keep their order, so refreshFloatWindow's hide then show still run in that order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private static void showNow(Context context, boolean restore) {
        if (!PreferenceHelper.getBoolean(context, "enable_controlcenter", false)) {
            hideNow(false);
            return;
        }
        if (LockScreenActivity.isResumed) {
            return;
        }
        // hide_landscape defaults to true. The window is only hidden (keep true), so it can come
        // back at its place after turning to portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && PreferenceHelper.getBoolean(context, "hide_landscape", true)) {
            hideNow(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ControlSettingsActivity.canDrawOverlays(context)) {
            // Granted on the overlay settings page, which the settings screen opens.
            return;
        }
        // A full show first removes any old window so that addWindow rebuilds it for the current
        // mode and screen size; a restore keeps the existing view and only makes it visible again.
        if (!restore) {
            hideNow(false);
        }
        // addWindow is tried only when no view is added. When it fails, only a full show opens the
        // permissions screen.
        if (floatView == null && !addWindow(context)) {
            if (!restore) {
                Intent intent = new Intent(context, PermissionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return;
        }
        floatView.setVisibility(View.VISIBLE);
    }

    private static void hideNow(boolean keep) {
        if (floatView == null) {
            return;
        }
        // The view stays in the window manager with its params, so a later restore shows it at the
        // same place.
        if (keep) {
            floatView.setVisibility(View.GONE);
        } else {
            try {
                // Removal errors are ignored and floatView is cleared either way, so the next show
                // adds a new view.
                windowManager.removeView(floatView);
            } catch (Exception e) {
            }
            floatView = null;
        }
    }

    private static boolean addWindow(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE together with FLAG_NOT_TOUCH_MODAL lets key input and touches outside
        // the small window go to whatever is behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        View view;
        int mode = ControlModeHelper.getMode(context);
        if (mode == ControlModeHelper.MODE_FLOAT_BUTTON) {
            // The button is 48 dp square. With no saved place it starts at the right edge,
            // half-way down, and a saved place is clamped so the button stays on screen. Example:
            // 1080x1920 at density 3 gives size 144 and a start at x 936, y 960.
            int size = (int) (48 * metrics.density);
            if (buttonX < 0 || buttonY < 0) {
                buttonX = screenWidth - size;
                buttonY = screenHeight / 2;
            }
            buttonX = Math.min(buttonX, screenWidth - size);
            buttonY = Math.min(buttonY, screenHeight - size);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = size;
            params.height = size;
            params.x = buttonX;
            params.y = buttonY;
            ImageView button = new ImageView(context);
            button.setImageResource(R.mipmap.control_shortcut);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setContentDescription(context.getString(R.string.cc_float_button));
            button.setOnTouchListener(new ButtonTouchListener(context));
            view = button;
        } else {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // Modes 0 to 2 each take one third of the bottom edge. On a 1080 pixel wide screen,
            // mode 1 gives a 360 pixel strip at x 360, 16 dp high.
            params.width = screenWidth / 3;
            params.height = (int) (16 * metrics.density);
            params.x = mode * screenWidth / 3;
            params.y = 0;
            view = new View(context);
            view.setBackgroundColor(0x33FFFFFF);
            view.setOnTouchListener(new StripTouchListener(context));
        }

        try {
            // floatView is set only when addView succeeds, so a failure leaves nothing for hideNow
            // to remove.
            windowManager.addView(view, params);
        } catch (Exception e) {
            return false;
        }
        floatView = view;
        return true;
    }

    private static void openControlCenter(Context context) {
        // The control center shows the window again when it closes.
        hideNow(true);
        Intent intent = new Intent(context, ControlCenterActivity.class);
        intent.putExtra("clicked_by_floatwnd", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Tells a tap from a drag. Moving past the touch slop while float_movable is on turns the
     * gesture into a drag, which moves the window by the raw finger offset; an up with no drag
     * opens the control center.
     */
    private static class ButtonTouchListener implements View.OnTouchListener {
        private Context context;
        private int touchSlop;
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean moved;

        ButtonTouchListener(Context context) {
            this.context = context;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The window's place at touch down. Each move adds the finger's offset to it,
                    // so the button does not jump under the finger.
                    startX = params.x;
                    startY = params.y;
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downX);
                    int dy = (int) (event.getRawY() - downY);
                    // Once set, moved stays for the whole gesture, so moving back inside the slop
                    // keeps dragging and the up is not taken as a tap. With float_movable off,
                    // moved never turns true and every up opens the control center.
                    if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
                            && PreferenceHelper.getBoolean(context, "float_movable", true)) {
                        moved = true;
                    }
                    if (moved) {
                        params.x = startX + dx;
                        params.y = startY + dy;
                        // Saved so that the next addWindow, after a rotation or refresh, puts the
                        // button where it was dropped.
                        buttonX = params.x;
                        buttonY = params.y;
                        try {
                            windowManager.updateViewLayout(view, params);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        openControlCenter(context);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Opens the control center once per gesture, as soon as the finger has gone up by more than
     * the touch slop. downY minus the current y is positive upward: down at 1900 and now at 1860
     * gives 40.
     */
    private static class StripTouchListener implements View.OnTouchListener {
        private Context context;
        private int touchSlop;
        private float downY;
        private boolean opened;

        StripTouchListener(Context context) {
            this.context = context;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    opened = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!opened && downY - event.getRawY() > touchSlop) {
                        opened = true;
                        openControlCenter(context);
                    }
                    break;
            }
            return true;
        }
    }
}
