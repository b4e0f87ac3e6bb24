/*
 * Stand-in for the host home screen (com.android.launcher3.Launcher), which is not rebuilt here:
 * a plain grid of the launchable apps. As the real home screen does, it asks LauncherFilter which
 * entries to hide and ShortcutHelper for the shortcuts' labels and icons, and sets the default
 * wallpaper once on its first start.
 */
package com.android.launcher3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.manager.util.LauncherFilter;
import com.dalvodor.manager.util.ShortcutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Launcher extends Activity {
	private static final String PREFS_NAME = "launcher_host";
	private static final String KEY_WALLPAPER_SET = "default_wallpaper_set";

	private final List<bv> items = new ArrayList<bv>();
	private AppsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (!prefs.getBoolean(KEY_WALLPAPER_SET, false)) {
			ShortcutHelper.setDefaultWallpaper(this);
			prefs.edit().putBoolean(KEY_WALLPAPER_SET, true).commit();
		}

		GridView grid = new GridView(this);
		grid.setNumColumns(4);
		grid.setVerticalSpacing(dp(16));
		grid.setPadding(dp(8), dp(24), dp(8), dp(8));
		adapter = new AppsAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(items.get(position).component);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		});
		setContentView(grid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The home screen stays where it is.
	}

	private void loadItems() {
		items.clear();
		PackageManager pm = getPackageManager();
		Intent query = new Intent(Intent.ACTION_MAIN);
		query.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infos = pm.queryIntentActivities(query, 0);
		Collections.sort(infos, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo info : infos) {
			ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			if (LauncherFilter.isHiddenComponent(this, cn, null)) {
				continue;
			}
			bv item = new bv(cn, info.loadLabel(pm));
			ShortcutHelper.applyShortcutLabel(this, item, cn);
			if (LauncherFilter.isHiddenItem(this, item)) {
				continue;
			}
			item.icon = ShortcutHelper.getShortcutIcon(this, info.loadIcon(pm), item.q, cn);
			items.add(item);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class AppsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout cell = (LinearLayout) convertView;
			if (cell == null) {
				cell = new LinearLayout(Launcher.this);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				ImageView icon = new ImageView(Launcher.this);
				cell.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
				TextView label = new TextView(Launcher.this);
				label.setTextColor(Color.WHITE);
				label.setShadowLayer(2, 1, 1, Color.BLACK);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				label.setSingleLine(true);
				cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			bv item = items.get(position);
			((ImageView) cell.getChildAt(0)).setImageDrawable(item.icon);
			((TextView) cell.getChildAt(1)).setText(item.q);
			return cell;
		}
	}
}
