/*
 * A plain record filled through setters, where type decides which fields matter: title, content,
 * image, badge and timestamp text for any entry, the extra_ fields for an attitude, and extraList
 * for Friend and Visitor. Nothing here checks that the fields fit the type; unset strings stay
 * null and numbers 0.
 */
package com.miribex.station.bean.message;

import java.util.ArrayList;

/**
 * One entry of the older menu's message list (views/StationMenuFragment, StationMenuItemAdapter):
 * its type (Friend, Visitor, Chat, System or an attitude), unread badge, title and content, and for
 * an attitude the face, author and post it concerns. Friend and Visitor entries carry the users
 * they show in extraList.
 */
public class MessageMenuVO {
	
	private String type;
	/**
	 * Returned unchanged by getTarget_id; this class gives the id no meaning of its own.
	 */
	private int target_id;
	private String title;
	private String content;
	private String image;
	/**
	 * Display text only; no numeric time is kept for the entry.
	 */
	private String timestamp_str;
	private int badge;
	private String sex;
	private boolean isStar;
	private String extra_image;
	/**
	 * Stored as a number and set independently of extra_image; nothing here keeps the two
	 * consistent.
	 */
	private int extra_attitude;
	private String extra_screen_name;
	private String extra_post_content;
	/** Never null; empty for an entry without users. */
	private ArrayList<MessageCenterExtraVO> extraList = new ArrayList<MessageCenterExtraVO>();
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getTarget_id() {
		return target_id;
	}
	
	public void setTarget_id(int target_id) {
		this.target_id = target_id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getTimestamp_str() {
		return timestamp_str;
	}
	
	public void setTimestamp_str(String timestamp_str) {
		this.timestamp_str = timestamp_str;
	}
	
	public int getBadge() {
		return badge;
	}
	
	public void setBadge(int badge) {
		this.badge = badge;
	}
	
	public String getSex() {
		return sex;
	}
	
	public void setSex(String sex) {
		this.sex = sex;
	}
	
	public boolean isStar() {
		return isStar;
	}
	
	public void setStar(boolean isStar) {
		this.isStar = isStar;
	}
	
	public String getExtra_image() {
		return extra_image;
	}
	
	public void setExtra_image(String extra_image) {
		this.extra_image = extra_image;
	}
	
	public int getExtra_attitude() {
		return extra_attitude;
	}
	
	public void setExtra_attitude(int extra_attitude) {
		this.extra_attitude = extra_attitude;
	}
	
	public String getExtra_screen_name() {
		return extra_screen_name;
	}
	
	public void setExtra_screen_name(String extra_screen_name) {
		this.extra_screen_name = extra_screen_name;
	}
	
	public String getExtra_post_content() {
		return extra_post_content;
	}
	
	public void setExtra_post_content(String extra_post_content) {
		this.extra_post_content = extra_post_content;
	}
	
	/**
	 * There is no setter: users are added through the returned list itself, which is the same
	 * instance on every call.
	 */
	public ArrayList<MessageCenterExtraVO> getExtraList() {
		return extraList;
	}
	
}
