/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location). A stand-in
 * written from the app's callers, not the original code. Of the settings, only the scan span
 * changes what the stand-in LocationClient does; the others are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {

	/** Priority: satellite positioning first. */
	public static final int GpsFirst = 1;

	boolean openGps = false;
	boolean cacheDisabled = false;
	int priority = 0;
	String coorType = null;
	int scanSpan = 0;
	String addrType = null;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void disableCache(boolean disable) {
		this.cacheDisabled = disable;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; 0 or less asks for a single fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
