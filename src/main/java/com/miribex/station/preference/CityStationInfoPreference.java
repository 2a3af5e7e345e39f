/*
 * Caches city, line and station lists as JSON strings in a private SharedPreferences file,
 * together with a version number per city. Keys are built from city and line ids joined with an
 * underscore. updateLineStationInfo rebuilds a city's line list and each line's station list from
 * one reply in a single commit, while the save and get methods handle single entries.
 * clearStationInfo wipes every entry in the file, versions included.
 */
package com.miribex.station.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityStationInfoPreference {
	
	private static final String tag = "CityStationInfoPreference";
	/** Preference的文件名 **/
	private static final String pref_name = "city_station_info_preference";
	private static final String SEPERATOR = "_";
	private static final String CITIES = "cities";
	private static final String LINES = "lines";
	private static final String STATIONS = "stations";
	private static final String VERSION = "city_station_version";
	
	private SharedPreferences pref = null;
	
	/**
	 * 构造函数
	 * @param context Context
	 */
	public CityStationInfoPreference(Context context){
		this.pref = context.getSharedPreferences(CityStationInfoPreference.pref_name, Context.MODE_PRIVATE);
	}
	/**
	 * Writes only when version is strictly higher than the stored one, which defaults to 0.
	 * Returns false both when the version is not newer and when commit fails.
	 */
	public boolean updateCityStationInfoVersion(int version, int cityID){
		if( version > this.getCityStationInfoVersion(cityID)){
			return pref.edit().putInt(CityStationInfoPreference.VERSION+SEPERATOR+cityID, version).commit();
		}
		return false;
	}
	
	public int getCityStationInfoVersion(int cityID){
		// The key must match the one written by updateCityStationInfoVersion.
		return pref.getInt(CityStationInfoPreference.VERSION+SEPERATOR+cityID, 0);
	}
	
	public boolean saveCityList(String json){
		// Input that Utils.isEmpty reports as empty is not stored, and the method returns false.
		if( Utils.isEmpty(json)) return false;
		return pref.edit().putString(CITIES, json).commit();
	}
	
	public String getCityList(){
		return pref.getString(CITIES, null);
	}
	
	public boolean saveLineListInCity(int cityId,String json){
		if(Utils.isEmpty(json)) return false; 
		Log.i(tag,"save line list in city:"+cityId+";json:"+json);
		return pref.edit().putString(cityId+SEPERATOR+LINES, json).commit();
	}
	
	public String getLineListInCity(int cityId){
		return pref.getString(cityId+SEPERATOR+LINES, null);
	}
	
	public boolean saveStationListOfLineInCity(int cityId, int lineId, String json){
		if(Utils.isEmpty(json)) return false; 
		return pref.edit().putString(cityId+SEPERATOR+lineId+SEPERATOR+STATIONS, json).commit();
	}
	
	public String getStationListOfLineInCity(int cityID, int lineId){
		return pref.getString(cityID+SEPERATOR+lineId+SEPERATOR+STATIONS, null);
	}
	
	public boolean hasCityList(){
		return pref.contains(CITIES);
	}
	
	public boolean hasLineListInCity(int cityId){
		return pref.contains(cityId+SEPERATOR+LINES);
	}
	
	public boolean hasStationListOfLineInCity(int cityId, int lineId){
		return pref.contains(cityId+SEPERATOR+lineId+SEPERATOR+STATIONS);
	}
	
	/**
	 * 删除所有地铁线路、地铁站信息
	 */
	public boolean clearStationInfo(){
		// Clears the whole file, so the city list and every version number go too, and each
		// version reads 0 afterwards.
		return pref.edit().clear().commit();
	}
	
	/**
	 * 更新城市线地铁线路
	 */
	public boolean updateLineStationInfo(int cityId,String resultJson){
		Logcat.i(tag, "time:"+System.currentTimeMillis()+"cityId:"+cityId+";"+resultJson);
		try {
			JSONObject json = new JSONObject(resultJson);
			// A reply without "lines" writes nothing and falls through to return false.
			if( json.has("lines")){
				// Integer.valueOf throws NumberFormatException on a non-numeric version; the
				// general catch below turns that into false.
				int version = Integer.valueOf(json.getString("version"));
				JSONArray lines = json.getJSONArray("lines");
				JSONArray linesArray = new JSONArray();
				// All puts go through one editor committed at the end, so an exception anywhere in
				// the loop discards the whole update, version included.
				SharedPreferences.Editor editor = pref.edit();
				/***更新Preference，并重构地铁线路列表**/
				//更新地铁线路最新版本号
				editor.putInt(CityStationInfoPreference.VERSION+SEPERATOR+cityId, version);
				//重新构造线路列表数据
				for(int i=0;i<lines.length();i++){
					JSONObject currentLine = lines.getJSONObject(i);
					int id = currentLine.getInt("id");
					//更新某条线路的地铁群
					String stations = currentLine.getJSONArray("groups").toString();
					// Uses the same key as saveStationListOfLineInCity, so
					// getStationListOfLineInCity returns this line's groups array.
					editor.putString(cityId+SEPERATOR+id+SEPERATOR+STATIONS, stations);
					
					// Only id, name and name_pinyin go into the city's line list; the groups stay
					// in the per-line entries.
					JSONObject lineObject = new JSONObject();
					lineObject.put("id", id);
					lineObject.put("name",  currentLine.getString("name"));
					lineObject.put("name_pinyin", currentLine.getString("name"));
					linesArray.put(lineObject);
				}
				
				// With an empty lines array, the old line list is kept while the new version is
				// still written.
				if( linesArray.length() > 0){
					Logcat.i(tag, "lineArray:"+linesArray.toString());
					editor.putString(cityId+SEPERATOR+LINES, linesArray.toString());
				}
				return  editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
