/*
 * Keeps one-time flags in a private preferences file. Each read defaults to true until a setter
 * stores a value, so a "first" state lasts until it is written as false. The across flag is kept
 * per user by putting the numeric user id in front of a fixed suffix.
 */
package com.miribex.station.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPreference {
	private static final String pref_name = "global_preference";
	private static final String IS_FIRST_LAUNCH = "is_first_launch";
	private static final String IS_FIRST_ENTER_MAIN = "is_first_enter_main";
	private static final String USE_ACROSS_FIRST = "_use_across_first";

	private SharedPreferences pref;
	
	public GlobalPreference(Context context) {
		this.pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
	}
	
	public boolean isFirstLauncher() {
		return pref.getBoolean(IS_FIRST_LAUNCH, true);
	}
	
	public void setFirstLauncher(Boolean isFirstLaunch){
		pref.edit().putBoolean(IS_FIRST_LAUNCH, isFirstLaunch).commit();
	}
	
	public boolean isFirstEnterMain(){
		return pref.getBoolean(IS_FIRST_ENTER_MAIN, true);
	}
	
	public void setFirstEnterMain(Boolean isFirstMain){
		pref.edit().putBoolean(IS_FIRST_ENTER_MAIN, isFirstMain).commit();
	}
	
	public boolean isFirstUseAcross(int userId){
		// For userId 42 the key is "42_use_across_first", so every user id has its own flag with
		// its own true default.
		return pref.getBoolean(String.valueOf(userId)+USE_ACROSS_FIRST, true);
	}
	
	public void setFirstUseAcross(Boolean isFirstUseAcross, int userId){
		pref.edit().putBoolean(String.valueOf(userId)+USE_ACROSS_FIRST, isFirstUseAcross).commit();
	}
}
