package com.baidu.location;

/**
 * Stand-in for the location service's listener (not rebuilt here): receives each location found.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
