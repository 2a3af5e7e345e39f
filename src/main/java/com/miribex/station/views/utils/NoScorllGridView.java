/*
 * Grid that measures tall enough for every row, so it never scrolls itself and an enclosing list
 * row or scroll view shows it whole.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 不滚动的GridView：按全部内容的高度测量，用于放在ListView的行或ScrollView中
 */
public class NoScorllGridView extends GridView {

	public NoScorllGridView(Context context, AttributeSet attrs) {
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
