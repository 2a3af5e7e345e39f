/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the
 * pull-to-refresh ScrollView. The child declared inside it in XML goes into the ScrollView. A
 * stand-in written from the app's callers, not the original code.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		// With no child this gives true, where the library gives false.
		if (child == null) {
			return true;
		}
		int visibleHeight = scrollView.getHeight() - scrollView.getPaddingTop()
				- scrollView.getPaddingBottom();
		return scrollView.getScrollY() >= child.getHeight() - visibleHeight;
	}
}
