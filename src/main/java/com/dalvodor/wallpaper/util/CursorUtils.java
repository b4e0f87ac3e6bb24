/*
 * Null-tolerant closing of cursors and streams, used in finally blocks so that closing a resource
 * never throws there.
 */
package com.dalvodor.wallpaper.util;

import android.database.Cursor;

import java.io.Closeable;

public class CursorUtils {

	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/** Closes a stream or other resource, ignoring a null one and any error on closing. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}
}
