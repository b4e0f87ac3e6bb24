/*
 * Creates the Switch in the constructor but adds it only in onFinishInflate, after the XML
 * children, so it always comes last. The row's click listener forwards taps to it. Outside code
 * reads, sets and listens to it only through the wrapper methods.
 */
package com.dalvodor.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * A settings row with a switch after its title; a tap anywhere on the row toggles it.
 */
public class SettingRowSwitch extends SettingRow {
	private Switch toggle;

	public SettingRowSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		toggle = new Switch(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle() goes through setChecked, so the checked-change listener fires just as
				// on a direct tap.
				toggle.toggle();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// Zero width with weight 1 lets the first child, the title, take all spare space,
			// which pushes the switch to the right edge.
			getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(toggle);
	}

	public void setChecked(boolean checked) {
		toggle.setChecked(checked);
	}

	public boolean isChecked() {
		return toggle.isChecked();
	}

	public void setOnToggleListener(CompoundButton.OnCheckedChangeListener listener) {
		toggle.setOnCheckedChangeListener(listener);
	}
}
