/*
 * Binds a list of photos to rows with a square thumbnail and its creation time, plus, when the
 * photo belongs to a post, the post's group, text, capped view and comment counts and a grid of
 * visitor avatars. The constructor derives the thumbnail size and the avatar column count from the
 * screen width once; both are used on every bind and passed to the detail screen. A thumbnail tap
 * opens an ImageDialog over the whole photo list, an avatar tap switches to that user's profile,
 * and a row tap switches to the post's detail fragment. Navigation only happens when the context
 * is a StationMainActivity.
 */
package com.miribex.station.views.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.mystation.CommentVisitorAdapter;
import com.miribex.station.views.mystation.detail.DongTaiDetailFragment;

import java.util.ArrayList;

public class InfoPhotoAdapter extends BaseAdapter {
	/**
	 * Avatar cell size in dp, used with SPACE_SIZE to work out how many avatars fit side by side.
	 */
	private static final int IMAGE_SIZE = 40; //dp
	private static final int SPACE_SIZE = 1;  //dp
	private static final String TAG = InfoPhotoAdapter.class.getSimpleName();

	private Activity mContext = null;//父activity
	private ArrayList<PhotoInfo> photoInfos = null; //类属图片数据
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;
	protected DisplayImageOptions optionsRound = null;
	
	private ImageDialog imageDialog = null; //显示大图类
	
	/**
	 * Thumbnail edge length in pixels: the screen width minus the Utils.dip2px value for 50.
	 */
	private int imageWidth; //图片大小
	/**
	 * How many avatar cells of IMAGE_SIZE with SPACE_SIZE gaps fit across imageWidth; the grid
	 * itself uses one or two columns fewer.
	 */
	private int visitorNum; //访问个数
	

	public InfoPhotoAdapter(Activity context, ArrayList<PhotoInfo> photoInfos){
		this.mContext = context;
		this.photoInfos = photoInfos;
		this.imageWidth = mContext.getWindowManager().getDefaultDisplay().getWidth() - Utils.dip2px(mContext, 50);
		// Adding one gap to the width allows for n cells needing only n-1 gaps between them; e.g.
		// if imageWidth is 930 and Utils.dip2px gives 3 for SPACE_SIZE and 120 for IMAGE_SIZE,
		// integer division gives (930+3)/(120+3) = 7.
		this.visitorNum = (imageWidth + Utils.dip2px(context, SPACE_SIZE)) / (Utils.dip2px(context, IMAGE_SIZE) + Utils.dip2px(context, SPACE_SIZE));
		this.initImageOptions();
	}
	
	/**
	 * Builds two option sets: options for thumbnails, with a stub image while loading, for empty
	 * URIs and on failure, plus memory and disc caching; and optionsRound for avatars, with the
	 * default avatar for those cases and rounded corners. Both decode subsampled into RGB_565.
	 */
	private void initImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_stub)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
		
		optionsRound = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_avatar_icon)
		.showImageForEmptyUri(R.drawable.default_avatar_icon)
		.showImageOnFail(R.drawable.default_avatar_icon)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(10)) //圆角为10
		.build();
	}

	@Override
	public int getCount() {
		return photoInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the photo records rather than the position, and they are also what the
		// bind log prints.
		return photoInfos.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		Logcat.i(TAG, "create view -- position:" + position + "; photo id:" + getItemId(position));
		
		//获得类属照片信息
		final DongTaiInfo dongTaiInfo = photoInfos.get(position).getDongTaiInfo();
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.info_photo_item_layout, null);
			holder.groupNameTextView = (TextView)convertView.findViewById(R.id.tv_group_name);
			holder.locationImageView = (ImageView)convertView.findViewById(R.id.im_location_mark);
			holder.timeTextView = (TextView)convertView.findViewById(R.id.tv_time_tip);

			holder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
			holder.imageView = (ImageView)convertView.findViewById(R.id.im_picture_item);
			holder.numTextView = (TextView)convertView.findViewById(R.id.tv_view_num_detail);
			holder.commentTextView = (TextView)convertView.findViewById(R.id.tv_commemt_num_detail);
			holder.viewsGridView = (GridView)convertView.findViewById(R.id.gview_views_detail);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		//时间显示
		holder.timeTextView.setText(photoInfos.get(position).getCreateTimeStr());
		
		// A photo without a post has a null DongTaiInfo and takes the else branch, which resets
		// what this branch sets.
		if (dongTaiInfo != null) {
			//组显示
			holder.groupNameTextView.setText(dongTaiInfo.getGroupName());
			
			//评论内容
			holder.contentTextView.setVisibility(View.VISIBLE);
			holder.contentTextView.setText(dongTaiInfo.getContent());
			
			//查看个数显示
			if (dongTaiInfo.getViewsCount() > 99) {
				// Counts above 99 are shown as "99+" (e.g. 150 views); 99 and below are shown as
				// plain numbers.
				holder.numTextView.setText("99+");
			} else {
				holder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			}
			
			//评论个数
			if (dongTaiInfo.getCommentsCount() > 99) {
				holder.commentTextView.setText("99+");
			} else {
				holder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			}
			
			//浏览个数
			if (dongTaiInfo.getViewsCount() > 0) {
				// The avatar grid is shown only when the post has at least one view.
				holder.viewsGridView.setVisibility(View.VISIBLE);
				// Above 100 views or comments, two columns are dropped instead of one: with
				// visitorNum 7 that gives 5 columns rather than 6.
				if (dongTaiInfo.getViewsCount() > 100 || dongTaiInfo.getCommentsCount() > 100) {
					//view number减一，将+99图标去掉
					holder.viewsGridView.setNumColumns(visitorNum - 2);
				} else {
					holder.viewsGridView.setNumColumns(visitorNum - 1);
				}
				
				//设置点击事件
				holder.viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This position is the tapped avatar cell in the grid, not the row, and it
						// indexes the post's visitor list.
						int userId = dongTaiInfo.getViewInfos().get(position).getId();
						enterPersonalInfo(userId);
					}
				});
			} else {
				holder.viewsGridView.setVisibility(View.GONE);
			}
			
			// A new adapter is set on every bind, even when the grid is hidden, so a recycled grid
			// never keeps the previous row's avatars; it receives the rounded avatar options and
			// visitorNum - 2.
			CommentVisitorAdapter commentVisitorAdapter = new CommentVisitorAdapter(mContext, 
					dongTaiInfo.getViewInfos(), imageLoader, optionsRound, visitorNum - 2, 0);
			holder.viewsGridView.setAdapter(commentVisitorAdapter);
			
			// The listener captures this row's post, so it is replaced on each bind; the detail
			// screen opens without the input method.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mContext instanceof StationMainActivity)
						enterDongTaiDetail(dongTaiInfo, false);
				}
			});
		} else {
			holder.contentTextView.setVisibility(View.GONE); //Photo不存在类属，将评论、查看等置不可见
			// A recycled row may still show another photo's post: clear its texts, avatars and tap.
			holder.groupNameTextView.setText("");
			holder.numTextView.setText("");
			holder.commentTextView.setText("");
			holder.viewsGridView.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		}
		
		// 图片浏览
		holder.imageView = (ImageView) convertView.findViewById(R.id.im_picture_item);
		// Forces a square thumbnail imageWidth pixels on each side, e.g. 930 by 930 with the
		// numbers above.
		holder.imageView.getLayoutParams().width = imageWidth;
		holder.imageView.getLayoutParams().height = imageWidth;
		imageLoader.displayImage(photoInfos.get(position).getThumbUrl(), holder.imageView, options);
		
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the captured row position, so the dialog opens at this row's photo.
				openImageShow(position);
			}
		});
		
		return convertView;
	}
	
	private final class ViewHolder{
		TextView timeTextView;          //时间显示
		TextView groupNameTextView;
		ImageView locationImageView;
		TextView contentTextView;
		ImageView imageView;
		TextView numTextView;
		TextView commentTextView;
		GridView viewsGridView;
	}
	
	
	/**
	 * Builds the profile fragment with the current fragment as its predecessor, swaps to it and
	 * records the avatar-tap event; any other context does nothing.
	 */
	private void enterPersonalInfo(int userId) {
		if (mContext instanceof StationMainActivity) {
			StationMainActivity stationMainActivity = (StationMainActivity) mContext;
			BaseFragment currentFragment = stationMainActivity.getCurrentFragment();
			StationMyInfo stationMyInfo = new StationMyInfo(userId, currentFragment);
			stationMainActivity.switchContent(currentFragment, stationMyInfo);
			
			UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
		}
	}
	
	/**
	 * Passes the post both by id and as a serialized object, along with the sizes computed here;
	 * the detail screen gets visitorNum + 1, e.g. 8 when 7 fit here.
	 */
	private void enterDongTaiDetail(DongTaiInfo dongTaiInfo, boolean isShowInputMethod) {
		if (mContext instanceof StationMainActivity) {
			StationMainActivity stationMainActivity = (StationMainActivity) mContext;
			BaseFragment currentFragment = stationMainActivity.getCurrentFragment();
			
			DongTaiDetailFragment fragment = new DongTaiDetailFragment();
			fragment.setLastFragment(currentFragment);
			Bundle b = new Bundle();
			b.putInt("post_id", dongTaiInfo.getId());
			b.putSerializable("dongtai", dongTaiInfo);
			b.putInt("imageWidth", imageWidth);
			b.putInt("visitorNum", visitorNum + 1);
			b.putBoolean("isShowInputMethod", isShowInputMethod);
			fragment.setArguments(b);
			stationMainActivity.switchContent(currentFragment, fragment);
		}
	}
	
	/**
	 * 显示大图
	 * @param position 图片位置
	 */
	private void openImageShow(int position) {
		// Cancels any dialog this adapter opened earlier, so at most one of its dialogs is open at
		// a time.
		if (imageDialog != null) {
			imageDialog.cancel();
			imageDialog = null;
		}
		imageDialog = new ImageDialog(mContext, photoInfos, position);
		imageDialog.show();
	}
}
