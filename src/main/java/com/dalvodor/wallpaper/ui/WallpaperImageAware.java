package com.dalvodor.wallpaper.ui;

public class WallpaperImageAware extends com.c.a.b.e.b {
	
	/**
	 * Uses the inner ImageView, so the WallpaperView must have finished inflating first.
	 */
	public WallpaperImageAware(WallpaperView wallpaperView) {
		super(wallpaperView.getImageView());
	}
}
