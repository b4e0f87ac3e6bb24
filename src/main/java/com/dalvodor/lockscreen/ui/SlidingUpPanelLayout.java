/*
 * Lays out a content view and a sliding panel, and moves the panel with a ViewDragHelper for both
 * finger drags and expandPanel/collapsePanel animations. The panel's top is derived from
 * slideOffset, between the collapsed top (handle showing) and the expanded top (whole panel
 * showing). A drag updates slideOffset from the top, and onLayout places the panel from
 * slideOffset. When motion stops, the offset snaps to targetOffset and the listener gets
 * onPanelSlide, then onPanelExpanded or onPanelCollapsed.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Its first child is the main content, filling the layout. Its second child is the panel, which
 * sits at the bottom and slides up over the content. While collapsed only the panel's first child
 * (its handle) shows. The panel is dragged vertically or moved by expandPanel/collapsePanel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * STATE_DRAGGING covers both finger drags and animated settling.
     */
    private static final int STATE_COLLAPSED = 0;
    private static final int STATE_EXPANDED = 1;
    private static final int STATE_DRAGGING = 2;

    private ViewDragHelper dragHelper;
    private PanelSlideListener slideListener;

    private int slideState = STATE_COLLAPSED;
    /**
     * 0 when collapsed, 1 when expanded.
     */
    private float slideOffset = 0.0F;
    /**
     * Where the panel is moving to: 0 collapsed, 1 expanded.
     */
    private float targetOffset = 0.0F;

    private float downX;
    private float downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A sensitivity of 1.0 keeps ViewDragHelper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0F, new DragCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        slideListener = listener;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * The panel's first child is the handle; a panel with no children collapses to height 0, fully
     * below the bottom edge.
     */
    private int getCollapsedHeight(View panel) {
        if (panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0) {
            return ((ViewGroup) panel).getChildAt(0).getMeasuredHeight();
        }
        return 0;
    }

    private int getCollapsedTop(View panel) {
        return getMeasuredHeight() - getPaddingBottom() - getCollapsedHeight(panel);
    }

    private int getExpandedTop(View panel) {
        return getMeasuredHeight() - getPaddingBottom() - panel.getMeasuredHeight();
    }

    /**
     * With height 1000, no bottom padding, a 100 px handle and a 600 px panel, the collapsed top
     * is 900, the expanded top is 400 and the range is 500.
     */
    private int getSlideRange(View panel) {
        return getCollapsedTop(panel) - getExpandedTop(panel);
    }

    /**
     * Offset 0.5 in that case gives 900 - 250 = 650; the cast truncates toward zero.
     */
    private int computePanelTop(View panel, float offset) {
        return getCollapsedTop(panel) - (int) (offset * getSlideRange(panel));
    }

    public void expandPanel() {
        smoothSlideTo(1.0F);
    }

    public void collapsePanel() {
        // Already at rest when collapsed, so no animation runs and no callback is repeated.
        if (slideState == STATE_COLLAPSED && slideOffset == 0.0F) {
            return;
        }
        smoothSlideTo(0.0F);
    }

    private void smoothSlideTo(float offset) {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        targetOffset = offset;
        if (getHeight() == 0 || panel.getHeight() == 0) {
            // Not laid out yet: the panel takes its place on the next layout.
            slideOffset = offset;
            requestLayout();
            // Reports the new state at once, although the panel moves only on the next layout.
            settle(panel);
            return;
        }
        // smoothSlideViewTo returns false when the panel is already at the target; then nothing
        // animates and the state is reported directly.
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), computePanelTop(panel, offset))) {
            slideState = STATE_DRAGGING;
            startSettling();
        } else {
            settle(panel);
        }
    }

    /**
     * Called when the panel stops moving: reports collapsed or expanded.
     */
    private void settle(View panel) {
        // Offsets strictly between 0 and 1 report nothing and leave slideState as it was.
        if (slideOffset >= 1.0F) {
            slideState = STATE_EXPANDED;
            if (slideListener != null) {
                slideListener.onPanelExpanded(panel);
            }
        } else if (slideOffset <= 0.0F) {
            slideState = STATE_COLLAPSED;
            if (slideListener != null) {
                slideListener.onPanelCollapsed(panel);
            }
        }
    }

    private void onPanelMoved(View panel, int top) {
        int range = getSlideRange(panel);
        // The inverse of computePanelTop: top 650 in the case above gives (900 - 650) / 500 = 0.5.
        // A zero range, when the handle is as tall as the panel, gives 0.
        slideOffset = range > 0 ? (float) (getCollapsedTop(panel) - top) / range : 0.0F;
        if (slideListener != null) {
            slideListener.onPanelSlide(panel, slideOffset);
        }
    }

    /**
     * Moves the panel one animation frame further until it has settled.
     */
    private Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            // continueSettling returns true while the panel is still moving; each frame reposts
            // itself, and onViewDragStateChanged handles the end.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    private void startSettling() {
        // Removing any pending run first keeps only one chain of frames going.
        removeCallbacks(settleRunnable);
        ViewCompat.postOnAnimation(this, settleRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size of the incoming specs whatever their mode, so the parent is expected
        // to give definite bounds.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int heightSpec;
            // Only the panel, or a later child, may wrap its content, capped at the inner height;
            // a content child with WRAP_CONTENT, like MATCH_PARENT, gets exactly the full inner
            // height.
            if (lp.height == LayoutParams.WRAP_CONTENT && i > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
            } else if (lp.height >= 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            }
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the panel is offset; the content and any further children sit at the top
            // padding.
            int top = i == 1 ? computePanelTop(child, slideOffset) : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Ending the gesture resets the helper so the next gesture starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        // The down point is kept so each move can compare its total horizontal and vertical travel
        // from it.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            // A sideways move belongs to the children (sliders, scrolling lines, pager).
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        // Returning false for a down outside the panel means this layout gets no more events from
        // that gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (panel == null || !dragHelper.isViewUnder(panel, (int) ev.getX(), (int) ev.getY()))) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the visible panel can be dragged; the content child is never captured.
            return child == getPanel() && child.getVisibility() == VISIBLE;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getSlideRange(child);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top within [expanded top, collapsed top], e.g. [400, 900] in the case
            // above.
            return Math.min(Math.max(top, getExpandedTop(child)), getCollapsedTop(child));
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            slideState = STATE_DRAGGING;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelMoved(changedView, top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Screen y grows downward, so a negative velocity is an upward fling. A fling decides
            // by its direction alone; with no velocity the nearer end wins, so offset 0.6 expands
            // and 0.5 collapses.
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset > 0.5F);
            targetOffset = expand ? 1.0F : 0.0F;
            int target = expand ? getExpandedTop(releasedChild) : getCollapsedTop(releasedChild);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            startSettling();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View panel = getPanel();
            if (state == ViewDragHelper.STATE_IDLE && panel != null) {
                // The panel may have changed its height while moving: it ends at its target.
                slideOffset = targetOffset;
                // The relayout places the panel at the snapped offset; the listener then gets a
                // final onPanelSlide before the expanded or collapsed callback.
                requestLayout();
                if (slideListener != null) {
                    slideListener.onPanelSlide(panel, slideOffset);
                }
                settle(panel);
            }
        }
    }
}
