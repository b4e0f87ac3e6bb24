/*
 * Holds one wallpaper's stored fields (id, category, image and thumbnail URLs, use count) plus
 * display state: the URL currently shown and, for local images, decode options. The setters for
 * used count and display options are package-private, so only classes in this package, such as
 * WallpaperGroup and CacheManager, change them. displayedUrl can be set from anywhere.
 */
package com.dalvodor.wallpaper.data;

import android.graphics.BitmapFactory;

import com.dalvodor.launcher.R;

/**
 * One wallpaper of the store: an online entry of the content server (category 1), or a local
 * image of the phone or the built-in wallpaper (category 2).
 */
public class Card {
	private long id;
	private int category;
	private String imageUrl;
	private String thumbnailUrl;
	private int usedCount;
	/** The URL last given to the image view, the thumbnail's or the full image's. */
	private String displayedUrl;
	/** Decoding options of a local image, from BitmapUtils.createDecodeOptions. */
	private BitmapFactory.Options displayExtra;
	/**
	 * Each card owns one CardInfo; CacheManager fills in its index when adding the card.
	 */
	private CardInfo cardInfo = new CardInfo();

	public Card(long id, int category, String imageUrl, String thumbnailUrl, int usedCount) {
		this.id = id;
		this.category = category;
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.usedCount = usedCount;
	}

	public long getId() {
		return id;
	}

	public int getCategory() {
		return category;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getUsedCount() {
		return usedCount;
	}

	/**
	 * Package-private; WallpaperGroup.markUsed increments it through here.
	 */
	void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public String getDisplayedUrl() {
		return displayedUrl;
	}

	public void setDisplayedUrl(String displayedUrl) {
		this.displayedUrl = displayedUrl;
	}

	/**
	 * Null for cards read from the database; loadLocal sets it on every local card, the built-in
	 * one included.
	 */
	public BitmapFactory.Options getDisplayExtra() {
		return displayExtra;
	}

	void setDisplayExtra(BitmapFactory.Options displayExtra) {
		this.displayExtra = displayExtra;
	}

	/** Shown while the image loads. */
	public int getPlaceholderRes() {
		// The same stub drawable for every card, whatever its category.
		return R.drawable.ic_stub;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	/** Where the card sits: its index in its CacheManager. */
	public static class CardInfo {
		public int index;
	}
}
