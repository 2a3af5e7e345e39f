/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the second list
 * variant, which the comment list declares in its layout. Its caller uses it exactly as a
 * PullToRefreshListView (setMode BOTH, setAdapter, addFootView, OnRefreshListener2 for pull down
 * and pull up, onRefreshComplete), so it is one. A stand-in written from the app's callers, not
 * the original code.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshListView2 extends PullToRefreshListView {

	public PullToRefreshListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
