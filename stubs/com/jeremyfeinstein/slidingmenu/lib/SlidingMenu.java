// Stand-in for the SlidingMenu library (not served by any registry): the activity's content
// slides right to uncover a menu behind it. A horizontal drag moves it, a release settles it open
// or closed, and a tap on the content's visible edge closes an open menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** The menu lies to the left of the content. */
	public static final int LEFT = 0;
	/** The content can be dragged from anywhere on it. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity wraps the activity's content view. */
	public static final int SLIDING_CONTENT = 1;

	private static final int SETTLE_DURATION = 250;

	public interface OnClosedListener {
		void onClosed();
	}

	private FrameLayout behind;
	private FrameLayout above;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private boolean open;
	private OnClosedListener closedListener;
	private ValueAnimator animator;
	private int touchSlop;
	private float downX, downY, startOffset;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		behind = new FrameLayout(activity);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(activity);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The mode is ignored and the menu always lies to the left, while the library can also place
	 * it on the right or on both sides.
	 */
	public void setMode(int mode) {
	}

	/**
	 * This is ignored too, so the content can always be dragged from anywhere, as with the
	 * library's TOUCHMODE_FULLSCREEN, whatever mode is given.
	 */
	public void setTouchModeAbove(int mode) {
	}

	/** How much of the content stays in sight while the menu is open. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
		behind.requestLayout();
	}

	/** Moves the activity's content view into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so only the content view is ever wrapped; the library's other
		// style, SLIDING_WINDOW, slides the whole window, title bar included.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/** Shows the menu, sliding the content aside when animate is set. */
	public void showMenu(boolean animate) {
		open = true;
		behind.setVisibility(View.VISIBLE);
		if (getWidth() == 0) {
			// Not laid out yet: onLayout places the content.
			return;
		}
		settle(true, animate);
	}

	private int openOffset() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private float offset() {
		return above.getTranslationX();
	}

	private void setOffset(float offset) {
		above.setTranslationX(Math.max(0, Math.min(openOffset(), offset)));
		behind.setVisibility(above.getTranslationX() > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (animator == null && !dragging) {
			setOffset(open ? openOffset() : 0);
		}
	}

	private void settle(final boolean toOpen, boolean animate) {
		if (animator != null) {
			animator.cancel();
		}
		open = toOpen;
		final float target = toOpen ? openOffset() : 0;
		if (!animate) {
			setOffset(target);
			if (!toOpen && closedListener != null) {
				closedListener.onClosed();
			}
			return;
		}
		animator = ValueAnimator.ofFloat(offset(), target);
		animator.setDuration(SETTLE_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
				if (!cancelled) {
					setOffset(target);
					if (!toOpen && closedListener != null) {
						closedListener.onClosed();
					}
				}
			}
		});
		animator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!slidingEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				startOffset = offset();
				dragging = false;
				// While open, a touch on the content belongs to the menu, not the content.
				return open && event.getX() >= offset();
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					// Closed, only a drag right opens; open, only a drag left closes.
					if ((!open && dx > 0) || (open && dx < 0)) {
						dragging = true;
						downX = event.getX();
						startOffset = offset();
						return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!slidingEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
					dragging = true;
					downX = event.getX();
					startOffset = offset();
				}
				if (dragging) {
					if (animator != null) {
						animator.cancel();
					}
					setOffset(startOffset + event.getX() - downX);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					settle(offset() > openOffset() / 2f, true);
				} else if (open) {
					// A tap on the content closes the menu.
					settle(false, true);
				}
				return true;
			default:
				return true;
		}
	}
}
