package com.baidu.location;

/**
 * Stand-in for the location service's listener (not rebuilt here): receives each location found.
 */
public interface c_2 {
	void a(b_2 location);
}
