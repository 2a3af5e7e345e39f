/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the labels of
 * the refreshing header, as returned by PullToRefreshBase.getLoadingLayoutProxy(). A stand-in
 * written from the app's callers, not the original code.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** A second line under the header's loading text, e.g. the time of the last update. */
	void setLastUpdatedLabel(CharSequence label);
}
