/*
 * Runs the wallpaper store screen: a StorePager of card pages behind online and local tabs, a left
 * SlidingMenu of settings, and a WallpaperPager that opens over the list to preview a card. The
 * selected tab decides which underline shows and whether the menu can be swiped open. The close
 * listener, preview opening and back handling each re-apply that rule. Switches and menu buttons
 * write preferences and clear wallpapers or caches. The store-type button runs a FlipAnimation
 * whose progress callbacks swap the icon halfway through and refresh every page at the end.
 */
package com.dalvodor.wallpaper.ui;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.Launcher;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.preview.PreviewLoader;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;

public class WallpaperStore extends FragmentActivity {

	private SettingRowSwitch dailyChangeSwitch, wifiOnlySwitch;
	private SlidingMenu slidingMenu;
	private ImageView blurBackground;
	private View container, headerView;
	private WallpaperPager wallpaperPager;
	private ImageView localUnderline, onlineUnderline, storeTypeIcon;
	/**
	 * Holds the target alpha of the last fade, so a repeated request for the same end state does
	 * nothing.
	 */
	private float headerAlpha = 1.0f;

	/**
	 * flipping stays true from the start of a flip until the icon is swapped halfway through;
	 * flipPending stays true until the pages are refreshed at the end.
	 */
	private boolean flipping, flipPending;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast;
	private StorePager storePager;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		slidingMenu = new SlidingMenu(this);
		// The layout is set before the menu attaches, so the inflated content already exists when
		// SlidingMenu takes over the activity's content.
		setContentView(R.layout.activity_wallpaper_store);

		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Leaves 56dp of the content visible beside the open menu; at density 3.0 this is 168 px.
		slidingMenu.setBehindOffset((int) (56 * metrics.density));
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.menu_settings);

		wifiOnlySwitch = (SettingRowSwitch) findViewById(R.id.setting_wifi_only);
		wifiOnlySwitch.setChecked(PreferenceHelper.getBoolean(this, "wifi_download",
				false));
		wifiOnlySwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
				// 切换仅WiFi下载设置
				PreferenceHelper.putBoolean(WallpaperStore.this, "wifi_download", selected);
			}
		});

		dailyChangeSwitch = (SettingRowSwitch) findViewById(R.id.daily_change_wallpaper);
		boolean dailySwitchOn = PreferenceHelper.getBoolean(this, "change_wallpaper",
				true);
		dailyChangeSwitch.setChecked(dailySwitchOn);
		// The wifi-only row is shown only while the daily change is on, which defaults to true.
		if (dailySwitchOn)
			wifiOnlySwitch.setVisibility(View.VISIBLE);
		else
			wifiOnlySwitch.setVisibility(View.GONE);
		dailyChangeSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
				// 切换每日一换
				PreferenceHelper.putBoolean(WallpaperStore.this, "change_wallpaper",
						selected);
				if (selected)
					wifiOnlySwitch.setVisibility(View.VISIBLE);
				else
					wifiOnlySwitch.setVisibility(View.GONE);
			}
		});

		storeTypeIcon = (ImageView) findViewById(R.id.store_type);
		if (PreferenceHelper.isGroupMode(this)) {
			storeTypeIcon.setImageResource(R.drawable.common_single);
		} else {
			storeTypeIcon.setImageResource(R.drawable.common_grid);
		}

		((TextView) findViewById(R.id.version_code)).setText(WallpaperHelper.getAppVersionName(this));

		container = findViewById(R.id.container);
		blurBackground = (ImageView) findViewById(R.id.blur_background);

		wallpaperPager = (WallpaperPager) findViewById(R.id.wallpaper_pager);

		storePager = (StorePager) findViewById(R.id.storePager);

		onlineUnderline = (ImageView) findViewById(R.id.online_underline);
		localUnderline = (ImageView) findViewById(R.id.local_underline);
		// Syncs the underline and sliding state with the page shown at startup. It must run after
		// both underline lookups, because onPageSelected does nothing while either is null.
		onPageSelected(storePager.getCurrentItem());

		findViewById(R.id.online).setOnClickListener(new TabClickListener(0));
		findViewById(R.id.local).setOnClickListener(new TabClickListener(1));
		headerView = findViewById(R.id.header);

		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// Re-applies the per-tab rule after closing, because btn_menu and the startup path
				// enable sliding even when the local tab is showing.
				if (storePager.getCurrentItem() == 0)
					slidingMenu.setSlidingEnabled(true);
				else
					slidingMenu.setSlidingEnabled(false);
			}
		});

		boolean hasLocalWallpaper = false;

		Cursor cursor = WallpaperDatabase.getInstance(this).query(null, null);
		// Any row at all counts as a local wallpaper; when there is none and the online tab is
		// current, the menu opens at startup.
		if (cursor != null && cursor.moveToFirst()) {
			hasLocalWallpaper = true;
		}
		
		if (!hasLocalWallpaper && storePager.getCurrentItem() == 0) {
			slidingMenu.showMenu(true);
			slidingMenu.setSlidingEnabled(true);
		}

		if (cursor != null)
			cursor.close();

		MainActivity.showCoins(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stores the tab index that was showing when the activity is destroyed.
		PreferenceHelper.putInt(this, "pager_index", storePager.getCurrentItem());
	}

	public void fadeHeader(float fromAlpha, float toAlpha) {
		if (headerAlpha == toAlpha)
			return;

		long duration = 300;
		// Only the direction of the arguments matters: a fade in always runs 0 to 1 over 1600 ms
		// and a fade out runs 1 to 0 over 300 ms. For example, fadeHeader(0.3f, 0.8f) fades in
		// from 0.
		if (fromAlpha < toAlpha) {
			duration = 1600;
			fromAlpha = 0;
			toAlpha = 1.0f;
		} else {
			fromAlpha = 1.0f;
			toAlpha = 0f;
		}

		headerAlpha = toAlpha;
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setDuration(duration);
		// Fill-after keeps the header at the final alpha once the animation ends.
		alphaAnimation.setFillAfter(true);
		headerView.startAnimation(alphaAnimation);
	}

	public void onPageSelected(int position) {
		// Position 0 is the online tab and enables swiping the menu; positions 1 and 2 show the
		// local underline and disable it; any other position changes nothing.
		if (onlineUnderline != null && localUnderline != null) {
			switch (position) {
				case 0: {
					slidingMenu.setSlidingEnabled(true);
					onlineUnderline.setVisibility(View.VISIBLE);
					localUnderline.setVisibility(View.GONE);
					break;
				}
				case 1: {
					slidingMenu.setSlidingEnabled(false);
					localUnderline.setVisibility(View.VISIBLE);
					onlineUnderline.setVisibility(View.GONE);
					break;
				}
				case 2: {
					slidingMenu.setSlidingEnabled(false);
					localUnderline.setVisibility(View.VISIBLE);
					onlineUnderline.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	class TabClickListener implements View.OnClickListener {
		private int position = 0;

		public TabClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			storePager.setCurrentItem(position, true);
		}
	}

	public void previewWallpaper(View view, CacheManager cacheManager) {
		// The card comes from the view's tag, and a view without one is ignored.
		Card card = (Card) view.getTag();
		if (card != null) {
			File file = WallpaperHelper.getImageLoader(this).getDiskCache().get(card.getImageUrl());
			// Falls back to the cached thumbnail when the full image is not on disk. If neither
			// file is cached, no preview opens.
			if (file == null || !file.exists()) {
				file = WallpaperHelper.getImageLoader(this).getDiskCache().get(card.getThumbnailUrl());
			}
			if (file != null && file.exists()) {
				// The blur is hidden and menu swiping is disabled only when the pager reports that
				// it opened.
				if (wallpaperPager.open(container, view, cacheManager)) {
					blurBackground.setVisibility(View.GONE);
					slidingMenu.setSlidingEnabled(false);

					// 半秒后更新
					slidingMenu.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// Runs 500 ms later; any exception, such as a missing current
								// page, is swallowed.
								storePager.getCurPage().updateListMode();
							} catch (Exception e) {
							}
						}
					}, 500);
				}
			}
		}
	}

	protected void resetPager() {
		try {
			wallpaperPager.hide();
		} catch (Exception e) {
		}
	}

	private void showToast(int resId) {
		showToast(getResources().getString(resId));
	}

	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	private boolean hideWallpaperPager() {
		// Returns whether the preview was visible, which tells onBackPressed whether the press was
		// used up.
		boolean ret = wallpaperPager.getVisibility() == View.VISIBLE;
		if (ret) {
			final int changedPosition = wallpaperPager.getChangedPosition();
			WallpaperCardFragment page = storePager.getCurPage();
			// A value of -1 means no card position was reported; with a position and a current
			// page, the list scrolls to that card first.
			if (changedPosition != -1 && page != null) {
				page.scrollToCard(changedPosition);

				// Waits 100 ms so the scrolled list can lay out before the card's rectangle is
				// measured. If no rectangle is found, the preview closes toward null.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Rect rect = new Rect();
						if (storePager.getCurPage().getCardRect(changedPosition, rect)) {
							wallpaperPager.closeTo(rect);
						} else {
							wallpaperPager.closeTo(null);
						}
					}
				}, 100);
			} else
				wallpaperPager.closeTo(null);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The blur is shown again and page-0 swiping is restored before the preview closes.
		blurBackground.setVisibility(View.VISIBLE);

		if (storePager.getCurrentItem() == 0)
			slidingMenu.setSlidingEnabled(true);

		if (!hideWallpaperPager()) {
			// Only when no preview was open does back start the Launcher and then finish through
			// the default handling.
			startActivity(new Intent(this, Launcher.class));
			super.onBackPressed();
		}
	}

	class FlipListener implements ProgressListener {

		@Override
		public void onProgress(float progress) {
			// The icon and the "store_group" preference are toggled once, on the first frame past
			// the halfway point, when the icon is edge-on.
			if (flipping && progress > 0.5f) {

				if (!PreferenceHelper.isGroupMode(WallpaperStore.this)) {
					storeTypeIcon.setImageResource(R.drawable.common_single);
					PreferenceHelper.putBoolean(WallpaperStore.this, "store_group", true);
				} else {
					storeTypeIcon.setImageResource(R.drawable.common_grid);
					PreferenceHelper.putBoolean(WallpaperStore.this, "store_group", false);
				}
				flipping = false;
			}

			// Refreshes every page exactly once, on the frame whose progress is exactly 1.0.
			if (flipPending && progress == 1.0f) {
				flipPending = false;
				for (int i = 0; i < storePager.getCount(); i++) {
					storePager.getPage(i).animateRefresh();
				}
			}
		}

	}

	// 菜单及设置项点击
	public void onMenuClick(View view) {
		switch (view.getId()) {
			case R.id.setting_home:
				// The home item behaves exactly like pressing back.
				onBackPressed();
				break;
			
			case R.id.setting_clear_lockscreen_wallpaper:
				// Clears the saved lockscreen URL and asks the preview loader to refresh.
				PreferenceHelper.putString(this, "lockscreen_wallpaper_url", "");
				showToast(R.string.wallpaper_setting_remove_lockscreen_wallpaper);
				PreviewLoader.refreshIfChanged(this);
				break;
			case R.id.setting_clear_desktop_wallpaper:
				PreferenceHelper.putString(this, "desktop_wallpaper_url", "");
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				try {
					// Exceptions from clearing the system wallpaper are ignored, and the toast is
					// still shown.
					wallpaperManager.clear();
				} catch (Exception e) {
				}
				showToast(R.string.wallpaper_setting_remove_desktop_wallpaper);
				break;

			case R.id.setting_clear:
				// 清除缓存
				CacheManager.clearCache(this, false);
				// Converts the cache directory size from bytes to MB, rounded to two decimals. For
				// example, 5,500,000 bytes becomes 5.245 MB, then 524.5 rounds to 525, giving 5.25
				// and the text "5.25M".
				double size = Math.round(WallpaperHelper.getDirectorySize(WallpaperHelper.getImageLoader(this).getDiskCache().getDirectory()) / 1048576f * 100.0) / 100.0;// 保留两位小数
				WallpaperHelper.getImageLoader(this).getMemoryCache().clear();
				WallpaperDatabase.getInstance(this).clear();

				// 重置
				storePager.refreshPages();

				showToast(getResources().getString(R.string.clear_cache_size, size + "M"));
				break;
			case R.id.store_type:
				WallpaperCardFragment page = storePager.getCurPage();
				// A flip starts only when none is running, a current page exists and that page is
				// not scrolling.
				if (!flipping && page != null && !page.isScrolling()) {
					final float centerX = storeTypeIcon.getWidth() / 2.0f;
					final float centerY = storeTypeIcon.getHeight() / 2.0f;
					FlipAnimation rotation = new FlipAnimation(centerX, centerY);
					if (PreferenceHelper.isGroupMode(this)) {
						// The mirrored direction is chosen from the current mode, so the icon
						// turns one way entering group mode and the other way leaving it.
						rotation.setMirrored(true);
					} else {
						rotation.setMirrored(false);
					}
					rotation.setFlipListener(new FlipListener());
					rotation.setFillAfter(true);
					flipping = true;
					flipPending = true;

					storeTypeIcon.startAnimation(rotation);
				}
				break;
			case R.id.btn_menu:
				slidingMenu.showMenu(true);
				// Opening from the button also enables swiping, whichever tab is showing.
				slidingMenu.setSlidingEnabled(true);
				break;
		}
	}

	/**
	 * Rotates a view about the Y axis with a Camera, pulling it back in depth mid-turn and
	 * reporting progress to a listener on every frame.
	 */
	public static class FlipAnimation extends Animation {

		private Camera camera;

		private final float pivotX;
		private final float pivotY;

		private boolean mirrored;

		private ProgressListener flipListener;

		public FlipAnimation(float pivotX, float pivotY) {
			this.pivotX = pivotX;
			this.pivotY = pivotY;

			// Runs for 800 ms.
			setDuration(800);
		}

		public void setFlipListener(ProgressListener listener) {
			this.flipListener = listener;
		}

		public void setMirrored(boolean value) {
			this.mirrored = value;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// A new Camera is created each time the animation is initialized.
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			if (flipListener != null) {
				// The listener is called before the matrix is built, with the interpolated time
				// from 0 to 1.
				flipListener.onProgress(interpolatedTime);
			}

			final float centerX = pivotX;
			final float centerY = pivotY;
			final Matrix matrix = transformation.getMatrix();

			float fromDegree;
			float toDegree;
			// Mirrored turns 0 to 180 degrees; otherwise the turn runs 360 down to 180.
			if (mirrored) {
				fromDegree = 0;
				toDegree = 180;
			} else if (!mirrored) {
				fromDegree = 360;
				toDegree = 180;
			} else {
				fromDegree = 0;
				toDegree = 0;
			}
			float degrees = fromDegree + ((toDegree - fromDegree) * interpolatedTime);

			final boolean overHalf = interpolatedTime > 0.5f;
			if (overHalf) {
				// Past halfway, 180 is subtracted so the face shows the right way round. For
				// example, mirrored at t=0.75 gives 135-180=-45, and non-mirrored gives
				// 225-180=45.
				degrees -= 180;
			}

			// The depth is 0 at both ends and peaks at 0.5*310=155 at t=0.5.
			final float depthZ = (0.5f - Math.abs(interpolatedTime - 0.5f)) * 310f;
			camera.save();
			camera.translate(0.0f, 0.0f, depthZ);
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Shifting the pivot to the origin and back makes the rotation happen about the given
			// centre instead of the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	/**
	 * Receives the animation's interpolated time on every frame.
	 */
	interface ProgressListener {

		void onProgress(float progress);
	}

}
