/*
 * On screen-on, checks whether today's wallpaper change is still due and, if so, runs it once on a
 * background thread. onScreenOn checks the settings, the network and the day of the last change.
 * changeWallpaper then reads the category 1 cards from WallpaperDatabase, fetching a first page
 * when there are none, and picks the card after the last one used. It downloads that card's image
 * into the image loader's disk cache and sets it as the wallpaper. The id and time of the change
 * are stored only after a wallpaper is actually set.
 */
package com.dalvodor.wallpaper.screen;

import android.content.Context;

import com.dalvodor.wallpaper.data.CacheManager;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.task.PageLoadTask;
import com.dalvodor.wallpaper.util.CursorUtils;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * The daily wallpaper change of the store's menu: on the first screen-on of a day, the next
 * online wallpaper becomes the desktop wallpaper.
 */
public class ScreenStateHandler {
	/**
	 * True while a change thread runs; it is set under the class lock and cleared in that thread's
	 * finally block, so a second screen-on in the meantime returns early.
	 */
	private static boolean changing;

	public static void onScreenOn(Context context) {
		final Context appContext = context.getApplicationContext();
		if (!PreferenceHelper.getBoolean(appContext, "change_wallpaper", true)) {
			return;
		}
		if (PreferenceHelper.getBoolean(appContext, "wifi_download", false)
				&& !WallpaperHelper.isWifiConnected(appContext)) {
			return;
		}
		if (!WallpaperHelper.isNetworkAvailable(appContext)) {
			return;
		}
		// A stored time of 0 falls on or next to the epoch's day, never today, so the first check
		// with no earlier change always goes on.
		if (getDay(System.currentTimeMillis()) == getDay(PreferenceHelper.getLong(appContext,
				"change_wallpaper_time", 0))) {
			return;
		}
		synchronized (ScreenStateHandler.class) {
			if (changing) {
				return;
			}
			changing = true;
		}
		// The download and the wallpaper set do network and file work, so they run off the
		// caller's thread.
		new Thread() {
			@Override
			public void run() {
				try {
					changeWallpaper(appContext);
				} finally {
					changing = false;
				}
			}
		}.start();
	}

	/** Days since the epoch in local time. */
	private static long getDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Adding the zone and daylight offsets turns UTC millis into local millis before the
		// division, so the day changes at local midnight; with a +2 h offset, 23:00 UTC counts
		// toward the next local day.
		return (time + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))
				/ (24 * 60 * 60 * 1000L);
	}

	private static void changeWallpaper(Context context) {
		CacheManager cards = loadOnline(context);
		if (cards.getCount() == 0) {
			// With no stored cards, one newest page of category 1 is fetched on this thread before
			// trying again; if the server still has none, nothing changes.
			PageLoadTask.loadPage(context, PageLoadTask.MODE_FIRST, 1);
			cards = loadOnline(context);
			if (cards.getCount() == 0) {
				return;
			}
		}
		// The cards run newest first; the next one is the one after the last daily wallpaper,
		// starting over at the newest past the end.
		long lastId = PreferenceHelper.getLong(context, "change_wallpaper_id", -1);
		// If the last id is not among the cards, or none was stored (-1), the newest card at index
		// 0 is used.
		int next = 0;
		for (int i = 0; i < cards.getCount(); i++) {
			if (cards.getCard(i).getId() == lastId) {
				next = (i + 1) % cards.getCount();
				break;
			}
		}
		Card card = cards.getCard(next);
		// setWallpaperFromItem only reads the downloaded file, so the image has to be in the cache
		// first.
		if (!download(context, card.getImageUrl())) {
			return;
		}
		if (WallpaperHelper.setWallpaperFromItem(context, card, true)) {
			PreferenceHelper.putLong(context, "change_wallpaper_id", card.getId());
			PreferenceHelper.putLong(context, "change_wallpaper_time", System.currentTimeMillis());
		}
	}

	private static CacheManager loadOnline(Context context) {
		CacheManager cards = new CacheManager(context);
		cards.load(WallpaperDatabase.getInstance(context).query(WallpaperDatabase.COLUMN_CATEGORY + "=?",
				new String[] { "1" }));
		return cards;
	}

	/** Puts the image into the image cache unless it is there already. */
	private static boolean download(Context context, String url) {
		File file = WallpaperHelper.getDeskWallpaper(context, url);
		if (file != null && file.exists()) {
			return true;
		}
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = connection.getInputStream();
			return WallpaperHelper.getImageLoader(context).getDiskCache().save(url, in, null);
		} catch (Exception e) {
			return false;
		} finally {
			CursorUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
