/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the
 * pull-to-refresh GridView. A stand-in written from the app's callers, not the original code.
 * The column count comes from android:numColumns on the view in XML (1 without it).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// Only numColumns reaches this grid; the library passes it every XML attribute.
		GridView gridView = new GridView(context);
		gridView.setNumColumns(attrs.getAttributeIntValue(NS_ANDROID, "numColumns", 1));
		return gridView;
	}
}
