package com.miribex.station.activity;

import android.app.Activity;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 显示网络图片的界面的基类
 */
public class BaseActivity extends Activity {
	/** 图片加载 **/
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/** 图片显示选项 **/
	protected DisplayImageOptions options = null;

	/**
	 * 初始化图片显示选项：内存缓存，cacheOnDisc为true时同时缓存到SD卡
	 */
	protected void initBitmapOptions(boolean cacheOnDisc) {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc(cacheOnDisc)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
