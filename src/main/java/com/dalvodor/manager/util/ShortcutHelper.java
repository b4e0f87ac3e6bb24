/*
 * Maps this app's shortcut activities, and some shortcut labels, to bundled icons and labels, and
 * sets the bundled default wallpaper. labelIds, iconIds and activityClasses are parallel arrays:
 * entry i of activityClasses gets labelIds[i] and iconIds[i]. extraLabelIds and extraIconIds pair
 * up the same way, so a new entry must go at the same position in each array of its group.
 */
package com.dalvodor.manager.util;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.launcher3.bv;
import com.dalvodor.control.activity.ControlSettingsActivity;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockSettingsActivity;
import com.dalvodor.manager.activity.HomePickerActivity;
import com.dalvodor.wallpaper.ui.WallpaperStore;

public class ShortcutHelper {
	private static int[] labelIds = new int[] {
		R.string.lock_shortcut_name,
		R.string.wallpaper_shortcut_name,
		R.string.control_shortcut_name,
		R.string.exit_shortcut_name,	
	};
	
	private static int[] iconIds = new int[] {
		R.mipmap.lock_shortcut,
		R.mipmap.wallpaper_shortcut,
		R.mipmap.control_shortcut,
		R.mipmap.exit_shortcut,
	};
	
	private static Class<?>[] activityClasses = new Class<?>[] {
		LockSettingsActivity.class,
		WallpaperStore.class,
		ControlSettingsActivity.class,
		HomePickerActivity.class,
	};
	
	private static int[] extraLabelIds = new int[] {
		R.string.camera_shortcut_name,
		R.string.camera_shortcut_name2,
		R.string.msg_shortcut_name,
		R.string.hl_shortcut_name,
		R.string.xinxi_shortcut_name,
		R.string.settings_shortcut_name,
		R.string.settings_shortcut_name2,
		R.string.phone_shortcut_name,
		R.string.phone_shortcut_name2,
		R.string.bohao_shortcut_name,
	};
	
	private static int[] extraIconIds = new int[] {
		R.mipmap.camera_shortcut,
		R.mipmap.camera_shortcut,
		R.mipmap.msg_shortcut,
		R.mipmap.msg_shortcut,
		R.mipmap.msg_shortcut,
		R.mipmap.settings_shortcut,
		R.mipmap.settings_shortcut,
		R.mipmap.phone_shortcut,
		R.mipmap.phone_shortcut,
		R.mipmap.phone_shortcut,
	};
	
	/**
	 * A class-name match wins first, whatever the package; otherwise the first extra label equal
	 * to the title picks its icon, and otherwise defaultIcon is returned. Example: a title equal
	 * to phone_shortcut_name2 matches index 8 and gets phone_shortcut.
	 */
	public static Drawable getShortcutIcon(Context context, Drawable defaultIcon, CharSequence title, ComponentName cn) {
		Drawable result = defaultIcon;
        if (cn != null) {
        	String className = cn.getClassName();
	        for (int i = 0; i < activityClasses.length; ++i) {
	        	if (activityClasses[i].getName().equals(className)) {
	        		result = context.getResources().getDrawable(iconIds[i]);
	        		return result;
	        	}
	        }
        }
		for (int i = 0; i < extraLabelIds.length; ++i) {
			if (context.getString(extraLabelIds[i]).equals(title)) {
				result = context.getResources().getDrawable(extraIconIds[i]);
				break;
			}
		}
		return result;
	}
		
	@SuppressLint("ResourceType")
	public static void setDefaultWallpaper(Context context) {
		// Any failure to set the wallpaper is ignored.
		try {
		    WallpaperManager wpm = WallpaperManager.getInstance(context);
		    wpm.setResource(R.drawable.default_wallpaper);
		} catch (Exception e) {}
	}
	
	/**
	 * Unlike getShortcutIcon, this matches only components in this app's package; on a match it
	 * sets item.q to the label and returns true, otherwise it leaves the item unchanged and
	 * returns false.
	 */
	public static boolean applyShortcutLabel(Context context, bv item, ComponentName cn) {
		if (cn != null && context.getPackageName().equals(cn.getPackageName())) {
	        for (int i = 0; i < activityClasses.length; ++i) {
	        	if (activityClasses[i].getName().equals(cn.getClassName())) {
	        		item.q = context.getString(labelIds[i]);
	        		return true;
	        	}
	        }
        }
		return false;
	}
	
	public static void resetWallpaper(Context context) {
		setDefaultWallpaper(context);
	}
}
