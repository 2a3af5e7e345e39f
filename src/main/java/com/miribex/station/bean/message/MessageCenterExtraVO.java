/*
 * A plain record filled through setters; nothing is derived or checked, and unset strings stay
 * null.
 */
package com.miribex.station.bean.message;

/**
 * One user thumbnail of a Friend or Visitor menu entry of the older menu (views/StationMenuFragment).
 */
public class MessageCenterExtraVO {
	
	private int id;
	private String thumb;
	private String sex;
	private boolean isStar;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getThumb() {
		return thumb;
	}
	
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	
	public String getSex() {
		return sex;
	}
	
	public void setSex(String sex) {
		this.sex = sex;
	}
	
	/**
	 * The boolean isStar follows bean naming: the getter is isStar() and the setter setStar().
	 */
	public boolean isStar() {
		return isStar;
	}
	
	public void setStar(boolean isStar) {
		this.isStar = isStar;
	}
	
}
