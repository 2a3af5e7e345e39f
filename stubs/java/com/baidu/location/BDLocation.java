/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location.BDLocation): one position
 * fix. A stand-in written from the app's callers, not the original code.
 */
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
