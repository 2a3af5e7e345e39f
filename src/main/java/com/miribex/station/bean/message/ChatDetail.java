/*
 * Holds a chat as parallel lists, where index i of every list belongs to the same entry, along
 * with a status and an error message. The constructor makes all eight lists empty so callers can
 * add to them at once. removeDataAt and dropPartialEntry change every list together, keeping them
 * the same length.
 */
package com.miribex.station.bean.message;

import com.miribex.station.bean.UserInfo;

import java.util.ArrayList;
import java.util.Map;

public class ChatDetail {
	
	/**
	 * Stays -1 until a caller calls setStatus.
	 */
	private int status = -1;
	private String errorMessage = null;	
	
	
	public ArrayList<String> id = null;
	public ArrayList<String> userId = null;
	public ArrayList<String> contentType = null;
	public ArrayList<String> createTime = null;
	public ArrayList<String> createTimeStr = null;
	public ArrayList<String> content = null;
	public ArrayList<Map<String,String>> image = null;
	public ArrayList<UserInfo> userInfo = null;
	/**
	 * 防止NullPointExcetpion
	 */
	public ChatDetail(){
		
		this.id = new ArrayList<String>();
		this.userId = new ArrayList<String>();
		this.contentType = new ArrayList<String>();
		this.createTime = new ArrayList<String>();
		this.createTimeStr = new ArrayList<String>();
		this.content = new ArrayList<String>();
		this.image = new ArrayList<Map<String,String>>();
		this.userInfo = new ArrayList<UserInfo>();
	}
	
	/**
	 * Removes entry i from all eight lists in turn. ArrayList.remove throws
	 * IndexOutOfBoundsException when i is outside a list, and a throw part way leaves the earlier
	 * lists already shortened.
	 */
	public void removeDataAt(int i){
		this.id.remove(i);
		this.userId.remove(i);
		this.contentType.remove(i);
		this.createTime.remove(i);
		this.createTimeStr.remove(i);
		this.content.remove(i);
		this.image.remove(i);
		this.userInfo.remove(i);
	}
	
	/**
	 * Drops a half-added entry from the end of every list after a parse that stopped part way.
	 * userInfo is added last, so its size is the count of whole entries.
	 */
	public void dropPartialEntry(){
		// Every other list must be at least n long, or subList throws. For example, with userInfo
		// at 3 and id at 4, id is cut back to 3.
		int n = this.userInfo.size();
		this.id.subList(n, this.id.size()).clear();
		this.userId.subList(n, this.userId.size()).clear();
		this.contentType.subList(n, this.contentType.size()).clear();
		this.createTime.subList(n, this.createTime.size()).clear();
		this.createTimeStr.subList(n, this.createTimeStr.size()).clear();
		this.content.subList(n, this.content.size()).clear();
		this.image.subList(n, this.image.size()).clear();
	}
	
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

}
