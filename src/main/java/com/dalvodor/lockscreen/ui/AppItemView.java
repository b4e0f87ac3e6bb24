/*
 * Builds its view in code and hands it out through getView. bind can run again to reuse the same
 * view for another app: it clears the icon and label before loading the new ones. The long press
 * reads packageName as last bound, so a rebound view drags the app it now shows.
 */
package com.dalvodor.lockscreen.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One app of the picker: its icon over its label. A long press starts a drag whose
 * ClipDescription label is the app ("pkg" or "pkg@class"), which the drop targets read.
 */
public class AppItemView implements View.OnLongClickListener {
	private Context context;
	private LinearLayout container;
	private ImageView iconView;
	private TextView labelView;
	private String packageName;

	public AppItemView(Context context, String packageName, boolean focused) {
		this.context = context;
		float density = context.getResources().getDisplayMetrics().density;

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		// 6 dp of padding and a 48 dp icon, turned into pixels with the screen density.
		int padding = (int) (6 * density);
		container.setPadding(padding, padding, padding, padding);

		iconView = new ImageView(context);
		int iconSize = (int) (48 * density);
		container.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

		labelView = new TextView(context);
		labelView.setTextColor(Color.WHITE);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		labelView.setGravity(Gravity.CENTER_HORIZONTAL);
		labelView.setSingleLine(true);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		container.addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		container.setOnLongClickListener(this);
		bind(packageName, focused);
	}

	public View getView() {
		return container;
	}

	/** Shows another app in this view; a focused item is highlighted. */
	public void bind(String packageName, boolean focused) {
		this.packageName = packageName;
		// Cleared first, so an empty name or an app that cannot be found leaves a blank cell
		// rather than the previous app.
		iconView.setImageDrawable(null);
		labelView.setText("");
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pm = context.getPackageManager();
				// Only the package part of a pkg@class entry is looked up, so the icon and label
				// are those of the app.
				ApplicationInfo app = pm.getApplicationInfo(AppListState.toPackageName(packageName), 0);
				iconView.setImageDrawable(app.loadIcon(pm));
				labelView.setText(app.loadLabel(pm));
			} catch (Exception e) {
			}
		}
		container.setSelected(focused);
		container.setBackgroundColor(focused ? 0x40FFFFFF : Color.TRANSPARENT);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onLongClick(View v) {
		// An empty cell starts no drag. Below HONEYCOMB the long press is also left unhandled.
		if (TextUtils.isEmpty(packageName) || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return false;
		// The entry is both the clip's label and its text. The local state is null, so drop
		// targets must read the app from the clip.
		ClipData data = ClipData.newPlainText(packageName, packageName);
		v.startDrag(data, new View.DragShadowBuilder(v), null, 0);
		return true;
	}
}
