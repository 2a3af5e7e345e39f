/*
 * Binds a list of UserInfo entries to rows of a follow list. Row views are reused through a
 * ViewHolder kept as the row tag, and avatars load through the shared ImageLoader with options
 * built once in the constructor. Each getView call reads the entry at its position to fill the row
 * and sets two tap handlers: the avatar opens a StationMyInfo screen and the chat icon opens a
 * ChatFragment, both through StationMainActivity.switchContent. The followType given at
 * construction picks the row variant: for NoMissHttpUtils.FOLLOWERS the chat container is hidden
 * and the signature and first tag are shown, and for any other value the signature and tags are
 * hidden.
 */
package com.miribex.station.views.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.NoMissHttpUtils;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.List;

public class NoMissItemAdapter extends BaseAdapter {
	private final static String TAG = NoMissItemAdapter.class.getSimpleName();

	private Context mContext = null;
	private LayoutInflater inflater;
	private List<UserInfo> noMissInfoList = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;
	/**
	 * Compared with NoMissHttpUtils.FOLLOWERS on every bind; null or any other value gives the
	 * variant without signature and tags.
	 */
	private String followType = null;

	/**
	 * Each holds only the most recently created fragment, because every tap builds a new instance
	 * and replaces the old reference.
	 */
	private ChatFragment chatFragment = null;
	private StationMyInfo stationMyInfo = null;
	
	private AccountPreference preference;

	/**
	 * The list is stored as given, not copied, so clear() empties the caller's own list. The
	 * display options use the same default drawable as the placeholder, the empty-URI image and
	 * the failure image, decode with integer subsampling in RGB_565 and draw the bitmap as a
	 * circle.
	 */
	public NoMissItemAdapter(Context context, List<UserInfo> noMissInfos,
			String followTypeString) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.noMissInfoList = noMissInfos;
		this.followType = followTypeString;
		this.preference = new AccountPreference(this.mContext);
		this.options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_myinfo)
				.showImageForEmptyUri(R.drawable.default_myinfo)
				.showImageOnFail(R.drawable.default_myinfo)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircularBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		return noMissInfoList != null ? noMissInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return noMissInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the user.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A newly inflated row looks up its children once and stores them in the tag, and a
		// recycled row reads them back. Every field below is therefore set on each call, so that
		// values left over from a previous position are overwritten.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the layout_* attributes on the row layout's root are
			// not applied against the ListView.
			convertView = inflater.inflate(R.layout.message_nomiss_item_layout,
					null);
			holder.tvFollowTime = (TextView) convertView
					.findViewById(R.id.tvFollowTime);
			holder.stationName = (TextView) convertView
					.findViewById(R.id.tvStationName);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.starImageView = (ImageView) convertView
					.findViewById(R.id.im_star);
			holder.ivChat = (ImageView) convertView.findViewById(R.id.ivChat);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tvUsername);
			holder.ivGender = (ImageView) convertView
					.findViewById(R.id.ivGender);
			holder.tvAge = (TextView) convertView.findViewById(R.id.tvAge);
			holder.tvMeetCount = (TextView) convertView
					.findViewById(R.id.tvMeetCount);
			holder.tvSign = (TextView) convertView
					.findViewById(R.id.tvSignature);
			holder.tvTags = (LinearLayout) convertView
					.findViewById(R.id.tvTags);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvFollowTime.setText(noMissInfoList.get(position)
				.getFollow_time_str());

		// INVISIBLE rather than GONE keeps the group name's space in the row when it is empty.
		if (TextUtils.isEmpty(noMissInfoList.get(position).getGroup_name())) {
			holder.stationName.setVisibility(View.INVISIBLE);
		} else {
			holder.stationName
					.setText(noMissInfoList.get(position).getGroup_name());
			holder.stationName.setVisibility(View.VISIBLE);

		}

		// An empty or null avatar URL shows the default drawable through showImageForEmptyUri.
		this.imageLoader.displayImage(noMissInfoList.get(position)
				.getAvatar_small(), holder.ivAvatar, this.options);

		// Starred users get a badge chosen by sex, and any value other than "male", null included,
		// gets the female star. Non-starred rows set GONE so a recycled row drops an earlier
		// badge.
		if (this.noMissInfoList.get(position).isStar()) {
			holder.starImageView.setVisibility(View.VISIBLE);
			if ("male".equals(this.noMissInfoList.get(position).getSex())) {
				holder.starImageView
						.setBackgroundResource(R.drawable.star_male_icon);
			} else {
				holder.starImageView
						.setBackgroundResource(R.drawable.star_female_icon);
			}
		} else {
			holder.starImageView.setVisibility(View.GONE);
		}

		// The listeners are replaced on every bind, so the captured position always matches the
		// entry the row currently shows.
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tap has an effect only when the adapter was built with a StationMainActivity
				// context; with any other context nothing happens.
				if (mContext instanceof StationMainActivity) {
					StationMainActivity activity = (StationMainActivity) mContext;
					BaseFragment fragment = activity.getCurrentFragment();
					if (stationMyInfo != null) {
						stationMyInfo = null;
					}
					// The current fragment is handed to StationMyInfo and is also the fragment
					// that switchContent replaces.
					stationMyInfo = new StationMyInfo(noMissInfoList.get(
							position).getId(), fragment);
					activity.switchContent(fragment, stationMyInfo);
					UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});

		holder.ivChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logcat.d(TAG, "ivChat position: " + position + ", "
						+ noMissInfoList.get(position).getScreen_name());

				if (mContext instanceof StationMainActivity) {
					StationMainActivity activity = (StationMainActivity) mContext;
					Fragment fragment = activity.getCurrentFragment(); // 获取当前显示的Fragment
					if (chatFragment != null) { // 判断ChatFragment是否已有实例
						chatFragment = null;
					}
					chatFragment = new ChatFragment(); // 新建一个ChatFragment实例
					Bundle args = new Bundle();
					// The bundle combines the signed-in user's token and id from AccountPreference
					// with the tapped entry's screen name and id.
					args.putString("token", preference.getToken()); // 用户token
					args.putInt("host_user_id", preference.getUserID()); // 主用户ID
					args.putString("user_name", noMissInfoList.get(position)
							.getScreen_name());
					args.putInt("user_id", noMissInfoList.get(position).getId()); // 好友ID
					chatFragment.setArguments(args);
					activity.switchContent(fragment, chatFragment);
				}
			}
		});

		holder.tvUserName.setText(noMissInfoList.get(position).getScreen_name());
		// As with the star, only "male" gets the male icon, and null or any other value falls to
		// the female one.
		if ("male".equals(noMissInfoList.get(position).getSex())) {
			holder.ivGender.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.mystation_male_icon));
		} else {
			holder.ivGender.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.mystation_female_icon));
		}
		holder.tvAge.setText(String.valueOf(noMissInfoList.get(position)
				.getAge()));

		// The string resource is a format pattern filled with the entry's other_meet_count.
		String meetCountStr = String.format(mContext.getResources().getString(
				R.string.messag_nomiss_meet_count_text),
				noMissInfoList.get(position).getOther_meet_count());
		holder.tvMeetCount.setText(meetCountStr);

		// The chat icon's parent view is hidden, not the icon itself, so its whole container
		// leaves the row.
		if (NoMissHttpUtils.FOLLOWERS.equals(this.followType)) {
			((View) holder.ivChat.getParent()).setVisibility(View.GONE);
			if (TextUtils.isEmpty(this.noMissInfoList.get(position)
					.getSignature())) {
				holder.tvSign.setVisibility(View.GONE);
			} else {
				holder.tvSign.setVisibility(View.VISIBLE);
				holder.tvSign.setText(this.noMissInfoList.get(position)
						.getSignature());
			}

			// Tags are one space-separated string, and null, empty or all-blank tags hide the tag
			// row.
			if (this.noMissInfoList.get(position).getTags() == null
					|| TextUtils.isEmpty(this.noMissInfoList.get(position).getTags().trim())) {
				holder.tvTags.setVisibility(View.GONE);
			} else {
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				float density = dm.scaledDensity; // 字体缩放密度
				int parentlength = dm.widthPixels;
				// The width given to the tag layout is the screen width in pixels minus 110.
				// scaledDensity makes the tag text follow the user's font scale.
				parentlength = parentlength - 110;
				String tagsNew[] = null;
				// For example, "music travel" splits into ["music", "travel"], and only "music" is
				// passed to Utils.initTag.
				String tags[] = this.noMissInfoList.get(position).getTags().split(" ");
				// 只显示第一个标签
				if(tags.length>0){
					tagsNew = new String[1];
					tagsNew[0] = tags[0];
				}else{
					tagsNew = tags;
				}
				Utils.initTag(holder.tvTags, parentlength, density, tagsNew,
						mContext);
			}
		} else {
			holder.tvSign.setVisibility(View.GONE);
			holder.tvTags.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	/**
	 * Empties the same list object the caller passed in, then notifies the list, which redraws
	 * with zero rows.
	 */
	public synchronized void clear() {
		this.noMissInfoList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Caches one row's child views so that findViewById runs only when a row is first inflated.
	 */
	private final class ViewHolder {
		TextView tvFollowTime;
		TextView stationName; 
		ImageView ivAvatar;
		ImageView starImageView;
		ImageView ivChat;
		TextView tvUserName;
		ImageView ivGender;
		TextView tvAge;
		TextView tvMeetCount;
		TextView tvSign;
		LinearLayout tvTags;
	}
}
