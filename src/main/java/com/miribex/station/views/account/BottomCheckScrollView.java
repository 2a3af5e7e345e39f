/*
 * Reports, through an optional listener, when the content has been scrolled exactly to its bottom
 * edge.
 */
package com.miribex.station.views.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 控制是否滚到了底部
 *
 */
public class BottomCheckScrollView extends ScrollView {

	public BottomCheckScrollView(Context context) {
		super(context);
	}

	public BottomCheckScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomCheckScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public interface ScrollBottomListener {

		void onScrollEnded();

	}
	
	private ScrollBottomListener scrollBottomListener = null;

	/**
	 * 设置是否已到底部的监听，如果设置了，则会在滚到底部时自动回调，外部再去判断是否加载下一页以及是否终止下一页加载
	 * @param scrollBottomListener
	 */
	public void setScrollEndListener(ScrollBottomListener scrollBottomListener) {
		this.scrollBottomListener = scrollBottomListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		View contentView = getChildAt(getChildCount() - 1);
		// Remaining content below the viewport, so the last child must exist; e.g. child bottom
		// 2000, height 800 and scrollY 1200 give 0 and fire the listener, while scrollY 1199 gives
		// 1 and does not.
		int distance = contentView.getBottom() - (getHeight() + getScrollY());
		if (distance == 0) 
			if (scrollBottomListener != null)
				scrollBottomListener.onScrollEnded();
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
