/*
 * Holds one person entry from the list carried in a Friend or Visitor message extra: an id, a
 * thumbnail string, a sex string and a star flag. MenuMsgExtra_FriendVisitor creates one of these
 * for each array element and fills it through createExtraFromJson, which reads all four keys from
 * a single JSON object.
 */
package com.miribex.station.bean.menu;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访客列表中，依赖模式2的LIST格式的单个json对象对应的扩展类 {@link AcquaintanceEntity}
 */
public class AcquaintanceEntity extends MenuMsgExtra {

	/** 打印Log所用 */
	private static final String tag = AcquaintanceEntity.class.getSimpleName();

	/*************************************************************
	 * KEY
	 *************************************************************/
	private int id;
	private String thumb;
	private String sex;
	private boolean is_star;

	/*************************************************************
	 * 构造函数
	 *************************************************************/
	public AcquaintanceEntity() {
		super();
	}

	/*************************************************************
	 * GETTER AND SETTER
	 *************************************************************/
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

	public boolean isIs_star() {
		return is_star;
	}

	public void setIs_star(boolean is_star) {
		this.is_star = is_star;
	}

	/**
	 * 从Json格式的String来创建 {@link MenuMsgExtra}及其派生类
	 * 
	 * @param json
	 *            {@link String} Json(模式2)
	 * @throws JSONException
	 *             Json解析失败时抛出
	 */
	@Override
	public void createExtraFromJson(String json) throws JSONException {
		// All four keys are required. A missing key makes the matching get call throw
		// JSONException, and any fields set before that call keep their new values.
		JSONObject jsonObject = new JSONObject(json);
		setId(jsonObject.getInt(MenuMsg.KEY_ID));
		setThumb(jsonObject.getString(MenuMsg.KEY_THUMB));
		setSex(jsonObject.getString(MenuMsg.KEY_SEX));
		setIs_star(jsonObject.getBoolean(MenuMsg.KEY_IS_STAR));
		Log.i(tag, "success:AcquaintanceEntity.createExtraFromJson()");
	}

	/**
	 * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
	 * 
	 * 调用该方法进行逻辑清除，释放对象内存块(注意：只是 {@link MenuMsgExtra}及其派生类本身的内存块)
	 */
	@Override
	public void clear() {
		// Only the two string fields are dropped; id and is_star keep their values.
		thumb = null;
		sex = null;
	}
}
