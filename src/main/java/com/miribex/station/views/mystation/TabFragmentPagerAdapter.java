package com.miribex.station.views.mystation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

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
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
