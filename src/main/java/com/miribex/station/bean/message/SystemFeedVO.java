/*
 * A plain record filled through setters: whom the notice is for, what it points at, its text, its
 * time as a number and as display text, and one picture as thumbnail and full image with pixel
 * sizes. The numeric time and all four sizes have setters only, so nothing here reads them back.
 */
package com.miribex.station.bean.message;

/**
 * One system notice (SystemFeedHttpUtils.parseSystemFeedList). target_type "user" points at the
 * user target_id; an empty one at the notice's picture. Only the first photo of a notice is kept,
 * and the picture fields stay unset for a notice without one.
 */
public class SystemFeedVO {
	
	private int id;
	private int user_id;
	/**
	 * Stored as given, null included; a null type is neither "user" nor empty, so it fits neither
	 * case the class describes.
	 */
	private String target_type;
	private int target_id;
	private String content;
	private long create_time;
	private String create_time_str;
	/**
	 * thumb_url and image_url stay null for a notice without a picture, since no setter is called
	 * for them then.
	 */
	private String thumb_url;
	private int thumb_width;
	private int thumb_height;
	private String image_url;
	private int image_width;
	private int image_height;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getUser_id() {
		return user_id;
	}
	
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	
	public String getTarget_type() {
		return target_type;
	}
	
	public void setTarget_type(String target_type) {
		this.target_type = target_type;
	}
	
	public int getTarget_id() {
		return target_id;
	}
	
	public void setTarget_id(int target_id) {
		this.target_id = target_id;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}
	
	public String getCreate_time_str() {
		return create_time_str;
	}
	
	public void setCreate_time_str(String create_time_str) {
		this.create_time_str = create_time_str;
	}
	
	public String getThumb_url() {
		return thumb_url;
	}
	
	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}
	
	public void setThumb_width(int thumb_width) {
		this.thumb_width = thumb_width;
	}
	
	public void setThumb_height(int thumb_height) {
		this.thumb_height = thumb_height;
	}
	
	public String getImage_url() {
		return image_url;
	}
	
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	
	public void setImage_width(int image_width) {
		this.image_width = image_width;
	}
	
	public void setImage_height(int image_height) {
		this.image_height = image_height;
	}
	
}
