/*
 * Reports feature support; isSupported ignores both arguments and returns false.
 */
package com.dalvodor.manager.util;

import android.content.Context;

public class DeviceCheck {
	
	/**
	 * No feature is currently reported as supported.
	 */
	public static boolean isSupported(Context context, int featureType) {
		return false;
	}
}
