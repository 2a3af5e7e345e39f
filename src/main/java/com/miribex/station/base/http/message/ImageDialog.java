/*
 * Shows photos full screen inside a dialog. A ViewPager gets one ImageView per photo, the shared
 * ImageLoader loads each photo's URL into it with the options built in the constructor, and a tap
 * on any image dismisses the dialog. The one-URL constructor wraps the URL in a one-item list, so
 * both constructors feed the same pager.
 */
package com.miribex.station.base.http.message;

import java.util.ArrayList;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miribex.station.bean.PhotoInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 全屏显示大图：一张图，或一组图从指定位置开始左右滑动查看。点击图片关闭。
 */
public class ImageDialog extends Dialog {
	private ArrayList<PhotoInfo> photoInfos = null;
	private int startPosition = 0;
	private DisplayImageOptions options = null;

	/**
	 * 显示一张图
	 * @param url 图片地址
	 */
	public ImageDialog(Context context, String url) {
		// singlePhoto is static because arguments to this(...) run before the object exists and
		// may not use instance members.
		this(context, singlePhoto(url), 0);
	}

	/**
	 * 显示一组图
	 * @param photoInfos 图片
	 * @param startPosition 先显示的图片位置
	 */
	public ImageDialog(Context context, ArrayList<PhotoInfo> photoInfos, int startPosition) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.photoInfos = photoInfos;
		this.startPosition = startPosition;
		// Photos are cached in memory and on disc, decoded with power-of-two sampling, and stored
		// as RGB_565, which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private static ArrayList<PhotoInfo> singlePhoto(String url) {
		ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
		PhotoInfo photoInfo = new PhotoInfo();
		photoInfo.setImageUrl(url);
		list.add(photoInfo);
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPager viewPager = new ViewPager(getContext());
		viewPager.setAdapter(new PhotoPagerAdapter());
		// This must come after setAdapter, since the pager has no items before that and the call
		// would have no effect.
		viewPager.setCurrentItem(startPosition);
		setContentView(viewPager);
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoInfos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// The view is added to the container and also returned as the page's key;
			// isViewFromObject matches the two by identity and destroyItem removes the same view.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(photoInfos.get(position).getImageUrl(),
					imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
