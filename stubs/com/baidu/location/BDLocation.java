package com.baidu.location;

/**
 * Stand-in for the location service's location result (not rebuilt here): coordinates and the
 * city found for them.
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private String city;

	public BDLocation(double latitude, double longitude, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	/** The city, or null when none was found. */
	public String getCity() {
		return city;
	}
}
