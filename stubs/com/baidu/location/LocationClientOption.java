package com.baidu.location;

/**
 * Stand-in for the location service's client options (not rebuilt here): the locating mode,
 * the coordinate type, the scan span in milliseconds (below 1000 locates once), whether the
 * address (city) is wanted and whether GPS may be used.
 */
public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	LocationMode mode = LocationMode.Battery_Saving;
	String coorType;
	int scanSpan;
	boolean needAddress;
	boolean openGps;

	/** Locating mode. */
	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	/** Coordinate type, kept as given. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Scan span in milliseconds; below 1000 the client locates once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Whether the address (and so the city) is wanted. */
	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** Whether GPS may be used besides the network provider. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
