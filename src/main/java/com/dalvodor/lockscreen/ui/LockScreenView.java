/*
 * Builds a three-page swipeable lock screen and, on releases before Lollipop, a custom status bar
 * that a broadcast receiver keeps current. onFinishInflate sets everything up: only on older
 * releases does it find the status-bar views and create the receiver and filter. It then inflates
 * the three pages into the pages list, which an inner adapter serves to the pager. A page-change
 * listener acts on the selected page, reading the activity, control panel and sliding panel. The
 * setters must supply these before the user swipes.
 */
package com.dalvodor.lockscreen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class LockScreenView extends RelativeLayout {
	private LockScreenPage1 page1;
	private LockScreenPage2 page2;
	private LockScreenPageNew3 newsPage;

	private View phoneSignalView;
	private ImageView wifiLevel;
	private TextView batteryPercent;
	private ImageView batteryImage;
	private ImageView chargingImage;

	private BroadcastReceiver statusReceiver;
	/**
	 * Set true only on pre-Lollipop, where the receiver, filter and status views exist; it gates
	 * every register, unregister and status repaint, so on newer releases those null fields are
	 * never touched.
	 */
	private boolean receiverRegistered;
	private IntentFilter statusFilter;
	private Context context;
	private ViewPager pager;
	private ArrayList<View> pages;
	private TextView operatorText;
	private String providerName;
	private LockScreenActivity activity;
	/**
	 * True when either the PIN or the fingerprint preference is on; it is computed once, at the
	 * end of onFinishInflate.
	 */
	private boolean lockEnabled;
	private ControlPanel controlPanel;
	private SlidingUpPanelLayout slidingUpPanel;

	public LockScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		pages = new ArrayList<View>();
	}

	/**
	 * Reads an int field of ViewPager by reflection and multiplies it, e.g. a value of 25 scaled
	 * by 3 becomes 75, so a fling needs more distance or speed. Values of zero or less are left
	 * alone, and a missing field or access error is swallowed, leaving the pager's defaults.
	 */
	private void scaleViewPagerField(String fieldName, float factor) {
		try {
			Field field = ViewPager.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int value = field.getInt(pager);
			if (value > 0) {
				field.setInt(pager, (int) (value * factor));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Unregistering first, with the error for a not-yet-registered receiver swallowed, means a
	 * screen-on call never registers twice, and a screen-off call leaves it off after repainting
	 * operator and signal.
	 */
	private void updateStatusReceiver(boolean register) {
		if (receiverRegistered) {
			try {
				context.unregisterReceiver(statusReceiver);
			} catch (Exception e) {
			}
			refreshStatusBar();
			if (register) {
				context.registerReceiver(statusReceiver, statusFilter);
			}
		}
	}

	/**
	 * Lights the first level bars of five from a stored preference whose default of 5 lights all;
	 * ids are built as phone_signal0 to phone_signal4. Example: with level 3, bars 0 to 2 get
	 * phone_signal and bars 3 and 4 get phone_signal_null.
	 */
	private void updateSignalIcons() {
		int level = PreferenceHelper.getInt(context, "signal_strength_level", 5);
		for (int i = 0; i < 5; i++) {
			int id = getResources().getIdentifier("phone_signal" + i, "id",
					context.getPackageName());
			if (i < level)
				((ImageView) findViewById(id))
						.setImageResource(R.drawable.phone_signal);
			else
				((ImageView) findViewById(id))
						.setImageResource(R.drawable.phone_signal_null);
		}
	}

	/**
	 * Needs the pre-Lollipop views found in onFinishInflate; it is only reached through
	 * updateStatusReceiver, which checks receiverRegistered.
	 */
	private void refreshStatusBar() {
		operatorText.setText(providerName);
		updateSignalIcons();
		phoneSignalView.setVisibility(View.VISIBLE);
		wifiLevel.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks an operator label by checking the subscriber id's prefix, then the SIM operator code
	 * for an exact match, mapping each to the cmcc, cucc or ctcc string; the result is never
	 * empty.
	 */
	private String getProvidersName() {
		String ProvidersName = "";
		if (!isInEditMode()) {
			// returns null if sim is absent
			String IMSI = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (IMSI != null) {
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
					ProvidersName = getResources().getString(R.string.cmcc);// cm
				} else if (IMSI.startsWith("46001")) {
					ProvidersName = getResources().getString(R.string.cucc);// cu
				} else if (IMSI.startsWith("46003")) {
					ProvidersName = getResources().getString(R.string.ctcc);// ct
				}
			}

			// This second lookup needs an exact match and also accepts 46007 for the cmcc label.
			if (TextUtils.isEmpty(ProvidersName)) {
				// 返回SIM卡提供商，不需要读取SIM卡状态
				IMSI = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getSimOperator();

				if (IMSI != null) {
					if (IMSI.equals("46000") || IMSI.equals("46002")
							|| IMSI.equals("46007")) {
						ProvidersName = getResources().getString(R.string.cmcc);// cm
					} else if (IMSI.equals("46001")) {
						ProvidersName = getResources().getString(R.string.cucc);// cu
					} else if (IMSI.equals("46003")) {
						ProvidersName = getResources().getString(R.string.ctcc);// ct
					}
				}
			}
		}

		// Also reached in the layout editor, where isInEditMode skips both telephony lookups.
		if(TextUtils.isEmpty(ProvidersName))
			ProvidersName = getResources().getString(R.string.cmcc);

		return ProvidersName;
	}

	/**
	 * Handles the two actions added to statusFilter and writes straight to the status views.
	 */
	class StatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Hidden first so that only a charging status shows the plug icon; charging then
				// falls through to draw the level like the other two states.
				chargingImage.setVisibility(View.INVISIBLE);
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					chargingImage.setVisibility(View.VISIBLE);
					// no break on purpose
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							50);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							100);
					// Converts to percent, e.g. level 3 of scale 5 gives 3 * 100 / 5 = 60; missing
					// extras default to 50 of 100, a negative result becomes 1 and anything over
					// 100 becomes 100.
					if (scale != 100) {
						level = level * 100 / scale;
					}
					if (level < 0)
						level = 1;
					else if (level > 100)
						level = 100;
					batteryPercent.setText(level + "%");
					batteryImage.setImageResource(R.drawable.battery_level);
					// The battery_level drawable chooses its image from this 0 to 100 level.
					batteryImage.setImageLevel(level);
					break;
				// A full battery shows a fixed 100% and its own image without reading the level;
				// an unknown status matches no case and leaves text and image as they were.
				case BatteryManager.BATTERY_STATUS_FULL:
					batteryPercent.setText("100%");
					batteryImage.setImageResource(R.drawable.battery_whitefull);
					break;
				}
			} else if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra defaults to DISABLING, which hides the icon.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLING);
				switch (state) {
				case WifiManager.WIFI_STATE_ENABLED:
				case WifiManager.WIFI_STATE_ENABLING:
					WifiManager wifiMgr = (WifiManager) LockScreenView.this.context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					int rssi = wifiInfo.getRssi();
					// Maps the RSSI into 100 bands, 0 to 99, which serve as the wifi_level
					// drawable's level.
					int level = WifiManager.calculateSignalLevel(rssi, 100);
					wifiLevel.setImageLevel(level);
					wifiLevel.setVisibility(View.VISIBLE);
					break;
				case WifiManager.WIFI_STATE_DISABLED:
				case WifiManager.WIFI_STATE_DISABLING:
				case WifiManager.WIFI_STATE_UNKNOWN:
					wifiLevel.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	/**
	 * Leaves receiverRegistered true, so a later onScreenStateChanged still unregisters, with
	 * errors swallowed, and can register again; page2 is paused on every release.
	 */
	public void releaseStatusReceiver() {
		if (receiverRegistered) {
			try {
				context.unregisterReceiver(statusReceiver);
			} catch (Exception e) {
			}
		}
		page2.pause();
	}

	/**
	 * @param screenOn
	 */
	public void onScreenStateChanged(boolean screenOn) {
		// The receiver is updated before page2 learns of the new screen state.
		updateStatusReceiver(screenOn);
		page2.onScreenStateChanged(screenOn);
	}

	public void returnToHomePage() {
		// Position 1 is page2, the page the screen starts on by default.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1, true);
		}
	}

	public int getCurrentPageIndex() {
		// Returns 1 before inflation has set up the pager, matching the default start page.
		return pager != null ? pager.getCurrentItem() : 1;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Lollipop and newer hide the custom status bar and its top mask, leaving every status
		// field null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findViewById(R.id.status_bar).setVisibility(View.GONE);
			findViewById(R.id.mask_top).setVisibility(View.GONE);
		} else {
			receiverRegistered = true;
			operatorText = (TextView) findViewById(R.id.operator);
			providerName = getProvidersName();
			phoneSignalView = findViewById(R.id.phone_signal);
			wifiLevel = (ImageView) findViewById(R.id.wifi_level);

			batteryPercent = (TextView) findViewById(R.id.battery_percent);
			batteryImage = (ImageView) findViewById(R.id.battery_image);
			chargingImage = (ImageView) findViewById(R.id.charging_image);

			chargingImage.setVisibility(View.INVISIBLE);

			statusFilter = new IntentFilter();
			statusFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			statusFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			statusReceiver = new StatusReceiver();

		}

		// Insertion order fixes adapter positions: 0 is page1, 1 is page2, 2 is newsPage;
		// setCurrentItem calls and the scroll listener rely on it.
		page1 = (LockScreenPage1) View.inflate(context,
				R.layout.lockscreen_page1, null);
		pages.add(page1);

		page2 = (LockScreenPage2) View.inflate(context,
				R.layout.lockscreen_page2, null);
		pages.add(page2);

		newsPage = (LockScreenPageNew3) View.inflate(context,
				R.layout.weather_news_card_layout, null);
		pages.add(newsPage);

		pager = (ViewPager) findViewById(R.id.lock_pager);
		pager.setAdapter(new LockPagerAdapter());
		// A limit of 5 is above the three pages, so every page stays attached and destroyItem is
		// not reached by swiping.
		pager.setOffscreenPageLimit(5);
		pager.setOnPageChangeListener(new PageChangeListener());

		scaleViewPagerField("mFlingDistance", 3);
		scaleViewPagerField("mMinimumVelocity", 2);

		// With a PIN, the slide preference (default true) chooses page 1 over page 0; without a
		// PIN the pager starts on page 1.
		if (PreferenceHelper.getBoolean(context,
				"enable_lock_pin", false))
			if (PreferenceHelper.getBoolean(context,
					"enable_key_slide", true))
				pager.setCurrentItem(1);
			else
				pager.setCurrentItem(0);
		else
			pager.setCurrentItem(1);

		page2.setViewPager(pager);
		// Registers the receiver only if the screen is on right now.
		updateStatusReceiver(WallpaperHelper.isScreenOn(context));

		lockEnabled = PreferenceHelper.getBoolean(
				context, "enable_lock_pin", false)
				|| PreferenceHelper
						.getBoolean(context, "enable_lock_finger",
								false);
	}

	public void setControlPanel(ControlPanel ctrlPanel) {
		controlPanel = ctrlPanel;
		page2.setControlPanel(ctrlPanel);
	}

	public void setCurrentPage(int index) {
		if (pager != null)
			pager.setCurrentItem(index);
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			View view = pages.get(position);
			if (view == page1) {
				// Without a PIN or fingerprint lock, swiping to page 0 unlocks at once; otherwise
				// page 0 shows its delete button, and the sliding panel and control panel are put
				// away.
				if (!lockEnabled) {
					page2.pause();
					LockScreenActivity.unlockAndCleanup(context);
				} else {
					if (page1 != null)
						page1.setDelBtnVisiable(true);
					slidingUpPanel.collapsePanel();
					if (controlPanel != null)
						controlPanel.setVisibility(View.INVISIBLE);
					// Reads both preferences again instead of lockEnabled, so a change made after
					// inflation decides whether the background shows.
					if ((PreferenceHelper.getBoolean(context,
							"enable_lock_pin", false) || PreferenceHelper
							.getBoolean(context, "enable_lock_finger",
									false))
							&& activity != null)
						activity.showBackground();
				}
				page1.onShow();
			} else if (view == newsPage) {
				// An empty news page sends the pager back to page 1 so it never rests on an empty
				// card.
				if (newsPage.getItemsNumber() == 0)
					pager.setCurrentItem(1);
				else {
					if (activity != null)
						activity.showBackground();
					slidingUpPanel.collapsePanel();
				}
			} else {
				// Coming back to page2 hides the background, restores the control panel and
				// resumes page2.
				if (page2 == view && activity != null)
					activity.hideBackground();
				if (page1 != null)
					page1.setDelBtnVisiable(false);
				if (controlPanel != null)
					controlPanel.setVisibility(View.VISIBLE);
				page2.resume();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Position is the left page of the pair being scrolled: from 0 toward 1 the blur alpha
			// falls, e.g. offset 0.25 gives 0.75, but only with a lock; from 1 toward 2 it rises
			// with the offset. activity is dereferenced here, so it must be set before any swipe.
			if ((position == 0) && lockEnabled) {
				activity.updateBlurAlpha(1.0f - positionOffset, true);
			} else if (position == 1)
				activity.updateBlurAlpha(positionOffset, true);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	private class LockPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page views themselves are the keys that instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the view inflated up front instead of building a new one, so each page keeps
			// its state when reattached.
			View view = pages.get(position);
			container.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}

	}

	public void setLockScreenActivity(LockScreenActivity activity) {
		this.activity = activity;
	}

	public void setSlidingUpPanel(SlidingUpPanelLayout slidingUpPanel) {
		this.slidingUpPanel = slidingUpPanel;
	}
}
