/*
 * Carries a message menu result: a status, an error message, a Visitor item, a Friend item, an MD5
 * string and a growing list of menu items. clear resets everything except MD5, so the same object
 * can be refilled.
 */
package com.miribex.station.bean.message;

import java.util.ArrayList;

public class MessageMenuFeed {
	
	private int status = -1;
	private String  errorMessage = null;
	
	private MessageMenuVO Visitor = null;
	private MessageMenuVO Friend = null;
	private String MD5 = null;
	private ArrayList<MessageMenuVO> menuItemList = new ArrayList<MessageMenuVO>();
	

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
	
	/**
	 * Returns the field itself, so a later clear also empties any list a caller already holds.
	 */
	public ArrayList<MessageMenuVO> getMenuItemList(){
		return this.menuItemList;
	}
	
	public void addMenuItem(MessageMenuVO item){		
		this.menuItemList.add(item);
	}
	
	public void clear(){
		this.status = -1;
		this.errorMessage = null;
		this.Visitor = null;
		this.Friend = null;
		this.menuItemList.clear();
	}
	public MessageMenuVO getVisitor() {
		return Visitor;
	}
	public void setVisitor(MessageMenuVO visitor) {
		Visitor = visitor;
	}
	public MessageMenuVO getFriend() {
		return Friend;
	}
	public void setFriend(MessageMenuVO friend) {
		Friend = friend;
	}
	

	public String getMD5() {
		return MD5;
	}
	public void setMD5(String mD5) {
		MD5 = mD5;
	}

}
