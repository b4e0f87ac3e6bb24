/*
 * Reads and writes the control mode under control_mode and rebuilds the float window so that a
 * change takes effect. getMode falls back to MODE_FLOAT_BUTTON when nothing is stored.
 */
package com.dalvodor.control.util;

import android.content.Context;

import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;

/**
 * The stored way of opening the control center: 0, 1, 2 a swipe up from the bottom left, middle or
 * right edge of the screen, 3 (the default) a tap on the float button.
 */
public class ControlModeHelper {
    public static final int MODE_FLOAT_BUTTON = 3;

    public static int getMode(Context context) {
        return PreferenceHelper.getInt(context, "control_mode", MODE_FLOAT_BUTTON);
    }

    public static void setMode(Context context, int mode) {
        PreferenceHelper.putInt(context, "control_mode", mode);
    }

    /**
     * Removes the float window and adds it again, so it takes the current mode and permissions.
     */
    public static void refreshFloatWindow(Context context, boolean quiet) {
        FloatWindowControl.hide(false);
        // quiet is passed on as restore: true stays quiet where the window cannot be added, while
        // false opens the permissions screen.
        FloatWindowControl.show(context, quiet);
    }
}
