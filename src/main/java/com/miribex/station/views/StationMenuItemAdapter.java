/*
 * Shows the message menu as list rows and turns a tap on a row into navigation. Each row is bound
 * from a MessageMenuVO with a circular avatar, an unread badge, an optional star, the message text
 * and a timestamp. Attitude rows build their text from a face drawable and the post content, while
 * other rows render their content as HTML with inline face images. Tapping a row with a visible
 * badge subtracts its count from the shared static StationMenuFragment.NEWSCOUNT and mirrors the
 * new total into the badge views of two other fragments. The item type then decides which fragment
 * StationMainActivity switches to.
 */
package com.miribex.station.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.message.MessageMenuVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.message.MyDynamicFragment;
import com.miribex.station.views.message.SystemFeedFragment;
import com.miribex.station.views.mystation.CommentVisitorAdapter;
import com.miribex.station.views.mystation.MyStaionFragment;

import java.util.List;

public class StationMenuItemAdapter extends BaseAdapter {

	private SystemFeedFragment systemFeedFragment = null;
	private ChatFragment chatFragment = null;

	/**
	 * The type strings are matched exactly, case included, against MessageMenuVO.getType(). A type
	 * that matches none of them is bound like a chat row and only has its badge cleared on tap.
	 */
	private static final String TYPE_SYSTEM = "System";
	private static final String TYPE_ATTITUDE = "Attitude";
	private static final String TYPE_CHAT = "Chat";
	private static final String TYPE_FRIEND = "Friend";
	private static final String TYPE_VISITOR = "Visitor";
	private Context mContext = null;
	
	
	
	private MyDynamicFragment myDynamicFragment = null;
	private List<MessageMenuVO> menuItemList = null;
	/**
	 * Loaded once here and passed to Utils.addFaceInChatString for every non-attitude row.
	 */
	private String[] chatFaceIndexArray = null;
	private LayoutInflater inflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;
	private AccountPreference preference;
	private MyToast menuToast = null;

	public StationMenuItemAdapter(Context context,
			List<MessageMenuVO> listMenuVO) {
		mContext = context;
		menuToast = new MyToast(context);
		preference = new AccountPreference(context);
		inflater = LayoutInflater.from(mContext);
		menuItemList = listMenuVO;
		chatFaceIndexArray = mContext.getResources().getStringArray(
				R.array.face_index_array);
		// The default avatar stands in while loading, for an empty URI and on failure. RGB_565
		// stores two bytes per pixel with no alpha, and the circular displayer crops each avatar
		// into a circle.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_myinfo)
				.showImageForEmptyUri(R.drawable.default_myinfo)
				.showImageOnFail(R.drawable.default_myinfo).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircularBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so the list shows no rows.
		return menuItemList != null ? menuItemList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return menuItemList != null ? menuItemList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay tied to an item when the list
		// changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Recycled rows reuse the holder stored in the view's tag. Every holder field must
		// therefore be set on each bind, which is why badge and star visibility are set in both
		// branches.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.station_menu_item_layout,
					null);

			holder.iv_imAvatar = (ImageView) convertView
					.findViewById(R.id.iv_imAvatar);
			holder.starImageView = (ImageView) convertView
					.findViewById(R.id.im_star);
			holder.tv_im_badge = (TextView) convertView
					.findViewById(R.id.tv_im_badge);
			holder.tv_im_message = (TextView) convertView
					.findViewById(R.id.tv_im_message);

			holder.tv_im_times = (TextView) convertView
					.findViewById(R.id.tv_im_times);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position past the end of the list returns the view without binding it or giving it a
		// new click listener.
		if (position < menuItemList.size()) {
			final MessageMenuVO menuVO = menuItemList.get(position);
			// A count of zero or less hides the badge with INVISIBLE, which keeps its space in the
			// layout.
			if (menuVO.getBadge() > 0) {
				holder.tv_im_badge.setText(String.valueOf(menuItemList.get(
						position).getBadge()));
				holder.tv_im_badge.setVisibility(View.VISIBLE);
			} else {
				holder.tv_im_badge.setVisibility(View.INVISIBLE);
			}

			holder.iv_imAvatar.setVisibility(View.VISIBLE);
			if (menuVO.isStar()) {
				holder.starImageView.setVisibility(View.VISIBLE);
				// Only the exact string "male" gets the male star. Any other value gets the female
				// one.
				if (menuVO.getSex().equals("male")) {
					holder.starImageView
							.setBackgroundResource(R.drawable.star_male_icon);
				} else {
					holder.starImageView
							.setBackgroundResource(R.drawable.star_female_icon);
				}
			} else {
				holder.starImageView.setVisibility(View.GONE);
			}

			// Attitude rows take their avatar from the extra image. The face resource comes from
			// the attitude value and is drawn as a 16 dp square.
			if (TYPE_ATTITUDE.equals(menuItemList.get(position).getType())) {
				imageLoader.displayImage(menuVO.getExtra_image(),
						holder.iv_imAvatar, options);
				int attitude = CommentVisitorAdapter.getCommentFaceRes(menuVO
						.getExtra_attitude());
				Drawable draw = mContext.getResources().getDrawable(attitude);
				draw.setBounds(0, 0, Utils.dip2px(mContext, 16), Utils.dip2px(
						mContext, 16));
				String name = menuVO.getExtra_screen_name() + ": ";
				// The text is name, ": ", two spaces, a line break, then the post. The span
				// replaces the first of the two spaces. For the name "Ann", name is "Ann: "
				// (length 5), so the face covers index 5.
				String content = name + "  \r\n"
						+ menuVO.getExtra_post_content();
				SpannableString spannableString = new SpannableString(content);
				spannableString.setSpan(new ImageSpan(draw, ImageSpan.ALIGN_BASELINE), name.length(),
						name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_im_message.setText(spannableString);
			} else {
				// Other rows run their content through the face substitution and render it as
				// HTML, with inline images sized 18 dp square.
				imageLoader.displayImage(menuVO.getImage(), holder.iv_imAvatar, options);
				holder.tv_im_message
						.setText(Html.fromHtml(
								Utils.addFaceInChatString(menuVO.getContent(),
										chatFaceIndexArray),
								Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18),
										Utils.dip2px(mContext, 18)), null));
			}
			holder.tv_im_times.setText(menuVO.getTimestamp_str());

			// The anonymous listener can only read final locals, so holder is copied here.
			final ViewHolder itemHolder = holder;
			// The listener is replaced on every bind, so a recycled row opens the item it now
			// shows and not an earlier one.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String type = menuVO.getType();

					// The badge is visible only if the count was above zero at bind time. The
					// count is subtracted before it is zeroed. For example, a badge of 3 with
					// NEWSCOUNT 5 leaves 2, while zeroing first would subtract nothing.
					if ((itemHolder.tv_im_badge.getVisibility()) == View.VISIBLE) {
						itemHolder.tv_im_badge.setVisibility(View.INVISIBLE);
						StationMenuFragment.NEWSCOUNT -= menuVO.getBadge();
						menuVO.setBadge(0);
						updateNewsBadges();

					}

					if (TYPE_SYSTEM.equals(type)) {
						if (systemFeedFragment != null) {
							systemFeedFragment = null;
						}
						// A new feed fragment is built on every tap. Its only argument is the
						// item's image, passed as FEED_AVATAR.
						systemFeedFragment = new SystemFeedFragment();
						
						Bundle feedArgs = new Bundle();
						feedArgs.putString("FEED_AVATAR",
								menuItemList.get(position).getImage());
						systemFeedFragment.setArguments(feedArgs);
						// Navigation happens only when the adapter was given the main activity as
						// its context. Otherwise a tap just clears the badge.
						if (mContext instanceof StationMainActivity) {
							((StationMainActivity) mContext)
									.switchContent(((StationMainActivity) mContext).getCurrentFragment(), systemFeedFragment);
						}
					} else if (TYPE_ATTITUDE.equals(type)) {
						if (myDynamicFragment != null) {
							myDynamicFragment = null;
						}
						myDynamicFragment = new MyDynamicFragment();
						
						if (mContext instanceof StationMainActivity) {
							((StationMainActivity) mContext)
									.switchContent(((StationMainActivity) mContext).getCurrentFragment(), myDynamicFragment);
						}
					} else if (TYPE_CHAT.equals(type)) {
						if (chatFragment != null) {
							chatFragment = null;
						}
						chatFragment = new ChatFragment();
						
						// The chat screen receives the signed-in user's token and id from
						// preferences, along with the peer's title and target id.
						Bundle chatArgs = new Bundle();
						chatArgs.putString("token", preference.getToken());
						chatArgs.putInt("host_user_id", preference.getUserID());
						chatArgs.putString("user_name", menuItemList
								.get(position).getTitle()
								);
						chatArgs.putInt("user_id", menuItemList.get(position)
								.getTarget_id());
						chatFragment.setArguments(chatArgs);

						if (mContext instanceof StationMainActivity) {
							((StationMainActivity) mContext)
									.switchContent(((StationMainActivity) mContext).getCurrentFragment(), chatFragment);
						}
					} else if (TYPE_FRIEND.equals(type)) {
						menuToast.showMsg("TODO: " + menuVO.getTitle());
					} else if (TYPE_VISITOR.equals(type)) {
						menuToast.showMsg("TODO: " + menuVO.getTitle());
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private final class ViewHolder {
		ImageView iv_imAvatar;
		ImageView starImageView;
		TextView tv_im_badge;
		TextView tv_im_message;
		TextView tv_im_times;
	}

	/**
	 * Copies NEWSCOUNT into the static badge views of two other fragments and skips any that is
	 * null. A total of zero or less hides both badges with GONE.
	 */
	private void updateNewsBadges() {

		if (StationMenuFragment.NEWSCOUNT > 0) {

			if (MyStaionFragment.news_badge != null) {
				MyStaionFragment.news_badge.setText(""
						+ StationMenuFragment.NEWSCOUNT);
				MyStaionFragment.news_badge.setVisibility(View.VISIBLE);
			}

			if (EncounterFragment.news_badge_en != null) {
				EncounterFragment.news_badge_en.setText(""
						+ StationMenuFragment.NEWSCOUNT);
				EncounterFragment.news_badge_en.setVisibility(View.VISIBLE);
			}
		} else {
			if (MyStaionFragment.news_badge != null) {
				MyStaionFragment.news_badge.setVisibility(View.GONE);
			}

			if (EncounterFragment.news_badge_en != null) {
				EncounterFragment.news_badge_en.setVisibility(View.GONE);
			}
		}

	}

}
