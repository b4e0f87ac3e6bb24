// Stand-in for the loading-layout proxy of the pull-to-refresh library (see
// PullToRefreshBase): the labels its header and footer show.
package com.handmark.pulltorefresh.library;

/**
 * The library's interface also declares setLastUpdatedLabel, setLoadingDrawable and
 * setTextTypeface, which this stub lacks.
 */
public interface ILoadingLayout {
	void setPullLabel(CharSequence label);

	void setReleaseLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);
}
