/*
 * Holds the extra of a System or Chat message: a push title and push content read from the
 * feed_title and feed_content keys of one JSON object.
 */
package com.miribex.station.bean.menu;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link MenuMsg} 类型为System或者Chat时所使用的对应扩展 {@link MenuMsgExtra}的派生类
 * 
 */
public class MenuMsgExtra_SystemChat extends MenuMsgExtra {

	/** 打印Log所用 */
	private static final String tag = MenuMsgExtra_SystemChat.class.getSimpleName();

	/*************************************************************
	 * KEY
	 *************************************************************/
	/** 系统消息的推送题目 */
	private String push_title;
	/** 系统消息的推送内容 */
	private String push_content;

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

	/**
	 * 从Json格式的String来创建 {@link MenuMsgExtra}及其派生类
	 * 
	 * @param json
	 *            {@link String} Json(模式1)
	 * @throws JSONException
	 *             Json解析失败时抛出
	 */
	@Override
	public void createExtraFromJson(String json) throws JSONException {
		// Both keys are required here, unlike in MenuMsgExtra_Comment. A missing one throws
		// JSONException, and if feed_content is the missing one, push_title already holds its new
		// value.
		JSONObject jsonObject = new JSONObject(json);
		setPush_title(jsonObject.getString(MenuMsg.KEY_FEED_TITLE));
		setPush_content(jsonObject.getString(MenuMsg.KEY_FEED_CONTENT));
		// Logs the whole input JSON and both parsed values.
		Log.i(tag, "success:MenuMsgExtra_SystemChat.createExtraFromJson(" + json + ")--\r\n"
				+ "Feed_title:" + push_title + ";Feed_content:" + push_content);
	}

	/**
	 * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
	 * 
	 * 调用该方法进行逻辑清除，释放对象内存块(注意：只是 {@link MenuMsgExtra}派生类本身的内存块)
	 */
	@Override
	public void clear() {
		// Both fields go back to null, the same state as a new object.
		push_title = null;
		push_content = null;
	}
}
