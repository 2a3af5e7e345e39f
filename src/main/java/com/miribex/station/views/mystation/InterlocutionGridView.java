/*
 * A grid of answer options that measures tall enough for all its rows, so an enclosing scroll view
 * does the scrolling.
 */
package com.miribex.station.views.mystation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 问答选项的GridView：按全部内容的高度测量，不自己滚动
 */
public class InterlocutionGridView extends GridView {

	public InterlocutionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The top two bits of a measure spec hold the mode, so the size is shrunk to fit the
		// remaining bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
