/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the
 * pull-to-refresh ListView. A stand-in written from the app's callers, not the original code.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// This list gets none of the XML attributes; the library builds its list with them all.
		return new ListView(context);
	}

	@Override
	protected int getFooterCount() {
		return getRefreshableView().getFooterViewsCount();
	}

	/** Adds a footer view under the list's items (the app's "load more" rows). */
	public void addFootView(View view) {
		getRefreshableView().addFooterView(view);
	}

	public void setSelection(int position) {
		getRefreshableView().setSelection(position);
	}
}
