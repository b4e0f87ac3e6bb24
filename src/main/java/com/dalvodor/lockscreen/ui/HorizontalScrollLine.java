package com.dalvodor.lockscreen.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dalvodor.wallpaper.util.WallpaperHelper;

/**
 * Scrolls a row of equal-width items, five per screen width, and snaps to item or five-item page
 * boundaries. layoutChildren gives each child of the single content group the width pageWidth.
 * Lifting the finger queues a snap to the nearest item, while a fast fling cancels that snap and
 * jumps a whole page forward or back. At either scroll edge, drags shift the content by
 * translation, and the lift animates it back while drag tracking pauses.
 */
public class HorizontalScrollLine extends HorizontalScrollView {
    protected ViewGroup content;
    protected Context context;
    /**
     * Screen width divided by 5, e.g. 216 px on a 1080 px screen; 0 turns off snapping and child
     * sizing.
     */
    protected int pageWidth;
    private boolean animationIdle = true;
    private float lastTouchX;
    private Handler snapHandler = new Handler() {
        public void handleMessage(Message msg) {
            if ((msg.what != 200) || (HorizontalScrollLine.this.pageWidth == 0))
                return;
            // Rounds scrollX to the nearest multiple of pageWidth. With 216, scrollX 300 gives
            // (300+108)/216 = 1, so 216, and scrollX 330 gives 2, so 432.
            int newScrollX = (HorizontalScrollLine.this.getScrollX() + HorizontalScrollLine.this.pageWidth / 2) / HorizontalScrollLine.this.pageWidth * HorizontalScrollLine.this.pageWidth;
            int newScrollY = HorizontalScrollLine.this.getScrollY();
            HorizontalScrollLine.this.smoothScrollTo(newScrollX, newScrollY);
        }
    };

    public HorizontalScrollLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.pageWidth = (WallpaperHelper.getScreenWidth(this.context) / 5);
    }

    /**
     * Moves to the start of the next five-item page, capped at the last full page. With pageWidth
     * 216 and 12 children, scrollX 0 goes to 1080; scrollX 1080 would go to 2160 but is capped at
     * 12*216 − 1080 = 1512.
     */
    private void scrollToNextPage(boolean smooth) {
        if (this.content == null)
            return;
        int scrollX = this.getScrollX();
        int pageIndex = (scrollX /(pageWidth * 5));
        int nextPageIndex = (pageIndex + 1) * 5;
        int newpageWidth = this.pageWidth * nextPageIndex;
        int contentWidth = this.content.getChildCount() * this.pageWidth;
        contentWidth -= this.pageWidth * 5;
        int scrollTo = newpageWidth <= contentWidth ? newpageWidth : contentWidth;

        if (smooth)
            smoothScrollTo(scrollTo, getScrollY());
        else
            scrollTo(scrollTo, getScrollY());
    }

    /**
     * Animates the content's translationX back to 0 over 300 ms; animationIdle is false while it
     * runs, so onTouchEvent skips drag tracking. Below Honeycomb nothing happens.
     */
    private void resetTranslation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.content, "translationX", 0.0F);
            animator.setDuration(300L);
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    HorizontalScrollLine.this.animationIdle = true;
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                    HorizontalScrollLine.this.animationIdle = false;
                }
            });
            animator.start();
        }
    }

    private void scrollToPreviousPage(boolean smooth) {
        if (this.content == null)
            return;
        int scrollX = this.getScrollX();
        // Integer division floors to the current five-item page: with pageWidth 216, scrollX 1300
        // gives 1300/1080*5 = 5 items, so the target is 1080.
        int pageIndex = scrollX / (this.pageWidth * 5) * 5;
        int scrollTo = pageIndex * pageWidth;

        if (scrollTo < 0) {
            scrollTo = 0;
        }
        if (smooth)
            smoothScrollTo(scrollTo, getScrollY());
        else
            scrollTo(scrollTo, getScrollY());
    }

    /**
     * contentX is the largest scroll offset, so this is true at either end of the row.
     */
    private boolean isAtEdge() {
        int contentX = this.content.getMeasuredWidth() - getWidth();
        int scrollX = getScrollX();
        return (scrollX == 0) || (scrollX == contentX);
    }

    /**
     * The page math relies on equal widths, so that content width equals child count times
     * pageWidth. Each child must already have layout params.
     */
    public void layoutChildren() {
        this.content = ((ViewGroup) getChildAt(0));
        if ((this.content == null) || (this.pageWidth == 0)) {
            return;
        }
        int childCount = this.content.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childView = this.content.getChildAt(index);
            ViewGroup.LayoutParams params = childView.getLayoutParams();
            params.width = this.pageWidth;
            childView.setLayoutParams(params);
        }
        requestLayout();
    }

    public void fling(int velocity) {
        // Beyond 260 in either direction, the snap queued on finger lift is removed so it can't
        // override the page scroll; slower flings keep the normal behaviour.
        if (velocity > 260) {
            this.snapHandler.removeMessages(200);
            scrollToNextPage(true);
        } else if (velocity < -260) {
            this.snapHandler.removeMessages(200);
            scrollToPreviousPage(true);
        } else {
            super.fling(velocity);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        layoutChildren();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drag tracking is skipped while the spring-back animation runs.
                if (this.animationIdle) {
                    this.lastTouchX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.animationIdle) {
                    this.lastTouchX = 0.0F;
                    resetTranslation();
                }
                if (this.pageWidth != 0) {
                    this.snapHandler.removeMessages(200);
                    // The snap is queued rather than run inline, so it lands after
                    // super.onTouchEvent below; if that call starts a fast fling, fling removes
                    // the message first.
                    this.snapHandler.sendEmptyMessage(200);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.animationIdle) {
                    // A lastTouchX of 0 means no previous point, so the first move gives a delta
                    // of 0. For example, 200 then 180 gives deltaX 20, and at an edge the
                    // translation drops by 10; integer halving means a 1 px delta moves nothing.
                    float lastX = this.lastTouchX == 0.0F ? ev.getX() : this.lastTouchX;
                    float currentX = ev.getX();
                    int deltaX = (int) (lastX - currentX);
                    this.lastTouchX = currentX;
                    // 滚动到边缘时以一半的位移拖动内容
                    if ((isAtEdge()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                        this.content.setTranslationX(this.content.getTranslationX() - deltaX / 2);
                    }
                }
            // ACTION_MOVE falls through to here, and this case only breaks.
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
