/*
 * Accumulates visitors page by page through addVisitorsUserInfo into one list that clear() empties
 * in place before a fresh first page, so adapters holding the list see the change. Status and
 * error reflect the latest reply only.
 */
package com.miribex.station.bean.message;

import java.util.ArrayList;

/**
 * The visitors of the user's profile, one page after another, with the status and error of
 * the last request (VisitorsUserHttpUtils).
 */
public class VisitorsUserInfoList {
	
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
	 * Created once and never replaced: getVisitorsUserInfoList hands out this instance,
	 * which the adapter keeps, so clear() empties it in place.
	 */
	private ArrayList<VisitorsUserVO> visitorsUserInfos = new ArrayList<VisitorsUserVO>();
	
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
	
	public ArrayList<VisitorsUserVO> getVisitorsUserInfoList() {
		return visitorsUserInfos;
	}
	
	public void addVisitorsUserInfo(VisitorsUserVO item) {
		visitorsUserInfos.add(item);
	}
	
	/**
	 * Resets status and error and empties the list, keeping the list instance.
	 */
	public void clear() {
		status = -1;
		errorMessage = null;
		visitorsUserInfos.clear();
	}

}
