/*
 * Lets Universal Image Loader display images into a WallpaperView's inner image view.
 */
package com.dalvodor.wallpaper.ui;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class WallpaperImageAware extends ImageViewAware {
	
	public WallpaperImageAware(WallpaperView wallpaperView) {
		super(wallpaperView.getImageView());
	}
}
