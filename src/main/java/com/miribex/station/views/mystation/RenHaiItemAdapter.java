/*
 * Shows users from a shared list as rows of two circular avatars with a name, a meet-count line
 * and an optional star badge. getView maps each row position to list index position*2 for the left
 * cell and position*2+1 for the right cell, and hides whichever half has no user. Each avatar is
 * loaded through the Universal Image Loader with one set of display options built in the
 * constructor. Tapping an avatar, when the host activity is a StationMainActivity, opens a
 * StationMyInfo for that user from the current fragment and logs a Umeng event. The adapter keeps
 * the caller's list reference rather than copying it, so later changes to that list show up on the
 * next bind.
 */
package com.miribex.station.views.mystation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.List;

public class RenHaiItemAdapter extends BaseAdapter {

	private Activity mContext = null;
	private List<UserInfo> renhaiInfos = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in the constructor and passed to every displayImage call, so all avatars share
	 * the default avatar for loading, empty URIs and failures, and are decoded as RGB_565, which
	 * uses two bytes per pixel instead of four for ARGB_8888.
	 */
	protected DisplayImageOptions options = null;

	/**
	 * Holds the StationMyInfo made by the most recent avatar tap from either cell; each tap
	 * replaces it with a new instance.
	 */
	private StationMyInfo stationMyInfo = null;

	public RenHaiItemAdapter(Activity context, List<UserInfo> renhaiInfos) {
		mContext = context;

		this.renhaiInfos = renhaiInfos;

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.dongtai_default_avatar) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.dongtai_default_avatar) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.dongtai_default_avatar) // 设置图片加载或解码过程中发生错误显示的图片
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.displayer(new CircularBitmapDisplayer()) //圆形头像.
				.build(); // 构建完成

	}

	/**
	 * Caches the eight child views of one row so findViewById runs only when a row is first
	 * inflated; a recycled row gets its holder back from the view tag.
	 */
	private final class ViewHolder {
		ImageView leftAvatarImageView;
		TextView leftNameTextView;
		TextView leftMeetingsTextView;
		ImageView leftStarImageView;

		ImageView rightAvatarImageView;
		TextView rightNameTextView;
		TextView rightMeetingsTextView;
		ImageView rightStarImageView;
	}

	@Override
	public int getCount() {

		// The list always has six rows, and each row holds two users. It can show at most twelve
		// entries however long renhaiInfos is; a row or half with no user is hidden.
		return 6;
		// 始终显示六个.
	}

	@Override
	public Object getItem(int position) {
		// Returns the entry at the row position itself, not at the position*2 or position*2+1
		// indexes that getView reads for that row.
		return renhaiInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.renhai_item_detail_layout, null);

			viewHolder.leftAvatarImageView = (ImageView) convertView.findViewById(R.id.im_left_avatar);
			viewHolder.leftStarImageView = (ImageView) convertView.findViewById(R.id.im_left_star);
			viewHolder.leftNameTextView = (TextView) convertView.findViewById(R.id.tv_left_name);
			viewHolder.leftMeetingsTextView = (TextView) convertView.findViewById(R.id.tv_left_meetings);

			viewHolder.rightAvatarImageView = (ImageView) convertView.findViewById(R.id.im_right_avatar);
			viewHolder.rightStarImageView = (ImageView) convertView.findViewById(R.id.im_right_star);
			viewHolder.rightNameTextView = (TextView) convertView.findViewById(R.id.tv_right_name);
			viewHolder.rightMeetingsTextView = (TextView) convertView.findViewById(R.id.tv_right_meetings);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 每一行有两个数据,一左,一右.
		 */
		// 左边,索引为 position * 2
		if (renhaiInfos.size() > (position * 2)) {
			// Set back to visible because a recycled row may have been hidden by the else branch
			// below. Example with five users: row 2 reads index 4 on the left and finds no index
			// 5, so its right half is hidden; rows 3 to 5 have no left user and are hidden whole.
			convertView.setVisibility(View.VISIBLE);
			final UserInfo leftUserInfo = renhaiInfos.get(position * 2);
			imageLoader.displayImage(leftUserInfo.getAvatar_small(), viewHolder.leftAvatarImageView, options);

			// Star badges choose their drawable by sex: only the exact string "male" gets the male
			// star and any other value gets the female star; non-star users get GONE so the badge
			// takes no space.
			if (leftUserInfo.isStar()) {
				viewHolder.leftStarImageView.setVisibility(View.VISIBLE);
				if (leftUserInfo.getSex().equals("male")) {
					viewHolder.leftStarImageView.setBackgroundResource(R.drawable.station_male_star);
				} else {
					viewHolder.leftStarImageView.setBackgroundResource(R.drawable.station_female_star);
				}
			} else {
				viewHolder.leftStarImageView.setVisibility(View.GONE);
			}
			viewHolder.leftNameTextView.setText(leftUserInfo.getScreen_name());
			// meet_count is a format string that takes the user's meet count as its argument.
			String meetCountStr = mContext.getResources().getString(R.string.meet_count);
			meetCountStr = String.format(meetCountStr, leftUserInfo.getOther_meet_count());
			Spannable spanString = new SpannableString(meetCountStr);
			// The span runs from the third character up to, but not including, the last one; for a
			// seven-character string that is indexes 2 to 5.
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 2, meetCountStr.length() - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.leftMeetingsTextView.setText(meetCountStr);
			viewHolder.leftAvatarImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new listener is set on every bind and captures the final leftUserInfo, so
					// a recycled row opens the user it shows now; outside StationMainActivity a
					// tap does nothing.
					if (mContext instanceof StationMainActivity) {
						StationMainActivity stationMainActivity = (StationMainActivity) mContext;
						BaseFragment baseFragment = stationMainActivity.getCurrentFragment();
						if (stationMyInfo != null) {
							stationMyInfo = null;
						}
						stationMyInfo = new StationMyInfo(leftUserInfo.getId(), baseFragment);
						stationMainActivity.switchContent(baseFragment, stationMyInfo);

						UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);

					}
				}
			});

		} else {
			// With no left user the whole row, right half included, is made INVISIBLE, so it keeps
			// its height in the list.
			convertView.setVisibility(View.INVISIBLE);
		}

		// 检测还有没有下一条记录，右边
		if (renhaiInfos.size() > position * 2 + 1) {
			final UserInfo rightUserInfo = renhaiInfos.get(position * 2 + 1);
			// These three views are made visible again because a recycled row may have hidden them
			// in the else branch below.
			viewHolder.rightNameTextView.setVisibility(View.VISIBLE);
			viewHolder.rightMeetingsTextView.setVisibility(View.VISIBLE);
			viewHolder.rightAvatarImageView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(rightUserInfo.getAvatar_small(), viewHolder.rightAvatarImageView, options);
			if (rightUserInfo.isStar()) {
				viewHolder.rightStarImageView.setVisibility(View.VISIBLE);
				if (rightUserInfo.getSex().equals("male")) {
					viewHolder.rightStarImageView.setBackgroundResource(R.drawable.station_male_star);
				} else {
					viewHolder.rightStarImageView.setBackgroundResource(R.drawable.station_female_star);
				}
			} else {
				viewHolder.rightStarImageView.setVisibility(View.GONE);
			}
			viewHolder.rightNameTextView.setText(rightUserInfo.getScreen_name());

			String meetCountStr = mContext.getResources().getString(R.string.meet_count);
			meetCountStr = String.format(meetCountStr, rightUserInfo.getOther_meet_count());
			Spannable spanString = new SpannableString(meetCountStr);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 2, meetCountStr.length() - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.rightMeetingsTextView.setText(meetCountStr);

			viewHolder.rightAvatarImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mContext instanceof StationMainActivity) {
						StationMainActivity stationMainActivity = (StationMainActivity) mContext;
						BaseFragment baseFragment = stationMainActivity.getCurrentFragment();
						if (stationMyInfo != null) {
							stationMyInfo = null;
						}
						stationMyInfo = new StationMyInfo(rightUserInfo.getId(), baseFragment);
						stationMainActivity.switchContent(baseFragment, stationMyInfo);

						UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
					}
				}
			});

		} else {
			// INVISIBLE rather than GONE keeps the left cell in place when the row has only one
			// user; the star alone is GONE.
			viewHolder.rightNameTextView.setVisibility(View.INVISIBLE);
			viewHolder.rightMeetingsTextView.setVisibility(View.INVISIBLE);
			viewHolder.rightAvatarImageView.setVisibility(View.INVISIBLE);
			viewHolder.rightStarImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

}
