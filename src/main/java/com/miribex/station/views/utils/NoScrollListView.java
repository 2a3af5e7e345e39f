/*
 * List that measures tall enough for every row, so it never scrolls itself and an enclosing scroll
 * view shows it whole.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 不滚动的ListView：按全部行的高度测量，用于放在ScrollView中（系统消息列表）
 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The mode takes the top two bits of the spec, so the size is shifted right to fit the
		// remaining bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
