/*
 * Renders one chat conversation as list rows, reading parallel per-message lists from a ChatDetail
 * by position: sender info, timestamps, content type, text and image maps. getView picks a right-
 * or left-hand layout by comparing the sender id with the host user id. It then fills the avatar,
 * the star badge, an optional time header, and either emoji-expanded text or a thumbnail. Tapping
 * a thumbnail opens every image message in an ImageDialog at the tapped one, and tapping another
 * user's avatar switches the main activity to that user's profile.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MotionEvent;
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
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.bean.message.ChatDetail;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.ArrayList;

public class ChatItemAdapter extends BaseAdapter {
	
	private Fragment mFragment = null;
	private Activity mContext = null;
	private ChatDetail chatDetail = null;
	private int hostUserId;
	private String[] chatFaceIndexArray = null;
	protected ImageLoader imageLoader = null;
	private ImageDialog imageDialog = null;
	private DisplayImageOptions optionsAvatar = null;
	private DisplayImageOptions optionsContent = null;
	private StationMyInfo stationMyInfo = null;
	
	public ChatItemAdapter(Fragment fragment,ChatDetail chatDetail,int userId){
		this.mFragment = fragment;
		this.mContext = fragment.getActivity();
		this.chatDetail = chatDetail;
		this.hostUserId = userId;
		chatFaceIndexArray = mContext.getResources().getStringArray(R.array.face_index_array);
		imageLoader = ImageLoader.getInstance();
		
		optionsAvatar = setCircleStyle(true,R.drawable.dongtai_default_avatar);
		optionsContent = setCircleStyle(false,R.drawable.ic_stub_big);
	}
	
	/**
	 * Uses the same drawable while loading, for an empty URI and on failure, and decodes
	 * downsampled by a power of two in RGB_565. Only when isCircle is true is the bitmap drawn as
	 * a circle, which is the form used for avatars.
	 */
	private DisplayImageOptions setCircleStyle(boolean isCircle,int drawableID) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		
		builder.showStubImage(drawableID)
		.showImageForEmptyUri(drawableID)
		.showImageOnFail(drawableID)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565);
		
		if(isCircle) {
			builder.displayer(new CircularBitmapDisplayer());
		}
		
		return builder.build();
	}

	@Override
	public int getCount() {
		// The row count comes from the userId list alone. Every other list in chatDetail is read
		// at the same position, and only image is checked against its own size.
		return chatDetail.userId.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view passed in is ignored. Messages
		// from hostUserId use the right-hand layout and all others the left.
		if( chatDetail.userInfo.get(position).getId() == hostUserId){
			view = View.inflate(mContext, R.layout.chat_right_item, null);
		}else{
			view = View.inflate(mContext, R.layout.chat_left_item, null);
		}
		
		ImageView imAvatar = (ImageView) view.findViewById(R.id.im_avatar);
		ImageView imStar = (ImageView) view.findViewById(R.id.im_star);
		TextView tvChatTime = (TextView) view.findViewById(R.id.tv_chat_time);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		LinearLayout lyContentImgage = (LinearLayout) view.findViewById(R.id.lv_content_image);
		ImageView imContentImage = (ImageView) view.findViewById(R.id.im_content_image);
		
		imageLoader.displayImage(chatDetail.userInfo.get(position).getAvatar_small(), imAvatar,optionsAvatar);
		if(chatDetail.userInfo.get(position).isStar()){
			imStar.setVisibility(View.VISIBLE);
			if(chatDetail.userInfo.get(position).getSex().equals("male")){
				imStar.setBackgroundResource(R.drawable.star_male_icon);
			}else{
				imStar.setBackgroundResource(R.drawable.star_female_icon);
			}
		}else{
			imStar.setVisibility(View.GONE);
		}
		
		long currentItemtime = Long.parseLong(chatDetail.createTime.get(position));
		
		// The time header is set only when the gap to the previous message's createTime exceeds
		// 300. For example, previous 1000 and current 1301 give 301, so the label is shown; 1300
		// gives exactly 300 and leaves it as inflated. The first row never sets it here.
		if(0 < position){
			long lastItemTime = Long.parseLong(chatDetail.createTime.get(position-1));
			if((currentItemtime - lastItemTime) > 300){
				tvChatTime.setVisibility(View.VISIBLE);
				tvChatTime.setText(chatDetail.createTimeStr.get(position));
			}
		}
		
		if(! chatDetail.contentType.get(position).equals("image")){
			lyContentImgage.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
			// The text goes through addFaceInChatString with the face index array first, then is
			// parsed as HTML, with embedded images drawn 25 dp square.
			tvContent.setText(Html.fromHtml(Utils.addFaceInChatString(chatDetail.content.get(position),chatFaceIndexArray),Utils.getImageGetter(mContext,Utils.dip2px(mContext, 25),Utils.dip2px(mContext, 25)), null));
		}else{
			if(position < chatDetail.image.size()){
				lyContentImgage.setVisibility(View.VISIBLE);
				tvContent.setVisibility(View.GONE);
				// The stored small_height and small_width strings are parsed and applied directly
				// as the thumbnail's layout size in pixels.
				imContentImage.getLayoutParams().height = Integer.parseInt(chatDetail.image.get(position).get("small_height"));
				imContentImage.getLayoutParams().width = Integer.parseInt(chatDetail.image.get(position).get("small_width"));
				imageLoader.displayImage(chatDetail.image.get(position).get("small"), imContentImage,optionsContent);
				// The position is stored as the container's tag and read back in the click handler
				// to know which image was tapped.
				lyContentImgage.setTag(position);
				lyContentImgage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						hiddenInputMethod();
						openImageShow((Integer)view.getTag());
					}
				});
			}
		}
		
		if(chatDetail.userInfo.get(position).getId() != hostUserId){
			imAvatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hiddenInputMethod();
					if(mContext instanceof StationMainActivity){
						StationMainActivity stationMainActivity = (StationMainActivity) mContext;
						BaseFragment baseFragment = stationMainActivity.getCurrentFragment();
						if(null != stationMyInfo){
							stationMyInfo = null;
						}
						if(baseFragment instanceof ChatFragment){
							((ChatFragment)baseFragment).hiddenFaceLayout();
						}
						// A new profile fragment is built for the tapped sender and shown in place
						// of the current fragment, which is passed along as the one to return to.
						stationMyInfo = new StationMyInfo(chatDetail.userInfo.get(position).getId(),baseFragment);
						stationMainActivity.switchContent(baseFragment, stationMyInfo);
						UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
					}
				}
			});
		}
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hiddenInputMethod();
				((ChatFragment)mFragment).hiddenFaceLayout();
				// Returning false leaves the touch unconsumed, so the row's click listeners still
				// receive it.
				return false;
			}
		});
		
		return view;
	}
	
	private void hiddenInputMethod(){
		if(mFragment instanceof ChatFragment){
			((ChatFragment)mFragment).hiddenInputMethod();
		}
	}
	
	/**
	 * currentPosition is the tapped message's index among image messages only. For content types
	 * [text, image, text, image] and currentID 3, imageList holds two URLs and currentPosition is
	 * 1. If currentID is not an image message, it stays 0.
	 */
	private void openImageShow(int currentID){
		ArrayList<PhotoInfo> imageList = new ArrayList<PhotoInfo>();
		int currentPosition = 0;
		for(int i = 0 ; i<chatDetail.contentType.size() ; i++){
			if(chatDetail.contentType.get(i).equals("image")){
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.setImageUrl(chatDetail.image.get(i).get("large"));
				imageList.add(photoInfo);
				if(i == currentID){
					currentPosition = imageList.size()-1;
				}
			}
		}
		
		// Any dialog this adapter opened earlier is cancelled first, so only one viewer from it
		// stays open.
		if(null != imageDialog){
			imageDialog.cancel();
			imageDialog = null;
		}
		
		imageDialog = new ImageDialog(mContext, imageList,currentPosition);
		imageDialog.show();
	}
}
