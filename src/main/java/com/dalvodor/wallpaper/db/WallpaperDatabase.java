/*
 * A single process-wide SQLiteOpenHelper over one table of online wallpaper entries, keyed by the
 * server's id. insert writes batches in one transaction with replace-on-conflict. query returns
 * rows sorted by id descending. getEdgeId gives a category's current highest or lowest id. A
 * change of schema version drops all rows and recreates the table.
 */
package com.dalvodor.wallpaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvodor.wallpaper.data.Card;

import java.util.List;

/**
 * The online wallpaper entries fetched from the content server, newest (highest id) first.
 */
public class WallpaperDatabase extends SQLiteOpenHelper {
	public static final String TABLE = "wallpaper";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_THUMB = "thumb";
	public static final String COLUMN_USED = "used";

	/**
	 * Created lazily under the class lock and kept for the life of the process.
	 */
	private static WallpaperDatabase instance;

	private WallpaperDatabase(Context context) {
		super(context, "wallpaper.db", null, 1);
	}

	public static synchronized WallpaperDatabase getInstance(Context context) {
		if (instance == null) {
			// Built on the application context, so the singleton holds no activity.
			instance = new WallpaperDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes id the rowid, so the server id is the row key and inserting an
		// existing id replaces that row.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
				+ COLUMN_CATEGORY + " INTEGER, " + COLUMN_URL + " TEXT, " + COLUMN_THUMB + " TEXT, "
				+ COLUMN_USED + " INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discards all stored entries and their used counts.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Rows matching the selection, newest first; null when the database cannot be read. */
	public Cursor query(String selection, String[] selectionArgs) {
		try {
			return getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null,
					COLUMN_ID + " DESC");
		} catch (Exception e) {
			// Any failure opening or querying returns null, which CacheManager.load treats as no
			// rows.
			return null;
		}
	}

	/** Adds the entries, replacing those with the same id. */
	public void insert(List<Card> cards) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction makes the batch all or nothing and avoids a commit per row.
		db.beginTransaction();
		try {
			for (Card card : cards) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_ID, card.getId());
				values.put(COLUMN_CATEGORY, card.getCategory());
				values.put(COLUMN_URL, card.getImageUrl());
				values.put(COLUMN_THUMB, card.getThumbnailUrl());
				// The card's own used count is written too, so a replaced row takes its count from
				// the card, not from the stored value.
				values.put(COLUMN_USED, card.getUsedCount());
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Without this, endTransaction rolls everything back, as it does when any insert
			// throws.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The highest (newest) or lowest (oldest) id of a category, or -1 when it has no rows.
	 */
	public long getEdgeId(int category, boolean newest) {
		Cursor cursor = null;
		try {
			// MAX or MIN over no rows still returns one row holding NULL, hence the isNull check;
			// the category is bound as an argument.
			cursor = getReadableDatabase().rawQuery("SELECT " + (newest ? "MAX" : "MIN") + "(" + COLUMN_ID
					+ ") FROM " + TABLE + " WHERE " + COLUMN_CATEGORY + "=?",
					new String[] { String.valueOf(category) });
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
			// Ids 5, 9 and 12 in category 1 give 12 for newest and 5 for oldest; an empty category
			// gives -1.
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void clear() {
		// Deletes all rows but keeps the table and its schema.
		getWritableDatabase().delete(TABLE, null, null);
	}
}
