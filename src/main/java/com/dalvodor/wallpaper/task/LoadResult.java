package com.dalvodor.wallpaper.task;

/** How a PageLoadTask ended. */
public enum LoadResult {
	/** The page had entries, now stored in WallpaperDatabase. */
	SUCCESS,
	/** The server had no more entries. */
	EMPTY,
	/** The server could not be reached or its answer not read. */
	FAILED
}
