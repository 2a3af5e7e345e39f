/*
 * Serves a fixed array of fragments as the pages of a ViewPager, in array order, and lets a pager
 * nested in another pager's page finish its update without crashing.
 */
package com.miribex.station.views.mystation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * ViewPager的页面适配器，页面为构造时传入的fragment数组，按数组顺序排列
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

	private Fragment[] fragments;

	public TabFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// The base adapter asks for a page only when no fragment for that position is already in
		// the manager, so the array order must stay fixed once pages are shown.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/**
	 * A pager inside a page of another pager shares the activity's fragment manager, and the
	 * outer pager measures each page as it adds it, while its own transaction still runs. The
	 * inner pages' transaction is then committed but cannot run at once: the running execution
	 * takes it up.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		try {
			super.finishUpdate(container);
		} catch (IllegalStateException e) {
			// Recursive entry to executePendingTransactions: already committed
		}
	}
}
