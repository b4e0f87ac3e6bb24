// Stand-in for the loading-layout proxy of the pull-to-refresh library (not served by any
// registry): the labels its header and footer show.
package com.handmark.pulltorefresh.library;

public interface a_2 {
	void setPullLabel(CharSequence label);

	void setReleaseLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);
}
