/*
 * Stand-in for the host home screen's launcher item (com.android.launcher3.bv), which is not
 * rebuilt here: an app entry with its title in q and its package from b().
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class bv {
	/** The title shown under the icon. */
	public CharSequence q;
	ComponentName component;
	Drawable icon;

	bv(ComponentName component, CharSequence title) {
		this.component = component;
		this.q = title;
	}

	/** The package of the item's activity. */
	public String b() {
		return component.getPackageName();
	}
}
