/*
 * Caches two raw JSON strings, the menu feed and the advertise data, in a private preferences
 * file. Each getter returns null until its setter has stored something, and each setter writes
 * synchronously with commit.
 */
package com.miribex.station.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MenuFeedPreference {
	private static final String pref_name = "menu_feed_preference";
	private static final String MENU_FEED_FLAG = "menu_feed";
	private static final String MENU_ADVERTISE_FLAG = "menu_advertise";
	private SharedPreferences pref;
	
	public MenuFeedPreference(Context context) {
		this.pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	}
	
	public void setMenuFeedJson(String json){
		pref.edit().putString(MENU_FEED_FLAG, json).commit();
	}
	
	public String getMenuFeedJson(){
		return pref.getString(MENU_FEED_FLAG, null);
	}
	
	public void setAdvertiseJson(String json){
		pref.edit().putString(MENU_ADVERTISE_FLAG, json).commit();
	}
	
	public String getAdvertiseJson(){
		return pref.getString(MENU_ADVERTISE_FLAG, null);
	}
}
