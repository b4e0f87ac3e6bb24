/*
 * On each draw it renders the target view into a bitmap shrunk by DOWNSAMPLE and blurs it with
 * PASSES rounds of a separable box blur. Each round does a row pass into buffer, then a column
 * pass back into pixels. The result is drawn scaled back up through a gray multiply filter at the
 * target's offset. The bitmap, its canvas and both pixel arrays are reused until the target's
 * scaled size changes. Changes in the target show only when this view is redrawn.
 */
package com.dalvodor.third.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

/**
 * Draws a blurred, darkened copy of another view lying under it at the same place (the lock
 * screen's wallpaper). The copy is drawn at 1/8 size, box-blurred and scaled back up.
 */
public class BlurredBackgroundView extends View {
	private static final int DOWNSAMPLE = 8;
	private static final int RADIUS = 3;
	/**
	 * Two passes of a 7-pixel box (radius 3) make a triangular kernel 13 pixels wide in the small
	 * bitmap, about 104 pixels at full size.
	 */
	private static final int PASSES = 2;

	private View blurredView;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private int[] pixels;
	private int[] buffer;
	/**
	 * Filtering smooths the upscale. The gray MULTIPLY filter set in the constructor scales every
	 * color channel to about 53%, darkening the blur.
	 */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BlurredBackgroundView(Context context) {
		super(context);
		paint.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
	}

	public void setBlurredView(View blurredView) {
		this.blurredView = blurredView;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (blurredView == null)
			return;
		int width = blurredView.getWidth();
		int height = blurredView.getHeight();
		if (width == 0 || height == 0)
			return;
		// Integer division with a floor of 1; a 1080x1920 target gives a 135x240 bitmap.
		int scaledWidth = Math.max(1, width / DOWNSAMPLE);
		int scaledHeight = Math.max(1, height / DOWNSAMPLE);
		// An OutOfMemoryError while allocating or drawing skips the blur for this frame only.
		try {
			// Reallocates only when the scaled size changes, so steady frames allocate nothing.
			if (bitmap == null || bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
				bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
				pixels = new int[scaledWidth * scaledHeight];
				buffer = new int[scaledWidth * scaledHeight];
			}
			// Opaque black each frame keeps the last frame and any transparent parts of the target
			// from showing through.
			bitmap.eraseColor(Color.BLACK);
			bitmapCanvas.save();
			// Uses the exact ratio rather than 1/DOWNSAMPLE, so a 1085-wide target (135 wide when
			// scaled, ratio about 0.1244) still fills the bitmap exactly.
			bitmapCanvas.scale(scaledWidth / (float) width, scaledHeight / (float) height);
			blurredView.draw(bitmapCanvas);
			bitmapCanvas.restore();

			bitmap.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
			// Each round goes pixels to buffer by rows, then buffer to pixels by columns, so the
			// finished image always ends up in pixels.
			for (int i = 0; i < PASSES; i++) {
				boxBlur(pixels, buffer, scaledWidth, scaledHeight, RADIUS, true);
				boxBlur(buffer, pixels, scaledWidth, scaledHeight, RADIUS, false);
			}
			bitmap.setPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);

			canvas.save();
			// getLeft and getTop are relative to each view's parent, so this offset lines the two
			// views up when both share one parent.
			canvas.translate(blurredView.getLeft() - getLeft(), blurredView.getTop() - getTop());
			// The exact inverse of the shrink ratio, so the blurred bitmap covers the target's
			// full width and height.
			canvas.scale(width / (float) scaledWidth, height / (float) scaledHeight);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.restore();
		} catch (OutOfMemoryError e) {
		}
	}

	/** One box-blur pass along rows (horizontal) or columns, from src into dst. */
	private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
		// A line is a row of length width or a column of length height; index maps (line,
		// position) into the row-major array.
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		for (int line = 0; line < lines; line++) {
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the sums with the window centred on position 0, with edges clamped; for radius
			// 3 the first pixel is counted four times.
			for (int i = -radius; i <= radius; i++) {
				int p = src[index(line, clamp(i, length), width, horizontal)];
				// The unsigned shift keeps alpha in 0 to 255; the other channels are masked after
				// shifting.
				a += p >>> 24;
				r += (p >> 16) & 0xFF;
				g += (p >> 8) & 0xFF;
				b += p & 0xFF;
			}
			int size = radius * 2 + 1;
			for (int i = 0; i < length; i++) {
				// Integer division truncates, so an average of 7 values summing to 20 gives 2.
				dst[index(line, i, width, horizontal)] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
				// Slides the window one step: the pixel leaving on the left is subtracted and the
				// one entering on the right added, both clamped, so each pixel costs the same
				// whatever the radius.
				int out = src[index(line, clamp(i - radius, length), width, horizontal)];
				int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
				g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
				b += (in & 0xFF) - (out & 0xFF);
			}
		}
	}

	private static int clamp(int i, int length) {
		// Repeats the edge pixel for positions outside the line.
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	private static int index(int line, int i, int width, boolean horizontal) {
		return horizontal ? line * width + i : i * width + line;
	}
}
