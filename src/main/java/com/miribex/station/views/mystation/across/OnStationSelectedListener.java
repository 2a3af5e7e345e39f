/*
 * Receives the picked station, which AcrossFragment passes as null when no switch happens, plus a
 * tab-selection callback.
 */
package com.miribex.station.views.mystation.across;

import com.miribex.station.bean.CityStationInfo;

public interface OnStationSelectedListener {
	public void onStationSelected(CityStationInfo stationInfo);

	public void onTabSelected(int pos, boolean relevanceStationTabEnable);
	
}
