/*
 * Accumulates comment items page by page through addRecentComment2List into one list that clear()
 * empties in place before a fresh first page. Status and error reflect the latest reply only,
 * while items already appended stay.
 */
package com.miribex.station.bean.message;

import java.util.ArrayList;

/**
 * The recent comments and attitudes on the user's posts, one page after another, with the
 * status and error of the last request (RecentCommentHttpUtils).
 */
public class RecentCommentList {
	
	/**
	 * Stays -1 until a reply sets it; 0 means the last reply succeeded, -1 also a failed request
	 * or an unreadable page.
	 */
	private int status = -1;
	/**
	 * Left as set until clear() or another setErrorMessage; a successful reply does not reset it
	 * on its own.
	 */
	private String errorMessage = null;
	
	/**
	 * Created once and never replaced: getCommentList hands out this instance,
	 * which the adapter keeps, so clear() empties it in place.
	 */
	private ArrayList<RecentCommentItem> commentList = new ArrayList<RecentCommentItem>();
	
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
	
	public ArrayList<RecentCommentItem> getCommentList() {
		return commentList;
	}
	
	public void addRecentComment2List(RecentCommentItem item) {
		commentList.add(item);
	}
	
	/**
	 * Resets status and error and empties the list, keeping the list instance.
	 */
	public void clear() {
		status = -1;
		errorMessage = null;
		commentList.clear();
	}

}
