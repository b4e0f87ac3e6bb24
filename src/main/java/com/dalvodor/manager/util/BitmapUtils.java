/*
 * Checks whether an image file suits a screen-sized picture and builds decode options for it.
 * createDecodeOptions reads the EXIF rotation and the pixel bounds through readImageSize, rejects
 * files by size and orientation, then picks a power-of-two sample size with calculateSampleSize.
 * The bounds-only options object is static and shared by every readImageSize call.
 */
package com.dalvodor.manager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.dalvodor.wallpaper.util.WallpaperHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * ImageSize has no equals override, so comparisons with this constant are by identity; that
	 * works because readImageSize returns this same instance on failure.
	 */
	public static final ImageSize EMPTY_SIZE = new ImageSize(0, 0);
	public static final BitmapFactory.Options boundsOptions;
	public static final BitmapFactory.Options decodeOptions;
	
	static {
		boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		decodeOptions = new BitmapFactory.Options();
	}
	
	/**
	 * A zero limit falls back to the screen size; the sample size doubles until both halved
	 * dimensions fit. Example: a 4000×3000 image against 1080×1920 tries 1 and 2, then stops at 4
	 * (1000×750); the result is never below 1.
	 */
	public static int calculateSampleSize(Context context, InputStream in, int maxWidth, int maxHeight) {
		if (maxWidth == 0 || maxHeight == 0) {
			Point size = WallpaperHelper.getScreenSize(context);
			maxWidth = size.x;
			maxHeight = size.y;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads the stream for bounds only; the stream is consumed and cannot be reused for a full
		// decode.
		BitmapFactory.decodeStream(in, null, options);
		int sampleSize = 1;
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
	
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null for a missing or unreadable file, a non-dcim image smaller than two thirds of
	 * the screen in either dimension, or the wrong orientation. Example: a 1080×1920 screen needs
	 * at least 720×1280.
	 */
	public static BitmapFactory.Options createDecodeOptions(Context context, String filePath) {
		Point point = WallpaperHelper.getScreenSize(context);
		int screenWidth = point.x;
		int screenHeight = point.y;
		
		File file = new File(filePath);
		if (file == null || !file.exists()) {
			return null;
		} else {
			int rotationValue = 0;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				if (exif != null) {
					// Mirrored and undefined orientations leave the rotation at 0.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						rotationValue  = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotationValue  = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotationValue  = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotationValue  = 270;
						break;
					}
				}
			} catch (Exception e) {
			}
			
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				ImageSize imageSize = BitmapUtils.readImageSize(filePath);
				if (imageSize.equals(EMPTY_SIZE)) {
					return null;
				}
				int imageWidth = imageSize.getWidth();
				int imageHeight = imageSize.getHeight();
				
				// contains is case-sensitive, so only a lowercase "dcim" in the path skips the
				// size check.
				if (!filePath.trim().contains("dcim")) {
					if (imageWidth < screenWidth * 2 / 3 || imageHeight < screenHeight * 2 / 3) {
						return null;
					}
				}
				// At 0 or 180 degrees an image wider than tall is rejected; at 90 or 270 the
				// stored image must not be taller than wide, so it is portrait once rotated.
				// Square images pass both.
				if (rotationValue == 0 || rotationValue == 180) {
					if (imageWidth > imageHeight) {
						return null;
					}
				} else if (rotationValue == 90 || rotationValue == 270) {
					if (imageWidth < imageHeight) {
						return null;
					}
				}

				int sampleSize = BitmapUtils.calculateSampleSize(context, in,
						screenWidth, screenHeight);
				if (sampleSize == 0) {
					return null;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				// RGB_565 stores two bytes per pixel instead of four.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				return options;
			} catch (Exception e) {
				return null;
			} finally {
				closeQuietly(in);
			}
		}
	}
	
	/**
	 * Copies width and height out of the shared boundsOptions right after decoding.
	 */
	public static ImageSize readImageSize(String filePath) {
		InputStream in = null;
		File file = new File(filePath);
		if (file != null && file.exists()) {
			try {
				in = new FileInputStream(file);
				BitmapFactory.decodeStream(in, null, boundsOptions);
				return new ImageSize(boundsOptions.outWidth, boundsOptions.outHeight);
			} catch (Exception e) {
			} finally {
				closeQuietly(in);
			}
		}
		return EMPTY_SIZE;
	}
	
	/**
	 * "/sdcard/DCIM/Camera/a.jpg" gives "Camera"; a path without a slash throws inside and gives
	 * "", and "/a.jpg" also gives "".
	 */
	public static String getParentFolderName(String path) {
		if (!TextUtils.isEmpty(path)) {
			try {
				String folderPath = path.substring(0, path.lastIndexOf("/"));
				String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
				return folderName;
			} catch (Exception e) {
			}
		}
		return "";
	}
	/**
	 * Desc:图片信息Model类，用来保存图片的宽和高
	 */
	static class ImageSize {
		private int width;
		private int height;
		
		ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
	}
}
