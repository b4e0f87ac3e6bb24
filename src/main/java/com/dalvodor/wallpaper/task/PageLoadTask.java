/*
 * Builds the list request from the server URL, the category and the page size. It adds a newer or
 * older bound taken from the ids already stored. It then parses the "list" array into Card objects
 * and inserts them in one call. loadPage runs on whatever thread calls it; start() runs the same
 * work on AsyncTask's thread pool and returns a LoadHandle at once.
 */
package com.dalvodor.wallpaper.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.db.WallpaperDatabase;
import com.dalvodor.wallpaper.util.WallpaperHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches one page of wallpaper entries of a category from the content server into
 * WallpaperDatabase. Page mode 2 is the first (newest) page, 0 the entries newer than the newest
 * stored one, 1 those older than the oldest stored one. The LoadResult is handed to
 * onPostExecute on the main thread.
 */
public class PageLoadTask extends AsyncTask<Void, Void, Object> {
	public static final int MODE_NEWER = 0;
	public static final int MODE_OLDER = 1;
	public static final int MODE_FIRST = 2;
	private static final int PAGE_SIZE = 20;

	private Context context;
	private int pageMode;
	private int category;

	public PageLoadTask(Context context, int pageMode, int category) {
		// Keeping only the application context lets the task outlive the activity that started it.
		this.context = context.getApplicationContext();
		this.pageMode = pageMode;
		this.category = category;
	}

	public LoadHandle start() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return new LoadHandle();
	}

	@Override
	protected Object doInBackground(Void... params) {
		return loadPage(context, pageMode, category);
	}

	@Override
	protected void onPostExecute(Object result) {
	}

	/** Fetches and stores one page on the calling thread. */
	public static LoadResult loadPage(Context context, int pageMode, int category) {
		WallpaperDatabase database = WallpaperDatabase.getInstance(context);
		StringBuilder url = new StringBuilder(WallpaperHelper.getServerUrl(context));
		// For category 1 this appends "/wallpapers?category=1&count=20" to the base URL.
		url.append("/wallpapers?category=").append(category).append("&count=").append(PAGE_SIZE);
		if (pageMode == MODE_NEWER) {
			long newest = database.getEdgeId(category, true);
			// A negative edge id means nothing of this category is stored yet, so the request goes
			// out without a bound, the same as MODE_FIRST.
			if (newest >= 0) {
				url.append("&newer=").append(newest);
			}
		} else if (pageMode == MODE_OLDER) {
			long oldest = database.getEdgeId(category, false);
			if (oldest >= 0) {
				url.append("&older=").append(oldest);
			}
		}
		try {
			JSONArray list = new JSONObject(new String(WallpaperHelper.download(url.toString()), "UTF-8")).getJSONArray("list");
			if (list.length() == 0) {
				return LoadResult.EMPTY;
			}
			ArrayList<Card> cards = new ArrayList<Card>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				// A missing "category" falls back to the requested one, a missing "thumb" to the
				// full image URL and a missing "used" to 0. A missing "id" or "url" throws, and
				// the whole page counts as FAILED.
				cards.add(new Card(item.getLong("id"), item.optInt("category", category),
						item.getString("url"), item.optString("thumb", item.getString("url")),
						item.optInt("used", 0)));
			}
			database.insert(cards);
			return LoadResult.SUCCESS;
		} catch (Exception e) {
			return LoadResult.FAILED;
		}
	}
}
