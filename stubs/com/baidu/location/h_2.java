package com.baidu.location;

/**
 * Stand-in for the location service's client options (not rebuilt here): the locating mode,
 * the coordinate type, the scan span in milliseconds (below 1000 locates once), whether the
 * address (city) is wanted and whether GPS may be used.
 */
public class h_2 {

	public enum a {
		Battery_Saving
	}

	a mode = a.Battery_Saving;
	String coorType;
	int scanSpan;
	boolean needAddress;
	boolean openGps;

	/** Locating mode. */
	public void a(a mode) {
		this.mode = mode;
	}

	/** Coordinate type, kept as given. */
	public void a(String coorType) {
		this.coorType = coorType;
	}

	/** Scan span in milliseconds; below 1000 the client locates once. */
	public void a(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Whether the address (and so the city) is wanted. */
	public void a(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** Whether GPS may be used besides the network provider. */
	public void b(boolean openGps) {
		this.openGps = openGps;
	}
}
