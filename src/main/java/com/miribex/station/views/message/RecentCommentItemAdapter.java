/*
 * Turns a list of recent comments into list rows, one per RecentCommentItem, and reuses row views
 * through a ViewHolder kept in each view's tag. Each row loads the commenter's avatar as a circle
 * and an optional photo through the shared ImageLoader. It shows a star icon picked by sex, then
 * renders the content in one of two ways: plain comments become HTML text with inline face images,
 * and attitudes become a phrase followed by a face drawable. Tapping the avatar opens
 * StationMyInfo for the commenter, and tapping the row opens DongTaiDetailFragment for the post;
 * both act only when the host activity is a StationMainActivity.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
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
import com.miribex.station.bean.message.RecentCommentItem;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.mystation.detail.DongTaiDetailFragment;

import java.util.List;

public class RecentCommentItemAdapter extends BaseAdapter{
	
	private static final String TAG = RecentCommentItemAdapter.class.getSimpleName();
	
	/**
	 * The fragment's activity, read once in the constructor and used for inflation, resources and
	 * as the navigation host.
	 */
	private Activity mContext = null;
	
	/**
	 * Passed to the screens opened from a row as the fragment they are opened from.
	 */
	private RecentCommentFragment fragment = null;
	
	/**
	 * Held by reference, not copied, so the owner must call notifyDataSetChanged after changing
	 * it.
	 */
	private List<RecentCommentItem> commentList = null;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	protected DisplayImageOptions options = null;
	protected DisplayImageOptions optionsRectangle = null;
	
	/**
	 * Loaded from R.array.face_index_array and passed to Utils.addFaceInChatString for every plain
	 * comment.
	 */
	private String[] chatFaceIndexArray = null;
	
	public RecentCommentItemAdapter(RecentCommentFragment fragment, List<RecentCommentItem> commentList){
		this.fragment = fragment;
		// The fragment must already be attached; if getActivity() returns null, the next line
		// throws NullPointerException.
		this.mContext = fragment.getActivity();
		this.chatFaceIndexArray = mContext.getResources().getStringArray(R.array.face_index_array);
		this.commentList = commentList;
		
		// Avatar options: the default avatar covers loading, empty URI and failure, and
		// CircularBitmapDisplayer crops the image to a circle. RGB_565 uses 2 bytes per pixel
		// instead of 4.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.dongtai_default_avatar)
				.showImageForEmptyUri(R.drawable.dongtai_default_avatar)
				.showImageOnFail(R.drawable.dongtai_default_avatar)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircularBitmapDisplayer())
				.build();
		
		// Same decoding as the avatar options but with no circular displayer, so photos keep their
		// rectangle.
		optionsRectangle = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.viewer_default)
				.showImageForEmptyUri(R.drawable.viewer_default)
				.showImageOnFail(R.drawable.viewer_default)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView, which do not check for null, are
		// never reached.
		return commentList != null ? commentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added or removed above.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
        // Start time for the timing log written at the end of getView.
        long base = System.currentTimeMillis();
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.recent_comment_item_layout, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.comment_item_avatar);
			holder.star = (ImageView) convertView.findViewById(R.id.comment_item_star);
			holder.photo = (ImageView) convertView.findViewById(R.id.comment_item_photo);
			holder.title = (TextView) convertView.findViewById(R.id.comment_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.comment_item_content);
			holder.time = (TextView) convertView.findViewById(R.id.comment_item_time);
			// Storing the holder in the tag lets recycled views skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RecentCommentItem commentItem = commentList.get(position);
		imageLoader.displayImage(commentItem.getAvatar(), holder.avatar, options);
		
		// Visibility is set in both branches because a recycled row may still show the previous
		// item's star.
		if(commentItem.isIs_star()){
			holder.star.setVisibility(View.VISIBLE);
			// Any sex other than "male", null included, gets the female icon.
			if("male".equals(commentItem.getSex())){
				holder.star.setBackgroundResource(R.drawable.star_male_icon);
			}else {
				holder.star.setBackgroundResource(R.drawable.star_female_icon);
			}
		}else{
			holder.star.setVisibility(View.GONE);
		}
		
		if (commentItem.getPhoto() != null) {
			holder.photo.setVisibility(View.VISIBLE);
			imageLoader.displayImage(commentItem.getPhoto(), holder.photo, optionsRectangle);
		} else {
			// INVISIBLE keeps the photo's space in the layout, so text alignment matches rows that
			// have a photo.
			holder.photo.setVisibility(View.INVISIBLE);
		}
		
		holder.title.setText(commentItem.getComment_user_name() + ":");
		holder.time.setText(commentItem.getTimestamp_str());
		switch (commentItem.getComment_type()) {
			case RecentCommentItem.TYPE_COMMENT:
				String msg = Utils.addFaceInChatString(commentItem.getContent(), chatFaceIndexArray);
				// The image getter sizes each inline face at 18dp square.
				holder.content.setText(Html.fromHtml(msg, Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18), Utils.dip2px(mContext, 18)), null));
				break;
			case RecentCommentItem.TYPE_ATTITUDE:
				msg = Utils.getCommentStringRes(mContext, commentItem.getFace_type());
				// The extra "a" gives the ImageSpan a character to replace; for a 5-character
				// phrase the span covers index 5 to 6. When no face resource is found, no span is
				// set and the "a" shows as text.
				SpannableString spannableString = new SpannableString(msg+"a");
				Drawable expressionDrawable = null;
				int img = Utils.getCommentFaceRes(commentItem.getFace_type());
				if(img != -1){
					expressionDrawable = mContext.getResources().getDrawable(img);
					// An ImageSpan draws using the drawable's bounds, so they are set to 16dp
					// square before the span is made.
					expressionDrawable.setBounds(0, 0, Utils.dip2px(mContext, 16), Utils.dip2px(mContext, 16));
					ImageSpan imageSpan = new ImageSpan(expressionDrawable, ImageSpan.ALIGN_BASELINE);
					spannableString.setSpan(imageSpan, msg.length(), msg.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.content.setText(spannableString);
				break;
		}
		
		//评论者头像点击
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any other host activity leaves the tap without effect.
				if(mContext instanceof StationMainActivity){
					((StationMainActivity)mContext).showNewContent(fragment, new StationMyInfo(commentItem.getComment_user_id(), fragment, false));
					UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		
		//评论内容点击
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any exception while building or switching to the detail screen is printed and
				// the tap is dropped.
				try{
					if(mContext instanceof StationMainActivity){
						// The width left for images is the screen width minus 86dp. With density 1
						// and a 480px screen, that gives 394.
						int imageWidth = mContext.getWindowManager().getDefaultDisplay().getWidth() - Utils.dip2px(mContext, 86);
						// Counts how many 40dp cells with 1dp gaps fit. For 394px: (394 + 1) / (40
						// + 1) = 395 / 41 = 9, which is sent as 11.
						int visitorNum = (imageWidth + Utils.dip2px(mContext, 1)) / (Utils.dip2px(mContext, 40) + Utils.dip2px(mContext, 1));
						StationMainActivity activity = (StationMainActivity)mContext;
						DongTaiDetailFragment dongTaiDetailFragment = new DongTaiDetailFragment();
						dongTaiDetailFragment.setLastFragment(fragment);
						Bundle bundle = new Bundle();
						bundle.putInt("post_id", commentItem.getPost_id());
						bundle.putString("comment_id", String.valueOf(commentItem.getComment_id()));
						// Only plain comments ask the detail screen to open its input box.
						if(commentItem.getComment_type() == RecentCommentItem.TYPE_COMMENT){
							bundle.putBoolean("popup_input", true);
						}
						bundle.putString("name", commentItem.getComment_user_name());
						bundle.putInt("imageWidth", imageWidth);
						bundle.putInt("visitorNum", visitorNum + 2);
						dongTaiDetailFragment.setArguments(bundle);
						activity.switchContent(fragment, dongTaiDetailFragment);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		Logcat.i(TAG, "create " + position + "th view time:" + (System.currentTimeMillis() - base));
		
		return convertView;
	}
	
	
	/**
	 * Caches a row's child views so binding does not search the layout again.
	 */
	private final class ViewHolder {
		ImageView avatar;
		ImageView star;
		ImageView photo;
		TextView title;
		TextView content;
		TextView time;
	}
}
