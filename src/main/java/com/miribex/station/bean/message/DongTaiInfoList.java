/*
 * Accumulates posts page by page in one list that is never replaced, and clear() resets it before
 * a fresh first page. With no add method of its own, it is filled through the list that
 * getDongTaiInfos returns.
 */
package com.miribex.station.bean.message;

import com.miribex.station.bean.DongTaiInfo;

import java.util.ArrayList;

/**
 * The posts ("dongtai") of a station, of the whole city or of the user, one page after
 * another, with the status and error of the last request (MyStationHttpUtils.parseDongTaiList).
 */
public class DongTaiInfoList {
	
	/**
	 * Stays -1 until a reply sets it; 0 means the last reply succeeded.
	 */
	private int status = -1;
	/**
	 * Kept until clear() or another setErrorMessage, so it may still hold an older failure after a
	 * later success.
	 */
	private String errorMessage = null;
	
	/**
	 * Created once and never replaced: getDongTaiInfos hands out this instance,
	 * which the adapter keeps, so clear() empties it in place.
	 */
	private ArrayList<DongTaiInfo> dongTaiInfos = new ArrayList<DongTaiInfo>();
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public ArrayList<DongTaiInfo> getDongTaiInfos() {
		return dongTaiInfos;
	}
	
	/**
	 * Resets status and error and empties the list, keeping the list instance.
	 */
	public void clear() {
		status = -1;
		errorMessage = null;
		dongTaiInfos.clear();
	}

}
