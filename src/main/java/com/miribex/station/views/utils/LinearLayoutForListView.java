/*
 * Vertical layout that makes one child per adapter row, for lists placed inside a scroll view.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 用LinearLayout代替ListView（放在ScrollView中），每一行是adapter.getView生成的子view。
 * 数据变化后由调用者调用bindLinearLayout（重建全部行）或appendViews（只添加新增的行）。
 */
public class LinearLayoutForListView extends LinearLayout {

	private BaseAdapter adapter;

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * 设置adapter并按它的数据生成全部行
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		bindLinearLayout();
	}

	/**
	 * 移除已有的行，按adapter的数据重新生成全部行
	 */
	public void bindLinearLayout() {
		removeAllViews();
		appendViews();
	}

	/**
	 * 只为还没有生成的行（已有子view之后的位置）添加子view，用于加载更多
	 */
	public void appendViews() {
		// The adapter must be set first. Rows from the current child count up to the adapter's
		// count are made with no recycled view, so rows already present are not updated and rows
		// past a shrunken count stay until bindLinearLayout.
		int count = adapter.getCount();
		for (int i = getChildCount(); i < count; i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
