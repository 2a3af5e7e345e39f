/*
 * Models one menu or home-page message parsed from a JSON object, plus an optional typed extra
 * chosen by its type string. createMenuMsgFromJson fills the plain fields, then maps the type
 * string to an int code through setType, and that code picks which MenuMsgExtra subclass parses
 * the nested extra value. MenuMsgFeed uses the int code to group messages and calls copyMenuMsg to
 * fold a later message of the same type into the stored one. clear only reaches into the extra;
 * the message's own fields are left as they are.
 */
package com.miribex.station.bean.menu;

import android.text.TextUtils;

import com.miribex.station.utils.Logcat;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************************ 
 * 菜单、首页等的消息实体类
 * 
 ************************************************************/
public class MenuMsg {

	/** 打印Log所用 */
	private static final String tag = MenuMsg.class.getSimpleName();

	/** Meta数据的KEY值 start */
	public static final String KEY_ID = "id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_BADGE = "badge";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TARGET_ID = "target_id";
	public static final String KEY_TIMESTAMP_STR = "timestamp_str";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_SEX = "sex";
	public static final String KEY_IS_STAR = "is_star";
	public static final String KEY_SINGLE_STR = "single_str";
	public static final String KEY_EXTRA = "extra";
	public static final String KEY_THUMB = "thumb";
	public static final String KEY_FACE = "face";
	public static final String KEY_SCREEN_NAME = "screen_name";
	public static final String KEY_PUSH_TITLE = "push_title";
	public static final String KEY_PUSH_CONTENT = "push_content";
	public static final String KEY_FEEDS = "feeds";
	public static final String KEY_FEED_TITLE = "feed_title";
	public static final String KEY_FEED_CONTENT = "feed_content";

	/** Meta数据的VALUE值(String) start */
	/** 性别-男 */
	public static final String SEX_MALE = "male";
	/** 性别-女 */
	public static final String SEX_FEMALE = "female";
	/** 菜单消息类型 start */
	/** 未知 */
	public static final int UNKNOWN = -1;
	/** 好友 */
	public static final int FRIEND = 1;
	/** 访客 */
	public static final int VISITOR = 2;
	/** 对话 */
	public static final int CHAT = 3;
	/** 系统消息 */
	public static final int SYSTEM = 4;
	/** 评论 */
	public static final int COMMENT = 5;
	/** 名片 */
	public static final int CARD = 6;
	/** 菜单消息类型 end */
	/** 菜单消息类型的STRING表现 start **/
	public static final String TYPE_FRIEND = "Friend";
	/**
	 * These strings are compared case-sensitively in setInt_Type. TYPE_ATTITUDE has no int code
	 * there, so an "Attitude" type maps to UNKNOWN.
	 */
	public static final String TYPE_VISITOR = "Visitor";
	public static final String TYPE_CHAT = "Chat";
	public static final String TYPE_SYSTEM = "System";
	public static final String TYPE_COMMENT = "Comment";
	public static final String TYPE_ATTITUDE = "Attitude";
	public static final String TYPE_CARD = "Card";
	/** 菜单消息类型的STRING表现 end **/

	/*************************************************************
	 * KEY
	 *************************************************************/
	private int id;
	private int user_id;
	private long timestamp;
	private int badge;
	private String title;
	private String content;
	private String type;
	private int target_id;
	private String timestamp_str;
	private String image;
	private boolean is_star;
	private String sex;
	/** 单个字符串，用于Visitor等 */
	private String single_str;
	/** 用于将String类型的type转换为int，方便比较转换 */
	private int int_type;
	/**
	 * Stays null unless the parsed JSON has an extra key and parsing it succeeds. copyMenuMsg can
	 * make two messages hold the same extra instance.
	 */
	private MenuMsgExtra extra = null;

	/************************************************************
	 * 接口函数，条款
	 ************************************************************/

	/**
	 * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
	 * 
	 * 调用该方法进行逻辑清除，释放对象内存块(注意：只是 {@link MenuMsg} 本身的内存块)
	 */
	public void clear() {
		// Clears the extra in place, so any other message sharing this instance through
		// copyMenuMsg sees it emptied too.
		if (extra != null)
			extra.clear();
	}

	/**
	 * 用于类似Feed之类的，同一类型的条目，合并一条信息时复制
	 * 
	 * @param msg
	 *            {@link MenuMsg}
	 */
	public void copyMenuMsg(MenuMsg msg) {
		// Copies id, user_id, timestamp, badge, title, content, type, target_id, timestamp_str and
		// image; sex, is_star and single_str keep this object's earlier values.
		id = msg.getId();
		user_id = msg.getUser_id();
		timestamp = msg.getTimestamp();
		badge = msg.getBadge();
		title = msg.getTitle();
		content = msg.getContent();
		// Goes through setType rather than the field, so int_type is recomputed along with type.
		setType(msg.getType());
		target_id = msg.getTarget_id();
		timestamp_str = msg.getTimestamp_str();
		image = msg.getImage();
		// 两个类型都相同，就不用担心寻址时类型转换错误
		extra = msg.getExtra();
	}

	/************************************************************
	 * 取得/设置
	 ************************************************************/
	public MenuMsgExtra getExtra() {
		return extra;
	}

	public void setExtra(MenuMsgExtra extra) {
		this.extra = extra;
	}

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

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		// type and int_type stay in step only when type is changed through this setter.
		this.type = type;
		setInt_Type(type);
	}

	public int getTarget_id() {
		return target_id;
	}

	public void setTarget_id(int target_id) {
		this.target_id = target_id;
	}

	public String getTimestamp_str() {
		return timestamp_str;
	}

	public void setTimestamp_str(String timestamp_str) {
		this.timestamp_str = timestamp_str;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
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

	public String getSingle_str() {
		return single_str;
	}

	public void setSingle_str(String single_str) {
		this.single_str = single_str;
	}

	public int getInt_type() {
		return int_type;
	}

	/**
	 * 用于将String类型的type转换为数值表达并保存
	 */
	private void setInt_Type(String type) {
		// Example: "Chat" gives CHAT (3) and "Card" gives CARD (6). Null or "" gives UNKNOWN (-1)
		// via TextUtils.isEmpty, and so does any other spelling such as "chat", since equals is
		// case-sensitive.
		Logcat.i(tag, "set MenuMsg type:" + type);
		if (TextUtils.isEmpty(type))
			int_type = UNKNOWN;
		else if (type.equals(TYPE_CHAT))
			int_type = CHAT;
		else if (type.equals(TYPE_COMMENT))
			int_type = COMMENT;
		else if (type.equals(TYPE_FRIEND))
			int_type = FRIEND;
		else if (type.equals(TYPE_SYSTEM))
			int_type = SYSTEM;
		else if (type.equals(TYPE_VISITOR))
			int_type = VISITOR;
		else if (type.equals(TYPE_CARD))
			int_type = CARD;
		else
			int_type = UNKNOWN;
	}

	/************************************************************
	 * 功能函数
	 ************************************************************/
	/**
	 * 从Json格式的String来创建 {@link MenuMsg}及其派生类
	 * 
	 * @param json
	 *            {@link String} Json(模式1)
	 * @return 成功或失败
	 * @throws JSONException
	 *             打印异常堆栈后抛出
	 */
	public boolean createMenuMsgFromJson(String json) throws JSONException {
		try {
			// Required keys are read with get calls that throw JSONException when absent. sex,
			// is_star, single_str and extra are guarded by has and keep their current values when
			// absent.
			JSONObject jsonObject = new JSONObject(json);
			setId(jsonObject.getInt(KEY_ID));
			setUser_id(jsonObject.getInt(KEY_USER_ID));
			setTimestamp(jsonObject.getLong(KEY_TIMESTAMP));
			setBadge(jsonObject.getInt(KEY_BADGE));
			setTitle(jsonObject.getString(KEY_TITLE));
			setContent(jsonObject.getString(KEY_CONTENT));
			// type must be set before the extra branch, because the switch below reads the
			// int_type that this call derives.
			setType(jsonObject.getString(KEY_TYPE));
			setTarget_id(jsonObject.getInt(KEY_TARGET_ID));
			setTimestamp_str(jsonObject.getString(KEY_TIMESTAMP_STR));
			setImage(jsonObject.getString(KEY_IMAGE));
			if (jsonObject.has(KEY_SEX))
				setSex(jsonObject.getString(KEY_SEX));
			if (jsonObject.has(KEY_IS_STAR))
				setIs_star(jsonObject.getBoolean(KEY_IS_STAR));
			if (jsonObject.has(KEY_SINGLE_STR))
				setSingle_str(jsonObject.getString(KEY_SINGLE_STR));
			if (jsonObject.has(KEY_EXTRA)) {
				// 临时类，用于构建派生类实例
				MenuMsgExtra extra_tmp = null;
				// Friend and Visitor share the list-based extra, Chat and System share the push
				// title/content extra, and Comment has its own; Card and unknown types have none.
				switch (int_type) {
				case FRIEND:
					extra_tmp = new MenuMsgExtra_FriendVisitor();
					break;
				case VISITOR:
					extra_tmp = new MenuMsgExtra_FriendVisitor();
					break;
				case CHAT:
					extra_tmp = new MenuMsgExtra_SystemChat();
					break;
				case SYSTEM:
					extra_tmp = new MenuMsgExtra_SystemChat();
					break;
				case COMMENT:
					extra_tmp = new MenuMsgExtra_Comment();
					break;
				default:
					Logcat.i(tag, "unknown type!" + int_type);
					// Returns false only here, for a Card or unknown type that carries an extra.
					// The fields already set above stay on this object, and MenuMsgFeed then does
					// not store it.
					return false;
				}
				// 成功才进一步赋值，失败则引起外层函数处理
				if (extra_tmp != null) {
					// getString hands the nested extra value over as JSON text, which the subclass
					// parses again: an array for Friend/Visitor and an object for the others.
					extra_tmp.createExtraFromJson(jsonObject.getString(KEY_EXTRA));
					// 成功才赋值
					extra = extra_tmp;
				}
			}
		} catch (JSONException e) {
			// The exception is printed and then rethrown, so a caller never gets false for
			// malformed JSON or a missing required key.
			e.printStackTrace();
			throw e;
		}

		// Reached when every required key parsed and either no extra was present or it parsed
		// under a known type.
		return true;
	}
}
