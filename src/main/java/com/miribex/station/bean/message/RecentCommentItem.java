/*
 * Turns one JSON record of a recent comment or attitude into fields through createBeanFromJSON.
 * That method first maps comment_type to an int code, then reads the same nested values for either
 * kind. The two kinds differ only in face_type, which is fixed at -1 for a comment and read from
 * comment.attitude for an attitude. Any other comment_type makes the call throw JSONException. The
 * remaining methods are plain getters and setters over the stored fields.
 */
package com.miribex.station.bean.message;

import com.miribex.station.bean.BeanFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentCommentItem implements BeanFromJSON {
	
	/**
	 * JSON keys read by createBeanFromJSON. COMMENT and ATTITUDE also serve as the comment_type
	 * values that setComment_type matches.
	 */
	private static final String COMMENT_TYPE  = "comment_type";
	private static final String SCREEN_NAME  = "screen_name";
	private static final String SEX = "sex";
	private static final String TIMESTAMP_STR  = "timestamp_str";
	private static final String POST  = "post";
	private static final String COMMENT  = "comment";
	private static final String TYPE  = "type";
	private static final String CONTENT  = "content";
	private static final String THUMB_URL  = "thumb_url";
	private static final String PHOTOS  = "photos";
	private static final String PHOTO  = "photo";
	private static final String IS_STAR = "is_star";
	private static final String IMAGE_URL  = "comment_user";
	private static final String ATTITUDE  = "attitude";
	private static final String ID  = "id";
	private static final String AVATAR  = "avatar";
	private static final String SMALL  = "small";
	private static final String MEDIUM  = "medium";
	private static final String COMMENT_USER  = "comment_user";
	private static final String ICON_URL  = "icon_url";
	private static final String USERNAME = "username";			 
	
	/**
	 * Holds TYPE_COMMENT, TYPE_ATTITUDE or TYPE_UNKNOWN, as chosen by setComment_type.
	 */
	private int comment_type;
	private int comment_id;
	
	private int post_id;
	private int post_type;
	private int face_type;
	private int comment_user_id;
	
	private String avatar;
	private String comment_user_name;
	private String content;
	private String timestamp_str;
	private String photo;
	private String sex;
	private boolean is_star;
	

	/**
	 * Codes stored in comment_type; createBeanFromJSON switches on them.
	 */
	public static final int TYPE_UNKNOWN=-1;
	public static final int TYPE_COMMENT=1;
	public static final int TYPE_ATTITUDE=2;
	
	public int getComment_type() {
		return comment_type;
	}
	/**
	 * Takes the raw string, not a code. Null, or any string other than exactly "comment" or
	 * "attitude", gives TYPE_UNKNOWN. So "Comment" maps to -1, because equals is case-sensitive.
	 */
	public void setComment_type(String commentType) {
		int type = TYPE_UNKNOWN;
		if(commentType == null){
			type = RecentCommentItem.TYPE_UNKNOWN;
		}else if(commentType.equals(RecentCommentItem.COMMENT)){
			type = RecentCommentItem.TYPE_COMMENT;
		}else if(commentType.equals(RecentCommentItem.ATTITUDE)){
			type = RecentCommentItem.TYPE_ATTITUDE;
		}		
		this.comment_type = type;
	}
	public int getComment_id() {
		return comment_id;
	}
	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}
	public int getPost_id() {
		return post_id;
	}
	public void setPost_id(int post_id) {
		this.post_id = post_id;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getComment_user_name() {
		return comment_user_name;
	}
	public void setComment_user_name(String comment_user_name) {
		this.comment_user_name = comment_user_name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getFace_type() {
		return face_type;
	}
	public void setFace_type(int face_type) {
		this.face_type = face_type;
	}
	public String getTimestamp_str() {
		return timestamp_str;
	}
	public void setTimestamp_str(String timestamp_str) {
		this.timestamp_str = timestamp_str;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public int getPost_type() {
		return post_type;
	}
	public void setPost_type(int post_type) {
		this.post_type = post_type;
	}
	@Override
	public void createBeanFromJSON(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		
		this.setComment_type(jsonObject.getString(RecentCommentItem.COMMENT_TYPE));
		// For example, {"comment_type":"attitude","comment":{"id":5,"attitude":3},...} sets
		// comment_type to 2, comment_id to 5 and face_type to 3.
		switch(this.comment_type){
			case RecentCommentItem.TYPE_COMMENT:
				this.comment_id = jsonObject.getJSONObject(RecentCommentItem.COMMENT).getInt(RecentCommentItem.ID);
				this.post_id = jsonObject.getJSONObject(RecentCommentItem.POST).getInt(RecentCommentItem.ID);
				// The avatar is the small size under comment_user.avatar. The name, id, star flag
				// and sex below come from the same comment_user object.
				this.avatar = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getJSONObject(RecentCommentItem.AVATAR)
													.getString(RecentCommentItem.SMALL);
				this.comment_user_name = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER)
													.getString(RecentCommentItem.SCREEN_NAME);
				this.comment_user_id =  jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER)
									.getInt(RecentCommentItem.ID);
				this.content = jsonObject.getJSONObject(RecentCommentItem.COMMENT).getString(RecentCommentItem.CONTENT);
				//评论没有表情
				this.face_type = -1;
				this.timestamp_str = jsonObject.getString(RecentCommentItem.TIMESTAMP_STR);
				// photo is filled from the record's top-level icon_url, which sits beside
				// timestamp_str rather than inside comment_user.
				this.photo = jsonObject.getString(RecentCommentItem.ICON_URL);
				//获取是否是明星
				this.is_star = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getBoolean(RecentCommentItem.IS_STAR);
				this.sex =  jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getString(RecentCommentItem.SEX);
				
				// post_type comes from post.type, the same nested object that supplied post_id.
				this.post_type = jsonObject.getJSONObject(RecentCommentItem.POST).getInt(RecentCommentItem.TYPE);
				break;
			case RecentCommentItem.TYPE_ATTITUDE:
				this.comment_id = jsonObject.getJSONObject(RecentCommentItem.COMMENT).getInt(RecentCommentItem.ID);
				this.post_id = jsonObject.getJSONObject(RecentCommentItem.POST).getInt(RecentCommentItem.ID);
				this.avatar = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getJSONObject(RecentCommentItem.AVATAR)
									.getString(RecentCommentItem.SMALL);
				this.comment_user_name = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER)
									.getString(RecentCommentItem.SCREEN_NAME);
				this.comment_user_id = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER)
						.getInt(RecentCommentItem.ID);
				// Unlike the comment branch, face_type here is the int found under
				// comment.attitude.
				this.face_type = jsonObject.getJSONObject(RecentCommentItem.COMMENT).getInt(RecentCommentItem.ATTITUDE);
				this.timestamp_str = jsonObject.getString(RecentCommentItem.TIMESTAMP_STR);
				this.photo = jsonObject.getString(RecentCommentItem.ICON_URL);
				//获取是否是明星
				this.is_star = jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getBoolean(RecentCommentItem.IS_STAR);
				this.sex =   jsonObject.getJSONObject(RecentCommentItem.COMMENT_USER).getString(RecentCommentItem.SEX);
				
				this.post_type = jsonObject.getJSONObject(RecentCommentItem.POST).getInt(RecentCommentItem.TYPE);
				break;
			default:
				// Reached for TYPE_UNKNOWN. It reads comment_type again only to put the raw value
				// in the message.
				throw new JSONException("Error parsing comment.Unknown comment_type:"+jsonObject.getString(RecentCommentItem.COMMENT_TYPE));
		}
	}
	public int getComment_user_id() {
		return comment_user_id;
	}
	public void setComment_user_id(int comment_user_id) {
		this.comment_user_id = comment_user_id;
	}
	/**
	 * Follows the JavaBean is-prefix for a boolean field already named is_star, which gives the
	 * doubled name.
	 */
	public boolean isIs_star() {
		return is_star;
	}
	public void setIs_star(boolean is_star) {
		this.is_star = is_star;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	
}
