/*
 * Accumulates notices page by page through addSystemFeedInfo into one list that clear() empties in
 * place before a fresh first page, so adapters holding the list see the change. Status and error
 * reflect the latest reply only.
 */
package com.miribex.station.bean.message;

import java.util.ArrayList;

/**
 * The system notices of the user, one page after another, with the status and error of the
 * last request (SystemFeedHttpUtils).
 */
public class SystemFeedInfoList {
	
	/**
	 * Stays -1 until a reply sets it; 0 means the last reply succeeded, -1 also a failed request
	 * or an unreadable page.
	 */
	private int status = -1;
	/**
	 * Left as set until clear() or another setErrorMessage, so an older failure can remain after a
	 * later success.
	 */
	private String errorMessage = null;
	
	/**
	 * Created once and never replaced: getSystemFeedInfoList hands out this instance,
	 * which the adapter keeps, so clear() empties it in place.
	 */
	private ArrayList<SystemFeedVO> feedInfos = new ArrayList<SystemFeedVO>();
	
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
	
	public ArrayList<SystemFeedVO> getSystemFeedInfoList() {
		return feedInfos;
	}
	
	public void addSystemFeedInfo(SystemFeedVO item) {
		feedInfos.add(item);
	}
	
	/**
	 * Resets status and error and empties the list, keeping the list instance.
	 */
	public void clear() {
		status = -1;
		errorMessage = null;
		feedInfos.clear();
	}

}
