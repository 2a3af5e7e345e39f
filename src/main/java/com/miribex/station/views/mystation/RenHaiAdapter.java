/*
 * Lays out a list of UserInfo entries two per row, each half with a circular avatar, an optional
 * star badge, a name and a meet count. getCount turns the list size into a row count. getView maps
 * row n to entries 2n and 2n+1 and hides whichever half has no entry. Inflated rows are reused
 * through a ViewHolder kept in the view tag. Tapping an avatar opens a StationMyInfo page for that
 * user through StationMainActivity and logs a click event.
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

import java.util.ArrayList;

public class RenHaiAdapter extends BaseAdapter {

	private Activity mContext = null;
	/**
	 * Stored as passed in, not copied, so entries the caller adds to this list appear once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<UserInfo> renhaiInfos = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;

	/**
	 * Shared by the avatar listeners of every row; each tap replaces it with a new page for the
	 * tapped user.
	 */
	private StationMyInfo stationMyInfo = null;

	public RenHaiAdapter(Activity context, ArrayList<UserInfo> renhaiInfos) {
		this.mContext = context;
		this.renhaiInfos = renhaiInfos;

		// Every avatar load shows the default avatar while loading, for an empty URI and on
		// failure. Images are downsampled by powers of two, decoded as RGB_565 and drawn as
		// circles.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.dongtai_default_avatar)
				.showImageForEmptyUri(R.drawable.dongtai_default_avatar)
				
				.showImageOnFail(R.drawable.dongtai_default_avatar)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new CircularBitmapDisplayer()).build();

	}

	@Override
	public int getCount() {
		// Row count is two users per row, with at least six rows so short lists are padded with
		// empty rows, plus one row for an odd leftover user. For example, 7 users give 3 rows,
		// raised to 6, while 13 users give 6 rows plus 1 for the odd user, 7 in all.
		int pageNum = renhaiInfos.size() / 2;
		int offset = renhaiInfos.size() % 2;

		if (pageNum < 6) {
			pageNum = 6;
		} else if (offset != 0) {
			pageNum += 1;
		}
		return pageNum;
	}

	@Override
	public Object getItem(int position) {
		return renhaiInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.renhai_item_detail_layout, null);
			viewHolder.leftAvatarImageView = (ImageView) convertView
					.findViewById(R.id.im_left_avatar);
			viewHolder.leftStarImageView = (ImageView) convertView
					.findViewById(R.id.im_left_star);
			viewHolder.leftNameTextView = (TextView) convertView
					.findViewById(R.id.tv_left_name);
			viewHolder.leftMeetingsTextView = (TextView) convertView
					.findViewById(R.id.tv_left_meetings);

			viewHolder.rightAvatarImageView = (ImageView) convertView
					.findViewById(R.id.im_right_avatar);
			viewHolder.rightStarImageView = (ImageView) convertView
					.findViewById(R.id.im_right_star);
			viewHolder.rightNameTextView = (TextView) convertView
					.findViewById(R.id.tv_right_name);
			viewHolder.rightMeetingsTextView = (TextView) convertView
					.findViewById(R.id.tv_right_meetings);

			viewHolder.devideImageView = (ImageView) convertView
					.findViewById(R.id.im_devider);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each half is filled only when the list reaches that index, and hidden otherwise (the
		// whole row when it has no left user), so a recycled row keeps no former user.
		if (renhaiInfos.size() > position * 2) {

			// Undoes the INVISIBLE state a recycled row may carry from an earlier empty row.
			convertView.setVisibility(View.VISIBLE);
			viewHolder.leftAvatarImageView.setVisibility(View.VISIBLE);
			final UserInfo leftUserInfo = renhaiInfos.get(position * 2);
			imageLoader.displayImage(leftUserInfo.getAvatar_small(),
					viewHolder.leftAvatarImageView, options);

			// 显示明星图标
			if (leftUserInfo.isStar()) {
				viewHolder.leftStarImageView.setVisibility(View.VISIBLE);
				// Any sex value other than "male" gets the female star.
				if (leftUserInfo.getSex().equals("male")) {
					viewHolder.leftStarImageView.setBackgroundResource(R.drawable.station_male_star);
				} else {
					viewHolder.leftStarImageView.setBackgroundResource(R.drawable.station_female_star);
				}
			} else {
				viewHolder.leftStarImageView.setVisibility(View.GONE);
			}
			viewHolder.leftNameTextView.setText(leftUserInfo.getScreen_name());

			// meet_count is a format string filled with the user's meet count, and the formatted
			// string is what the text view shows.
			String meetCountStr = mContext.getResources().getString(R.string.meet_count);

			String meetNum = String.format(meetCountStr, leftUserInfo.getOther_meet_count());
			SpannableString spanString = new SpannableString(meetNum);

			StyleSpan span = new StyleSpan(Typeface.BOLD);

			spanString.setSpan(span, 2, meetNum.length() - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			viewHolder.leftMeetingsTextView.setText(meetNum);;

			// A new listener is set on every bind and replaces the one for the row's previous
			// user, so a tap opens the user now shown.
			viewHolder.leftAvatarImageView
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Navigation happens only when the host Activity is a
							// StationMainActivity; in any other Activity the tap does nothing.
							if (null != mContext
									&& mContext instanceof StationMainActivity) {
								
								StationMainActivity mainActivity = (StationMainActivity)mContext;
								BaseFragment currentFragment = mainActivity.getCurrentFragment();
								if(stationMyInfo != null){
									stationMyInfo = null;
								}
								
								// The page is built from the tapped user's id and the fragment now
								// shown, and switchContent then moves from that fragment to the
								// page.
								stationMyInfo = new StationMyInfo(
										leftUserInfo.getId(),currentFragment);
								mainActivity.switchContent(currentFragment, stationMyInfo);
								UmengUtils.onEvent(mContext,
										UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
							}
						}
					});
		} else {
			// With no left user there is no right one either, so the whole row is hidden but keeps
			// its height in the list.
			convertView.setVisibility(View.INVISIBLE);
		}
		
		// 如果第二个位置有数据则显示
		if (renhaiInfos.size() > position * 2 + 1) {
				final UserInfo rightUserInfo = renhaiInfos.get(position * 2 + 1);
				viewHolder.rightNameTextView.setVisibility(View.VISIBLE);
				viewHolder.rightMeetingsTextView.setVisibility(View.VISIBLE);
				viewHolder.rightAvatarImageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(rightUserInfo.getAvatar_small(),
						viewHolder.rightAvatarImageView, options);
				// 显示明星图标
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
				String meetNum = String.format(meetCountStr, rightUserInfo.getOther_meet_count());
				SpannableString spanString = new SpannableString(meetNum);
				StyleSpan span = new StyleSpan(Typeface.BOLD);
				spanString.setSpan(span, 2, meetNum.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				viewHolder.rightMeetingsTextView.setText(meetNum);
				viewHolder.rightAvatarImageView
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (null != mContext
										&& mContext instanceof StationMainActivity) {

									StationMainActivity mainActivity = (StationMainActivity)mContext;
									BaseFragment currentFragment = mainActivity.getCurrentFragment();
									
									if(stationMyInfo != null){
										stationMyInfo = null;
									}
									stationMyInfo = new StationMyInfo(
											rightUserInfo.getId(), currentFragment);
									mainActivity.switchContent(currentFragment, stationMyInfo);
									UmengUtils
											.onEvent(mContext,
													UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
								}
							}
						});
		} else {
			// INVISIBLE keeps the right half's space in the layout, while the star is removed with
			// GONE as on the non-star path.
			viewHolder.rightNameTextView.setVisibility(View.INVISIBLE);
			viewHolder.rightMeetingsTextView.setVisibility(View.INVISIBLE);
			viewHolder.rightAvatarImageView.setVisibility(View.INVISIBLE);
			viewHolder.rightStarImageView.setVisibility(View.GONE);
		}

		// 显示item分隔线
		if (position == getCount() - 1 || position % 6 != 5) {
			viewHolder.devideImageView.setVisibility(View.GONE);
		} else {
			viewHolder.devideImageView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches one row's child views so that getView looks them up once per inflated row.
	 */
	private final class ViewHolder {
		/**头像*/
		ImageView leftAvatarImageView;
		/**明星图标*/
		ImageView leftStarImageView;
		/**昵称*/
		TextView leftNameTextView;
		/**遇见数*/
		TextView leftMeetingsTextView;
		/**右边的头像*/
		ImageView rightAvatarImageView;
		ImageView rightStarImageView;
		TextView rightNameTextView;
		TextView rightMeetingsTextView;
		/**分割线*/
		ImageView devideImageView;

	}

}
