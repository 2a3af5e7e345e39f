/*
 * Accumulates users page by page: each parsed user is appended with addNoMissUserInfos into one
 * list that clear() empties in place before a fresh first page. total has a setter only, and
 * clear() does not reset it, so it keeps the last count until set again.
 */
package com.miribex.station.bean.message;

import com.miribex.station.bean.UserInfo;

import java.util.ArrayList;

/**
 * The users the user follows, or who follow the user, one page after another, with the
 * status and error of the last request and the server's total (NoMissHttpUtils).
 */
public class NoMissUserInfoList {
	
	/**
	 * Stays -1 until a reply sets it; 0 means the last reply succeeded, -1 also a failed request
	 * or an unreadable page.
	 */
	private int status = -1;
	/**
	 * Kept until clear() or another setErrorMessage, so an older failure text may remain after a
	 * later success.
	 */
	private String errorMessage = null;
	
	/** The number of users on all pages, as the server counts them. */
	private int total;
	
	/**
	 * Created once and never replaced: getNoMissUserInfoList hands out this instance,
	 * which the adapter keeps, so clear() empties it in place.
	 */
	private ArrayList<UserInfo> noMissUserInfos = new ArrayList<UserInfo>();
	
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
	
	public void setTotal(int total) {
		this.total = total;
	}
	
	public ArrayList<UserInfo> getNoMissUserInfoList() {
		return noMissUserInfos;
	}
	
	public void addNoMissUserInfos(UserInfo item) {
		noMissUserInfos.add(item);
	}
	
	/**
	 * Resets status and error and empties the list, keeping the list instance.
	 */
	public void clear() {
		status = -1;
		errorMessage = null;
		noMissUserInfos.clear();
	}

}
