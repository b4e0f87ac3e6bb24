/*
 * Animates a bitmap moving and resizing from one rectangle to another. startTransition stores the
 * bitmap and starting rectangle, then drives currentRect through an ObjectAnimator, with
 * RectProperty reading and writing the rectangle and RectEvaluator interpolating it. Each write
 * invalidates the old and new areas, and onDraw paints a centered crop of the bitmap that matches
 * the current rectangle's aspect ratio. When the animation ends, the registered TransitionListener
 * is told.
 */
package com.dalvodor.wallpaper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.util.Property;

public class TransitionImage extends View {
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	private Rect currentRect = new Rect();
	private Rect srcRect = new Rect();
	private TransitionListener listener;
	
	public TransitionImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TransitionImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TransitionImage(Context context) {
		super(context);
	}
	
	public Animator startTransition(Bitmap bitmap, Rect fromRect, Rect toRect, long duration) {
		this.bitmap = bitmap;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		// Must come before the animator is created: with only an end value given, the animator
		// reads its start value through RectProperty.get when it starts, which copies this
		// rectangle.
		currentRect.set(fromRect);
		ObjectAnimator animator = ObjectAnimator.ofObject(this, new RectProperty(),
									new RectEvaluator(), toRect).setDuration(duration);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addListener(animatorListener);
		animator.start();
		return animator;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap != null) {
			int left, top, width, height;
			left = top = 0;
			width = currentRect.width();
			height = currentRect.height();
			// Compares aspect ratios by cross-multiplying, so bitmaps wider than the target are
			// trimmed at the sides and others at top and bottom. For a 400x200 bitmap into a
			// 100x100 rect, 40000 > 20000 and left = (400 - 200*100/100) * 0.5 = 100, giving
			// source (100, 0, 300, 200).
			if(bitmapWidth * height > bitmapHeight * width) {
				left = (int)((bitmapWidth - bitmapHeight * width / height) * 0.5);
			} else {
				top = (int)((bitmapHeight - bitmapWidth * height / width) * 0.5);
			}
			srcRect.set(left, top, bitmapWidth - left, bitmapHeight - top);
			canvas.drawBitmap(bitmap, srcRect, currentRect, null);			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setTransitionListener(TransitionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only the end callback is forwarded to the TransitionListener.
	 */
	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if(listener != null) {
				listener.onTransitionEnd(TransitionImage.this);
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	
	public static interface TransitionListener {
		public void onTransitionEnd(TransitionImage view);
	}
	
	static class RectEvaluator implements TypeEvaluator<Rect> {
		@Override
		public Rect evaluate(float fraction, Rect startValue,
				Rect endValue) {
			float dl = endValue.left - startValue.left;
			float dt = endValue.top - startValue.top;
			float dr = endValue.right - startValue.right;
			float db = endValue.bottom - startValue.bottom;
			// Interpolates each edge linearly and rounds by adding 0.5 before truncating, e.g.
			// left 0 to 10 at fraction 0.25 gives 3; a new Rect is returned each frame.
			return new Rect((int)(startValue.left + fraction * dl + 0.5f),
							(int)(startValue.top + fraction * dt + 0.5f),
							(int)(startValue.right + fraction * dr + 0.5f),
							(int)(startValue.bottom + fraction * db + 0.5f));
		}		
	}
	
	static class RectProperty extends Property<TransitionImage, Rect>{
		
		public RectProperty() {
			super(Rect.class, "currentRect");
		}
		
		@Override
		public void set(TransitionImage view, Rect rect) {
			// Invalidate the region covered before the update, then move to the new one and
			// invalidate that too.
			view.invalidate(view.currentRect);
			// Copying keeps the view's own Rect instance, of which the getter returns a copy.
			view.currentRect.set(rect);
			view.invalidate(view.currentRect);
		}
		
		@Override
		public Rect get(TransitionImage view) {
			// Returns a copy so the start value the animator holds is not changed by set, which
			// mutates currentRect in place.
			return new Rect(view.currentRect);
		}		
	};
}
