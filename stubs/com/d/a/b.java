package com.d.a;

import android.content.Context;

/**
 * Stand-in for an analytics service (not rebuilt here): page pause and page resume reports.
 * A plain no-op.
 */
public class b {

	/** A page paused. */
	public static void a(Context context) {
	}

	/** A page resumed. */
	public static void b(Context context) {
	}
}
