/*
 * Holds the extra carried by a Comment message: a comment or attitude kind, an optional push title
 * and content, and the acting user's id, sex, star flag, screen name, image and, for attitudes, a
 * face number. createExtraFromJson parses the kind first through setType, which also derives
 * comment_type_int, and that derived value decides whether face is read.
 */
package com.miribex.station.bean.menu;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************************ 
 * {@link MenuMsg} 类型为Comment时所使用的对应扩展 {@link MenuMsgExtra}的派生类
 * 
 ************************************************************/
public class MenuMsgExtra_Comment extends MenuMsgExtra {

	/** 打印Log所用 */
	private static final String tag = MenuMsgExtra_Comment.class.getSimpleName();

	/** Comment扩展中type字段的取值及其数值表达 **/
	public static final String TYPE_COMMENT_EXTRA = "comment";
	public static final String TYPE_ATTITUDE_EXTRA = "attitude";
	/**
	 * Numeric codes derived from the type string by setTypeInt; -1 covers any string other than
	 * the two above.
	 */
	public static final int TYPE_COMMENT_UNKNOWN_INT = -1;
	public static final int TYPE_COMMENT_COMMENT_INT = 0;
	public static final int TYPE_COMMENT_ATTITUDE_INT = 1;

	/*************************************************************
	 * KEY
	 *************************************************************/

	private String type;

	private String push_title;
	private String push_content;
	private int user_id;
	private String sex;
	private boolean is_star;
	private String screen_name;
	private String image;
	private int face;

	/*************************************************************
	 * 构造函数
	 *************************************************************/
	public MenuMsgExtra_Comment() {
		super();
	}

	/*************************************************************
	 * GETTER AND SETTER
	 *************************************************************/
	public String getPush_title() {
		return push_title;
	}

	public void setPush_title(String push_title) {
		this.push_title = push_title;
	}

	public String getPush_content() {
		return push_content;
	}

	public void setPush_content(String push_content) {
		this.push_content = push_content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		setTypeInt(type);
	}

	/**
	 * Derived by setTypeInt whenever setType runs; before that it holds 0, the comment code.
	 */
	private int comment_type_int;

	/**
	 * 用于字符串类型的comment_type与数值化之间的转换
	 * 
	 * @param type
	 *            {@link String}
	 */
	private void setTypeInt(String type) {
		// Example: "attitude" gives 1 and "comment" gives 0, while "Attitude" gives -1 because
		// equals is case-sensitive.
		if (type.equals(TYPE_COMMENT_EXTRA))
			comment_type_int = TYPE_COMMENT_COMMENT_INT;
		else if (type.equals(TYPE_ATTITUDE_EXTRA))
			comment_type_int = TYPE_COMMENT_ATTITUDE_INT;
		else
			comment_type_int = TYPE_COMMENT_UNKNOWN_INT;
	}

	public int getTypeInt() {
		return comment_type_int;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isIs_star() {
		return is_star;
	}

	public void setIs_star(boolean is_star) {
		this.is_star = is_star;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public void createExtraFromJson(String json) throws JSONException {
		Log.i(tag, "begin:MenuMsgExtra_Comment.createExtraFromJson(" + json + ")");
		JSONObject jsonObject = new JSONObject(json);
		// Parsed first so that comment_type_int is set before the face check reads it. face is
		// read only for an attitude that has a face key; otherwise it keeps its previous value,
		// which is 0 on a new object.
		setType(jsonObject.getString(MenuMsg.KEY_TYPE));
		// Push title and content come from the feed_title and feed_content keys and are optional.
		// user_id, sex, is_star, screen_name and image are required and throw JSONException when
		// missing.
		if (jsonObject.has(MenuMsg.KEY_FEED_TITLE))
			setPush_title(jsonObject.getString(MenuMsg.KEY_FEED_TITLE));
		if (jsonObject.has(MenuMsg.KEY_FEED_CONTENT))
			setPush_content(jsonObject.getString(MenuMsg.KEY_FEED_CONTENT));
		setUser_id(jsonObject.getInt(MenuMsg.KEY_USER_ID));
		setSex(jsonObject.getString(MenuMsg.KEY_SEX));
		setIs_star(jsonObject.getBoolean(MenuMsg.KEY_IS_STAR));
		setScreen_name(jsonObject.getString(MenuMsg.KEY_SCREEN_NAME));
		setImage(jsonObject.getString(MenuMsg.KEY_IMAGE));

		// 只有attitude类型的时候，才解析face条目
		if (comment_type_int == TYPE_COMMENT_ATTITUDE_INT && jsonObject.has(MenuMsg.KEY_FACE))
			setFace(jsonObject.getInt(MenuMsg.KEY_FACE));

		Log.i(tag, "success:MenuMsgExtra_Comment.createExtraFromJson()");
	}

	@Override
	public void clear() {
		// Drops the string fields only; user_id, is_star, face and comment_type_int keep their
		// values.
		type = null;
		push_title = null;
		push_content = null;
		sex = null;
		screen_name = null;
		image = null;
	}

	public int getFace() {
		return face;
	}

	public void setFace(int face) {
		this.face = face;
	}

}
