// Stand-in for the base view of the pull-to-refresh library (its one served version, 2.1.1, does
// not tell the refresh listener of a refresh started by setRefreshing, which the wallpaper store's
// first load needs; the names are that version's): a vertical layout of a header, the
// refreshable view and a footer. Pulling down at the top of the view (or up at its end, in mode
// BOTH) opens the header (or footer); released far enough it refreshes, telling the refresh
// listener, until onRefreshComplete() is called.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which ends of the view can be pulled. */
	public enum Mode {
		/**
		 * The library's Mode also has DISABLED and MANUAL_REFRESH_ONLY; this stub has neither.
		 */
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	/** The pull states told to the pull event listener. */
	public enum State {
		/**
		 * Only three states exist here, while the library also has RELEASE_TO_REFRESH,
		 * MANUAL_REFRESHING and OVERSCROLLING. A pull event listener here is never told when a
		 * pull passes the release point, and it sees plain REFRESHING after setRefreshing.
		 */
		RESET, PULL_TO_REFRESH, REFRESHING
	}

	/** Told of each change of the pull state. */
	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode mode);
	}

	/** Told when a pull from the start or from the end is released to refresh. */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;

	private T refreshableView;
	private LoadingView header;
	private LoadingView footer;
	private Mode mode = Mode.PULL_FROM_START;
	private State state = State.RESET;
	/** The end being pulled or refreshed: PULL_FROM_START or PULL_FROM_END. */
	private Mode currentMode = Mode.PULL_FROM_START;
	private OnPullEventListener<T> pullEventListener;
	private OnRefreshListener2<T> refreshListener;
	private int touchSlop;
	private int refreshHeight;
	private float downX, downY;
	private boolean pulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshHeight = (int) (64 * getResources().getDisplayMetrics().density);
		header = new LoadingView(context);
		footer = new LoadingView(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very start, so a pull down may begin. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the refreshable view shows its very end, so a pull up may begin. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence label) {
				header.pullLabel = label;
				footer.pullLabel = label;
				header.update();
				footer.update();
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				header.releaseLabel = label;
				footer.releaseLabel = label;
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				header.refreshingLabel = label;
				footer.refreshingLabel = label;
				header.update();
				footer.update();
			}
		};
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		this.pullEventListener = listener;
	}

	/**
	 * Only OnRefreshListener2 is taken here; the library also has an overload for the
	 * single-method OnRefreshListener.
	 */
	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.refreshListener = listener;
	}

	/** Refresh complete: closes the open header or footer. */
	public final void onRefreshComplete() {
		if (state == State.REFRESHING) {
			// The header or footer closes at once here, whereas the library scrolls it shut
			// smoothly.
			setState(State.RESET);
		}
	}

	/** Shows the header refreshing and tells the refresh listener, as a pull down would. */
	public final void setRefreshing(boolean doScroll) {
		// doScroll is ignored, and the header always opens to full height at once; in the library,
		// doScroll set to true scrolls it into view smoothly.
		if (state != State.REFRESHING) {
			currentMode = Mode.PULL_FROM_START;
			setState(State.REFRESHING);
		}
	}

	private void setState(State newState) {
		state = newState;
		LoadingView view = currentMode == Mode.PULL_FROM_END ? footer : header;
		switch (newState) {
			case RESET:
				header.setOpen(0, false);
				footer.setOpen(0, false);
				break;
			case PULL_TO_REFRESH:
				view.setOpen(0, false);
				break;
			case REFRESHING:
				view.setOpen(refreshHeight, true);
				break;
		}
		if (pullEventListener != null) {
			pullEventListener.onPullEvent(this, newState, currentMode);
		}
		if (newState == State.REFRESHING && refreshListener != null) {
			if (currentMode == Mode.PULL_FROM_END) {
				refreshListener.onPullUpToRefresh(this);
			} else {
				refreshListener.onPullDownToRefresh(this);
			}
		}
	}

	private boolean canPullStart() {
		return mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
	}

	private boolean canPullEnd() {
		return mode == Mode.PULL_FROM_END || mode == Mode.BOTH;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (state == State.REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - downY;
				float dx = event.getX() - downX;
				if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					if (dy > 0 && canPullStart() && isReadyForPullStart()) {
						startPull(Mode.PULL_FROM_START, event.getY());
					} else if (dy < 0 && canPullEnd() && isReadyForPullEnd()) {
						startPull(Mode.PULL_FROM_END, event.getY());
					}
				}
				break;
			default:
				break;
		}
		return pulling;
	}

	private void startPull(Mode end, float y) {
		pulling = true;
		currentMode = end;
		downY = y;
		setState(State.PULL_TO_REFRESH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			// Reached when no child took the touch, e.g. over the empty space of a short list.
			boolean started = onInterceptTouchEvent(event);
			return started || event.getActionMasked() == MotionEvent.ACTION_DOWN;
		}
		LoadingView view = currentMode == Mode.PULL_FROM_END ? footer : header;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				float distance = (event.getY() - downY) / FRICTION;
				if (currentMode == Mode.PULL_FROM_END) {
					distance = -distance;
				}
				int height = Math.max(0, (int) distance);
				view.setOpen(height, false);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				if (view.height >= refreshHeight) {
					setState(State.REFRESHING);
				} else {
					setState(State.RESET);
				}
				return true;
			default:
				return true;
		}
	}

	/** The label and spinner shown in the opened header or footer. */
	private class LoadingView extends LinearLayout {
		CharSequence pullLabel = "";
		CharSequence releaseLabel = "";
		CharSequence refreshingLabel = "";
		int height;
		boolean refreshing;
		private TextView label;
		private ProgressBar progress;

		LoadingView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			addView(progress);
			label = new TextView(context);
			label.setTextColor(Color.WHITE);
			label.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
			addView(label);
			update();
		}

		void setOpen(int height, boolean refreshing) {
			this.height = height;
			this.refreshing = refreshing;
			getLayoutParams().height = height;
			requestLayout();
			update();
		}

		void update() {
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			if (refreshing) {
				label.setText(refreshingLabel);
			} else if (height >= refreshHeight) {
				label.setText(releaseLabel);
			} else {
				label.setText(pullLabel);
			}
		}
	}
}
