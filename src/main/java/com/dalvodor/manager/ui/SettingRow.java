/*
 * Lays its children out left to right, centred vertically. These settings are applied after the
 * XML attributes are read, so they win over any orientation or gravity given in the layout.
 */
package com.dalvodor.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A settings row: its title and other views come from the layout as children.
 */
public class SettingRow extends LinearLayout {

	public SettingRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}
}
