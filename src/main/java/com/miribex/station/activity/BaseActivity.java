package com.miribex.station.activity;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示网络图片的界面的基类
 */
public class BaseActivity extends Activity {
	/** 图片加载 **/
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * 子类在onCreate中调用；它们显示图片时不带显示选项，故无事可做
	 */
	protected void initBitmapOptions(boolean cacheOnDisc) {
	}
}
