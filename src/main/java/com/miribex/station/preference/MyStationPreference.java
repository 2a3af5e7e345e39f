/*
 * Caches several station-related JSON strings, a station number and a long flag in one private
 * preferences file, with a getter and setter pair per key. The two clearing methods touch separate
 * keys. One removes only the flag, and the other removes the five JSON entries while keeping the
 * number and the flag.
 */
package com.miribex.station.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MyStationPreference {
	private static final String pref_name = "mysation_preference";
	private static final String MY_DONGTAI_FLAG = "my_dongtai";
	private static final String FRESH_DONGTAI_FLAG = "fresh_dongtai";
	private static final String ALL_CITY_DONGTAI_FLAG = "all_city_dongtai";
	private static final String FRESH_RENHAI_FLAG = "fresh_renhai";
	private static final String ALL_CITY_RENHAI_FLAG = "all_city_renhai";
	private static final String IS_INTERLOCUTION = "interlocution_flag";
	private static final String NUMBER = "number";
	
	private SharedPreferences pref;
	
	public MyStationPreference(Context context) {
		this.pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Removes only the interlocution flag, so the next getInterlocutionFlag returns -1. The
	 * station number and all cached JSON stay in place.
	 */
	public void cleanMyStation(){
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(IS_INTERLOCUTION);
		editor.commit();
	}
	
	public String getStationNum(){
		// The number is stored as a string, and "0" is returned before anything has been set.
		return pref.getString(NUMBER, "0");
	}
	
	public void setStationNum(String num){
		pref.edit().putString(NUMBER, num).commit();
	}
	
	public long getInterlocutionFlag(){
		// -1 is returned when the flag was never set or has been removed by cleanMyStation. It
		// cannot be told apart from a stored -1.
		return pref.getLong(IS_INTERLOCUTION, -1);
	}
	
	public void setInterlocutionFlag(long interlocutionFlag){
		pref.edit().putLong(IS_INTERLOCUTION, interlocutionFlag).commit();
	}
	
	public String getFreshDongTaiJson(){
		return pref.getString(FRESH_DONGTAI_FLAG, null);
	}
	
	public void setFreshDongTaiJson(String json){
		pref.edit().putString(FRESH_DONGTAI_FLAG, json).commit();
	}
	
	public String getMyDongTaiJson(){
		return pref.getString(MY_DONGTAI_FLAG, null);
	}
	
	public void setMyDongTaiJson(String json){
		pref.edit().putString(MY_DONGTAI_FLAG, json).commit();
	}
	
	public String getAllCityDongTaiJson(){
		return pref.getString(ALL_CITY_DONGTAI_FLAG, null);
	}
	
	public void setAllCityDongTaiJson(String json){
		pref.edit().putString(ALL_CITY_DONGTAI_FLAG, json).commit();
	}
	
	public String getFreshRenHaiJson(){
		return pref.getString(FRESH_RENHAI_FLAG, null);
	}
	
	public void setFreshRenHaiJson(String json){
		pref.edit().putString(FRESH_RENHAI_FLAG, json).commit();
	}
	
	public String getAllCityRenHaiJson(){
		return pref.getString(ALL_CITY_RENHAI_FLAG, null);
	}
	
	public void setAllCityRenHaiJson(String json){
		pref.edit().putString(ALL_CITY_RENHAI_FLAG, json).commit();
	}
	
	/**
	 * All five removals go into one editor and one commit, so the cached lists disappear together
	 * and their getters return null afterwards. The station number and the interlocution flag are
	 * not touched.
	 */
	public void clearStationJson(){
		SharedPreferences.Editor editor = pref.edit();
        editor.remove(FRESH_DONGTAI_FLAG);
        editor.remove(ALL_CITY_DONGTAI_FLAG);
        editor.remove(FRESH_RENHAI_FLAG);
        editor.remove(ALL_CITY_RENHAI_FLAG);
        editor.remove(MY_DONGTAI_FLAG);
        editor.commit();
	}
}
