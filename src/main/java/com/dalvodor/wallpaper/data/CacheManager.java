/*
 * Collects the cards for one pager page. load reads them from WallpaperDatabase rows; loadLocal
 * reads the device's images plus the built-in wallpaper. Each card is numbered by its position as
 * it is added. The static methods look after downloads: refresh limits how often the first online
 * page is fetched again by keeping a stored timestamp. trimCache and clearCache delete files in
 * the image loader's disk-cache directory, either at once or posted to the main thread.
 */
package com.dalvodor.wallpaper.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.util.BitmapUtils;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.task.PageLoadTask;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The cards of one store page, and the upkeep of the downloaded images.
 */
public class CacheManager {
	/** The built-in wallpaper, the last card of the local page. */
	public static final String BUILT_IN_URL = "drawable://" + R.drawable.default_wallpaper;
	/** Downloaded images beyond this size are trimmed, oldest first. */
	private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;
	/** The online first page is fetched again at most this often unless forced. */
	private static final long REFRESH_INTERVAL = 6 * 60 * 60 * 1000L;

	private Context context;
	/**
	 * Kept in insertion order; each card's CardInfo.index equals its position here.
	 */
	private ArrayList<Card> cards = new ArrayList<Card>();

	public CacheManager(Context context) {
		this.context = context;
	}

	/** Reads the rows of WallpaperDatabase into cards and closes the cursor. */
	public void load(Cursor cursor) {
		// A null cursor, which WallpaperDatabase.query returns on failure, leaves the list empty.
		if (cursor == null) {
			return;
		}
		try {
			// Indexes are looked up once by column name, so the query's column order does not
			// matter.
			int id = cursor.getColumnIndex(WallpaperDatabase.COLUMN_ID);
			int category = cursor.getColumnIndex(WallpaperDatabase.COLUMN_CATEGORY);
			int url = cursor.getColumnIndex(WallpaperDatabase.COLUMN_URL);
			int thumb = cursor.getColumnIndex(WallpaperDatabase.COLUMN_THUMB);
			int used = cursor.getColumnIndex(WallpaperDatabase.COLUMN_USED);
			while (cursor.moveToNext()) {
				add(new Card(cursor.getLong(id), cursor.getInt(category), cursor.getString(url),
						cursor.getString(thumb), cursor.getInt(used)));
			}
		} finally {
			// Closed even when reading a row throws; callers must not use the cursor afterwards.
			cursor.close();
		}
	}

	/**
	 * The phone's own portrait images, newest first, then the built-in wallpaper. Images that
	 * BitmapUtils turns down (landscape or too small) are left out.
	 */
	public void loadLocal() {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Read by position in the projection: 0 is _ID, 1 is DATA.
					String path = cursor.getString(1);
					if (path == null) {
						continue;
					}
					// A null result means the image was turned down and gets no card.
					BitmapFactory.Options options = BitmapUtils.createDecodeOptions(context, path);
					if (options != null) {
						String url = "file://" + path;
						// Local cards use category 2, the same file URL as full image and
						// thumbnail, and a used count of 0.
						Card card = new Card(cursor.getLong(0), 2, url, url, 0);
						card.setDisplayExtra(options);
						add(card);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Any failure while querying or decoding ends the scan early, but this card is still
		// added, so the local page is never empty.
		Card builtIn = new Card(0, 2, BUILT_IN_URL, BUILT_IN_URL, 0);
		// Given default options so that getDisplayExtra is non-null for every card loadLocal adds.
		builtIn.setDisplayExtra(new BitmapFactory.Options());
		add(builtIn);
	}

	private void add(Card card) {
		// Set before the card is added, so it equals the list position: the first card gets 0.
		card.getCardInfo().index = cards.size();
		cards.add(card);
	}

	public int getCount() {
		return cards.size();
	}

	public Card getCard(int index) {
		return cards.get(index);
	}

	/**
	 * Fetches the online first page again in the background when the network is up, at most
	 * every few hours unless forced.
	 */
	public static void refresh(Context context, boolean force) {
		long last = PreferenceHelper.getLong(context, "cache_refresh_time", 0);
		long now = System.currentTimeMillis();
		// Skips when not forced and less than six hours have passed. With last at hour 0, now at
		// hour 3 skips and now at hour 7 refreshes. The now >= last test lets a clock set back
		// before the stored time refresh at once. A never-stored time of 0 always refreshes.
		if (!force && now - last < REFRESH_INTERVAL && now >= last) {
			return;
		}
		// The check comes before the timestamp is written, so an offline attempt does not delay
		// the next one.
		if (!WallpaperHelper.isNetworkAvailable(context)) {
			return;
		}
		// Written before the task starts, so a fetch that later fails still counts against the
		// interval.
		PreferenceHelper.putLong(context, "cache_refresh_time", now);
		new PageLoadTask(context, PageLoadTask.MODE_FIRST, 1).start();
	}

	/**
	 * Deletes the oldest downloaded images until the rest fit the cache size. Run at once when
	 * now is set, otherwise after the current work of the main thread.
	 */
	public static void trimCache(Context context, boolean now) {
		// The directory is resolved on the calling thread; only the listing and deletion are
		// deferred when now is false.
		final File dir = WallpaperHelper.getImageLoader(context).getDiskCache().getDirectory();
		run(new Runnable() {
			@Override
			public void run() {
				File[] files = dir.listFiles();
				if (files == null) {
					return;
				}
				long size = WallpaperHelper.getDirectorySize(dir);
				// Oldest last-modified first, so those go first; comparing by sign avoids the
				// overflow of casting a long difference to int.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						long diff = a.lastModified() - b.lastModified();
						return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
					}
				});
				// Stops once the total is at or under the limit. With 60 MB in the directory and
				// oldest files of 4 MB and 8 MB, both are removed, leaving 48 MB.
				for (int i = 0; i < files.length && size > MAX_CACHE_SIZE; i++) {
					// The length is read before deleting, since a deleted file reports 0. Only
					// deleted regular files reduce the total; a failed delete moves on to the next
					// file.
					long length = files[i].length();
					if (files[i].isFile() && files[i].delete()) {
						size -= length;
					}
				}
			}
		}, now);
	}

	/**
	 * Deletes every downloaded image. Run at once when now is set, otherwise after the current
	 * work of the main thread, so the caller can still read the size it frees.
	 */
	public static void clearCache(Context context, boolean now) {
		final File dir = WallpaperHelper.getImageLoader(context).getDiskCache().getDirectory();
		run(new Runnable() {
			@Override
			public void run() {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						// Only regular files are deleted; subdirectories are left in place.
						if (file.isFile()) {
							file.delete();
						}
					}
				}
			}
		}, now);
	}

	private static void run(Runnable runnable, boolean now) {
		if (now) {
			runnable.run();
		} else {
			// Posting to the main looper runs the work on the main thread after its current work,
			// even when called from another thread.
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
