package com.miribex.station.bean.menu;

import org.json.JSONException;

/**
 * 消息的扩展对象，是所有扩展数据的基本父类
 * 
 */
public abstract class MenuMsgExtra {

	/**
	 * 从Json格式的String来创建 {@link MenuMsgExtra}及其派生类
	 * 
	 * @param json
	 *            {@link String} Json(模式2)
	 * @throws JSONException
	 *             Json解析失败时抛出
	 */
	public abstract void createExtraFromJson(String json) throws JSONException;

	/**
	 * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
	 * 
	 * 调用该方法进行逻辑清除，释放对象内存块(注意：只是 {@link MenuMsgExtra}及其派生类本身的内存块)
	 */
	public abstract void clear();
}
