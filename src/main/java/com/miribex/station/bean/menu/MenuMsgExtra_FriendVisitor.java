/*
 * Parses the extra of a Friend or Visitor message, a JSON array of person objects, into a list of
 * AcquaintanceEntity, one per element in array order.
 */
package com.miribex.station.bean.menu;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link MenuMsg} 类型为Friend或者Visitor时所使用的对应扩展 {@link MenuMsgExtra}的派生类
 * 
 */
public class MenuMsgExtra_FriendVisitor extends MenuMsgExtra {

	/** 打印Log所用 */
	private static final String tag = MenuMsgExtra_FriendVisitor.class.getSimpleName();

	/*************************************************************
	 * KEY
	 *************************************************************/
	/** 社员列表(可能是好友、访客，根据type来区分) value:{@link AcquaintanceEntity } */
	private List<AcquaintanceEntity> extraList = new ArrayList<AcquaintanceEntity>();

	/*************************************************************
	 * 构造函数
	 *************************************************************/
	public MenuMsgExtra_FriendVisitor() {
		super();
	}

	/*************************************************************
	 * GETTER AND SETTER
	 *************************************************************/
	public List<AcquaintanceEntity> getExtraList() {
		// Returns the live list, not a copy, so changes made by the caller show up here.
		return extraList;
	}

	public void setExtraList(List<AcquaintanceEntity> extraList) {
		this.extraList = extraList;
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
		JSONArray jsonArray = new JSONArray(json);
		// Entries are appended to whatever the list already holds, so a second call adds to the
		// first call's entries. If an element fails to parse, JSONException stops the loop and the
		// entries added before it stay in the list.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			AcquaintanceEntity obj_tmp = new AcquaintanceEntity();
			obj_tmp.createExtraFromJson(jsonObject.toString());
			extraList.add(obj_tmp);
		}
		Log.i(tag, "success:MenuMsgExtra_FriendVisitor.createExtraFromJson()");
	}

	/**
	 * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
	 * 
	 * 调用该方法进行逻辑清除，释放对象内存块(注意：只是 {@link MenuMsgExtra}派生类本身的内存块)
	 */
	@Override
	public void clear() {
		// Empties the list without clearing each entry.
		extraList.clear();
	}

}
