/*
 * Turns each DongTaiInfo in a DongTaiInfoList into a list row, choosing one of four layouts by the
 * entry's type. getView maps the type through getItemViewType, inflates the matching layout, fills
 * a holder with the initLayout*View method and then binds data with the matching initLayout*
 * method. Each of those ends by wiring click handlers through setAvatarCommentListener, which
 * passes navigation to StationMainActivity.switchContent and passes the popup to the owning
 * DongTaiFragment. The constructor derives imageWidth and visitorNum once from the screen width,
 * and all layouts size their photo and visitor grids from those two values.
 */
package com.miribex.station.views.mystation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.mystation.detail.DongTaiDetailFragment;
import com.miribex.station.views.utils.NoScorllGridView;

import java.util.ArrayList;

public class DongTaiAdapter extends BaseAdapter {

	/**
	 * Owning fragment, used only to reach DongTaiFragment's popup methods. Its activity becomes
	 * mContext, so the fragment must already be attached when the adapter is built.
	 */
	private Fragment mFragment = null;
	private Activity mContext = null;
	
	/**
	 * Backing data; every position argument indexes dongTaiInfoList.getDongTaiInfos(), which is
	 * read afresh on each call.
	 */
	private DongTaiInfoList dongTaiInfoList = null;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageDialog imageDialog = null;
	/**
	 * Shared display style, overwritten by each binding method before its image loads, so the
	 * order of assignments decides which style later calls receive.
	 */
	protected DisplayImageOptions options = null;
	
	private CommentVisitorAdapter commentVisitorAdapter = null;
	/**
	 * Holds the most recently opened profile fragment, replaced on each avatar or visitor click.
	 */
	private StationMyInfo   stationMyInfo = null;
	
	/**
	 * Usable content width in pixels: screen width minus a fixed 86 dp margin. It serves as the
	 * square photo size and as the width the visitor grids must fit into.
	 */
	private int imageWidth;
	/**
	 * How many IMAGE_SIZE cells with SPACE_SIZE gaps fit in imageWidth. The grid column counts
	 * (visitorNum - 2, - 1, + 1) and the detail fragment's value (+ 2) are all offsets from it.
	 */
	private int visitorNum;
	private final static int IMAGE_SIZE = 40;
	private final static int SPACE_SIZE = 1;
	
	public DongTaiAdapter(Fragment mFragment, DongTaiInfoList dongTaiInfoList) {
		this.mFragment = mFragment;
		this.mContext = mFragment.getActivity();
		this.dongTaiInfoList = dongTaiInfoList;
		// getDefaultDisplay().getWidth() is the full screen width in pixels; the 86 dp margin is
		// converted to pixels before it is subtracted.
		imageWidth = mContext.getWindowManager().getDefaultDisplay().getWidth() - Utils.dip2px(mContext, 86);
		// n cells and n - 1 gaps fit when n*I + (n-1)*S <= W, which rearranges to n <=
		// (W+S)/(I+S). For example, with a width of 1080 and dip2px results of 258, 120 and 3,
		// imageWidth is 822, and visitorNum is 825/123 = 6, because integer division drops the
		// remainder.
		visitorNum = (imageWidth + Utils.dip2px(mContext, SPACE_SIZE)) 
				/ (Utils.dip2px(mContext, IMAGE_SIZE) + Utils.dip2px(mContext, SPACE_SIZE));
	}
	
	@Override
	public int getCount() {
		return dongTaiInfoList.getDongTaiInfos().size();
	}

	@Override
	public Object getItem(int position) {
		return dongTaiInfoList.getDongTaiInfos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Type values 0 and 1 collapse to view type 0, and larger values are returned as they are.
	 * getView builds layouts only for 0, 3, 4 and 8.
	 */
	public int getItemViewType(int position) {
		DongTaiInfo dongTaiInfo = dongTaiInfoList.getDongTaiInfos().get(position);
		return dongTaiInfo.getType() < 2 ? 0 : dongTaiInfo.getType();
	}
	
	/**
	 * Every value getItemViewType returns must be below this count, so entry types of 10 or more
	 * fall outside the range the list view accepts.
	 */
	public int getViewTypeCount() {
		return 10;
	}

	/**
	 * A fresh layout is inflated on every call rather than reusing convertView, so each row starts
	 * from its XML defaults. The binding code relies on this, because it sets only the
	 * visibilities that differ from the layout.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Separate holder locals because each switch branch builds its own holder type.
		final LayoutOneViewHolder layoutOneViewHolder;
		final LayoutTwoViewHolder layoutTwoViewHolder;
		final LayoutThreeViewHolder layoutThreeViewHolder;
		final LayoutFourViewHolder layoutFourViewHolder;
		
		// The case labels below are matched against getItemViewType's result, not the raw entry
		// type. An entry of type 1 therefore takes the case 0 layout.
		int type = getItemViewType(position);
		
		switch (type) {
		case 0:
			layoutOneViewHolder = new LayoutOneViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.dongtai_item_layout_one, null);
			initLayoutOneView(convertView, layoutOneViewHolder);
			convertView.setTag(layoutOneViewHolder);
			initLayoutOne(convertView, layoutOneViewHolder, position);
			break;
		case 8:
			layoutTwoViewHolder = new LayoutTwoViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.dongtai_item_layout_two, null);
			initLayoutTwoView(convertView, layoutTwoViewHolder);
			convertView.setTag(layoutTwoViewHolder);
			initLayoutTwo(convertView, layoutTwoViewHolder, position);
			break;
		case 3:
			layoutThreeViewHolder = new LayoutThreeViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.dongtai_item_layout_three, null);
			initLayoutThreeView(convertView, layoutThreeViewHolder);
			convertView.setTag(layoutThreeViewHolder);
			initLayoutThree(convertView, layoutThreeViewHolder, position);
			break;
		case 4:
			layoutFourViewHolder = new LayoutFourViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.dongtai_item_layout_four, null);
			initLayoutFourView(convertView, layoutFourViewHolder);
			convertView.setTag(layoutFourViewHolder);
			initLayoutFour(convertView, layoutFourViewHolder, position);
			break;

		default:
			break;
		}
		
		
		return convertView;
	}
	
	/**
	 * Attaches the interactions shared by layouts one, two and four. The listeners capture
	 * dongTaiInfo and position, so a click acts on the entry bound at the time the row was built.
	 */
	private void setAvatarCommentListener(View convertView, ImageView avatarImageView, TextView numTextView, 
			TextView commentTextView, GridView viewsGridView, final DongTaiInfo dongTaiInfo, final int position) {
		avatarImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes any open popup before switching to the user's profile.
				hiddenPopLayout();
				// Navigation works only when hosted by StationMainActivity; under any other
				// activity the click does nothing.
				if (mContext instanceof StationMainActivity) {
					StationMainActivity sm = (StationMainActivity)mContext;
					BaseFragment from = sm.getCurrentFragment();
					if (stationMyInfo != null) {
						stationMyInfo = null;
					}
					// Opens a profile for the entry's author, with the current fragment passed as
					// the one to return to.
					stationMyInfo = new StationMyInfo(dongTaiInfo.getUserId(), from);
					sm.switchContent(from, stationMyInfo);
					
					UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		
		commentTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mContext instanceof StationMainActivity) {
					// Re-reads the entry by position instead of using the captured dongTaiInfo.
					// When there are no comments yet, the detail opens with the input method shown
					// (true) so the user can write the first comment.
					if (dongTaiInfoList.getDongTaiInfos().get(position).getCommentsCount() == 0) {
						enterDongTaiDetail(dongTaiInfo, true);
					}else {
						enterDongTaiDetail(dongTaiInfo, false);
					}
					UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickCommentButton);
				}
			}
		});
		
		numTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getLocationOnScreen fills the pair with x and y. Only the y value is passed on,
				// so the popup is placed vertically against the tapped counter.
				int[] location = {-1,-1};
				v.getLocationOnScreen(location);
				showPopLayout(location, position);
				
				UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickFaceButton);
			}
		});
		
		viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

				hiddenPopLayout();
				
				// Only cells before visitorNum - 3 open a profile. With visitorNum 6, only cells
				// 0, 1 and 2 respond, and any later cells are ignored.
				if (mContext instanceof StationMainActivity && position < visitorNum - 3) {
					StationMainActivity sm = (StationMainActivity)mContext;
					BaseFragment from = sm.getCurrentFragment();
					if (stationMyInfo != null) {
						stationMyInfo = null;
					}
					// The cell index is used directly as an index into getViewInfos(), which
					// assumes the grid adapter lays out view infos in list order.
					stationMyInfo = new StationMyInfo(dongTaiInfo.getViewInfos().get(position).getId(), from);
					sm.switchContent(from, stationMyInfo);
					
					UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		
		// Tapping anywhere else on the row opens the detail without the input method.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mContext instanceof StationMainActivity) {
					enterDongTaiDetail(dongTaiInfo, false);
				}
			}
		});

		// Any touch on the row closes the popup. Returning false leaves the event unconsumed, so
		// the row's click listener still fires.
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hiddenPopLayout();
				return false;
			}
		});
	}
	
	/**
	 * Builds a DongTaiDetailFragment whose arguments carry the entry and the layout metrics. The
	 * current fragment is set as its last fragment so it can return there.
	 */
	private void enterDongTaiDetail(final DongTaiInfo dongTaiInfo, boolean isShowInputMethod) {
		if (mContext instanceof StationMainActivity) {
			StationMainActivity sm = (StationMainActivity)mContext;
			BaseFragment from = sm.getCurrentFragment();
			DongTaiDetailFragment dongTaiDetailFragment = new DongTaiDetailFragment();
			dongTaiDetailFragment.setLastFragment(from);
			Bundle bundle = new Bundle();
			bundle.putInt("post_id", dongTaiInfo.getId());
			bundle.putSerializable("dongtai", dongTaiInfo);
			bundle.putInt("imageWidth", imageWidth);
			// The detail screen receives two more visitors per row than visitorNum. With
			// visitorNum 6 it gets 8.
			bundle.putInt("visitorNum", visitorNum + 2);
			bundle.putBoolean("isShowInputMethod", isShowInputMethod);
			dongTaiDetailFragment.setArguments(bundle);
			sm.switchContent(from, dongTaiDetailFragment);
		}
	}
	
	/**
	 * Delegates to the owning fragment only when it is a DongTaiFragment; for any other fragment
	 * it does nothing.
	 */
	private void hiddenPopLayout() {
		if (mFragment instanceof DongTaiFragment) {
			((DongTaiFragment) mFragment).hiddenPopLayout();
		}
	}
	
	/**
	 * location[1] is the on-screen y coordinate filled by getLocationOnScreen.
	 */
	private void showPopLayout(int[] location, int position) {
		if (mFragment instanceof DongTaiFragment) {
			((DongTaiFragment) mFragment).showPopLayout(location[1], position);
		}
	}
	
	/**
	 * Cancels any open image dialog first, so at most one is shown at a time. It then shows the
	 * full image URL (not the thumbnail) of the indexed photo.
	 */
	private void openImageShow(ArrayList<PhotoInfo> photoInfoList, int position) {
		if (imageDialog != null) {
			imageDialog.cancel();
			imageDialog = null;
		}
		imageDialog = new ImageDialog(mContext, photoInfoList.get(position).getImageUrl());
		imageDialog.show();
	}
	
	/**
	 * Cached child views of the first layout, filled by initLayoutOneView before initLayoutOne
	 * binds data into them.
	 */
	private final class LayoutOneViewHolder {
		ImageView avatarImageView;
		ImageView starImageView;
		TextView timeTextView;
		TextView nameTextView;
		ImageView genderImageView;
		TextView ageTextView;
		TextView groupNameTextView;
		ImageView locationImageView;
		ImageView photoImageView;
		TextView contentTextView;
		TextView numTextView;
		TextView commentTextView;
		NoScorllGridView viewsGridView;
	}
	
	/**
	 * Each findViewById result is cast to the widget type the layout is expected to contain. A
	 * mismatched id type in the XML fails here with a ClassCastException.
	 */
	private void initLayoutOneView(View convertView, LayoutOneViewHolder layoutOneViewHolder) {
		layoutOneViewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.im_avatar);
		layoutOneViewHolder.starImageView = (ImageView)convertView.findViewById(R.id.im_star);
		layoutOneViewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_dongtai_time);
		layoutOneViewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_user_name);
		layoutOneViewHolder.genderImageView = (ImageView)convertView.findViewById(R.id.im_gender);
		layoutOneViewHolder.ageTextView = (TextView)convertView.findViewById(R.id.tv_age);
		layoutOneViewHolder.groupNameTextView = (TextView)convertView.findViewById(R.id.tv_group_name);
		layoutOneViewHolder.locationImageView = (ImageView)convertView.findViewById(R.id.im_location_mark);
		layoutOneViewHolder.photoImageView = (ImageView)convertView.findViewById(R.id.im_photo);
		layoutOneViewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
		layoutOneViewHolder.numTextView = (TextView)convertView.findViewById(R.id.tv_view_num);
		layoutOneViewHolder.commentTextView = (TextView)convertView.findViewById(R.id.tv_commemt_num);
		layoutOneViewHolder.viewsGridView = (NoScorllGridView)convertView.findViewById(R.id.gview_views);
	}
	
	/**
	 * Binds a regular entry: author header, optional single photo, text content, capped counters
	 * and the visitor strip. The shared listeners are attached last.
	 */
	private void initLayoutOne(View convertView, final LayoutOneViewHolder layoutOneViewHolder, int position) {
		final DongTaiInfo dongTaiInfo = dongTaiInfoList.getDongTaiInfos().get(position);
		
		// Circle style with the default avatar as placeholder, used for the author image.
		options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
		imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutOneViewHolder.avatarImageView, options);
		
		// The star badge is colored by sex. Any value other than "male", including null, takes the
		// female drawable.
		if (dongTaiInfo.isStar()) {
			layoutOneViewHolder.starImageView.setVisibility(View.VISIBLE);
			if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male")) {
				layoutOneViewHolder.starImageView.setBackgroundResource(R.drawable.station_male_star);
			} else {
				layoutOneViewHolder.starImageView.setBackgroundResource(R.drawable.station_female_star);
			}
		} else {
			layoutOneViewHolder.starImageView.setVisibility(View.GONE);
		}
		
		if (dongTaiInfo.getCreateTimeStr() != null) {
			// Every space becomes a line break, so a time string in two space-separated parts
			// shows as two lines.
			layoutOneViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
		}
		
		layoutOneViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
		
		if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male")) {
			layoutOneViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
		} else {
			layoutOneViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
		}
		
		layoutOneViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
		
		if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
			layoutOneViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
			layoutOneViewHolder.locationImageView.setVisibility(View.VISIBLE);
			layoutOneViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
		} else {
			layoutOneViewHolder.groupNameTextView.setVisibility(View.GONE);
			layoutOneViewHolder.locationImageView.setVisibility(View.GONE);
		}
		
		// Only the first photo is shown. It is forced square at imageWidth, and a tap opens it
		// full size through openImageShow.
		if (dongTaiInfo.getPhotoInfos().size() > 0) {
			options = Utils.setCircleStyle(false, R.drawable.ic_stub);
			layoutOneViewHolder.photoImageView.getLayoutParams().height = imageWidth;
			layoutOneViewHolder.photoImageView.getLayoutParams().width = imageWidth;
			imageLoader.displayImage(dongTaiInfo.getPhotoInfos().get(0).getThumbUrl(), 
					layoutOneViewHolder.photoImageView);
		} else {
			layoutOneViewHolder.photoImageView.setVisibility(View.GONE);
		}
		
		layoutOneViewHolder.contentTextView.setText(dongTaiInfo.getContent());
		
		// Counters show exact values up to 99. From 100 on they read "99+", so 100 and 250 look
		// the same.
		if (dongTaiInfo.getViewsCount() > 99) {
			layoutOneViewHolder.numTextView.setText("99+");
		} else {
			layoutOneViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
		}
		
		if (dongTaiInfo.getCommentsCount() > 99) {
			layoutOneViewHolder.commentTextView.setText("99+");
		} else {
			layoutOneViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
		}
		
		// The visitor strip appears only when the view count is positive. Its column count drops
		// by one more (visitorNum - 2) once either count exceeds 100, which leaves room for the
		// wider counter text.
		if (dongTaiInfo.getViewsCount() > 0) {
			layoutOneViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			if (dongTaiInfo.getViewsCount() > 100 || dongTaiInfo.getCommentsCount() > 100) {
				layoutOneViewHolder.viewsGridView.setNumColumns(visitorNum - 2);
			}else {
				layoutOneViewHolder.viewsGridView.setNumColumns(visitorNum - 1);
			}
			// A new grid adapter is built for each row and also stored in the shared field, so the
			// field ends up holding only the last row's adapter.
			commentVisitorAdapter = new CommentVisitorAdapter(
					mContext, dongTaiInfo.getViewInfos(), imageLoader, options, visitorNum - 2, CommentVisitorAdapter.TYPE_DONGTAI_LIST);
			layoutOneViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
		} else {
			layoutOneViewHolder.viewsGridView.setVisibility(View.GONE);
		}
		
		
		setAvatarCommentListener(convertView, layoutOneViewHolder.avatarImageView, layoutOneViewHolder.numTextView, 
				layoutOneViewHolder.commentTextView, layoutOneViewHolder.viewsGridView, dongTaiInfo, position);
		
		// Closes the popup before opening photo 0; getPhotoInfos() is read at click time.
		layoutOneViewHolder.photoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenPopLayout();
				openImageShow(dongTaiInfo.getPhotoInfos(), 0);
			}
		});
	}
	
	/**
	 * Cached child views of the second layout, which has both a fixed icon and the author's own
	 * avatar, plus start and end name fields.
	 */
	private final class LayoutTwoViewHolder {
		ImageView avatarImageView;
		ImageView ownAvatarImageView;
		TextView timeTextView;
		TextView nameTextView;
		ImageView genderImageView;
		TextView ageTextView;
		TextView groupNameTextView;
		ImageView locationImageView;
		TextView contentTextView;
		TextView numTextView;
		TextView commentTextView;
		TextView startNameTextView;
		TextView endNameTextView;
		NoScorllGridView viewsGridView;
	}
	
	private void initLayoutTwoView(View convertView, LayoutTwoViewHolder layoutTwoViewHolder) {
		layoutTwoViewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.im_avatar);
		layoutTwoViewHolder.ownAvatarImageView = (ImageView)convertView.findViewById(R.id.im_own_avatar);
		layoutTwoViewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_dongtai_time);
		layoutTwoViewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_user_name);
		layoutTwoViewHolder.genderImageView = (ImageView)convertView.findViewById(R.id.im_gender);
		layoutTwoViewHolder.ageTextView = (TextView)convertView.findViewById(R.id.tv_age);
		layoutTwoViewHolder.groupNameTextView = (TextView)convertView.findViewById(R.id.tv_group_name);
		layoutTwoViewHolder.locationImageView = (ImageView)convertView.findViewById(R.id.im_location_mark);
		layoutTwoViewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
		layoutTwoViewHolder.numTextView = (TextView)convertView.findViewById(R.id.tv_view_num);
		layoutTwoViewHolder.commentTextView = (TextView)convertView.findViewById(R.id.tv_commemt_num);
		layoutTwoViewHolder.startNameTextView = (TextView)convertView.findViewById(R.id.tv_start_name);
		layoutTwoViewHolder.endNameTextView = (TextView)convertView.findViewById(R.id.tv_end_name);
		layoutTwoViewHolder.viewsGridView = (NoScorllGridView)convertView.findViewById(R.id.gview_views);
	}
	
	/**
	 * Binds type 8 entries. The author's avatar goes into ownAvatarImageView while avatarImageView
	 * shows a fixed icon, the content is a fixed string resource, and the start and end names come
	 * from the home and work group names.
	 */
	private void initLayoutTwo(View convertView, LayoutTwoViewHolder layoutTwoViewHolder, int position) {
		DongTaiInfo dongTaiInfo = dongTaiInfoList.getDongTaiInfos().get(position);
		
		options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
		imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutTwoViewHolder.ownAvatarImageView, options);
		layoutTwoViewHolder.avatarImageView.setImageResource(R.drawable.icon_hi);
		// Unlike layout one, this calls replace without a null check, so a null creation time
		// string throws here.
		layoutTwoViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
		layoutTwoViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
		
		if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male")) {
			layoutTwoViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
		} else {
			layoutTwoViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
		}
		
		layoutTwoViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
		
		if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
			layoutTwoViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
			layoutTwoViewHolder.locationImageView.setVisibility(View.VISIBLE);
			layoutTwoViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
		} else {
			layoutTwoViewHolder.groupNameTextView.setVisibility(View.GONE);
			layoutTwoViewHolder.locationImageView.setVisibility(View.GONE);
		}
		
		layoutTwoViewHolder.contentTextView.setText(R.string.sign_tip);
		if (dongTaiInfo.getViewsCount() > 99) {
			layoutTwoViewHolder.numTextView.setText("99+");
		} else {
			layoutTwoViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
		}
		
		if (dongTaiInfo.getCommentsCount() > 99) {
			layoutTwoViewHolder.commentTextView.setText("99+");
		} else {
			layoutTwoViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
		}
		
		options = Utils.setCircleStyle(false, R.drawable.ic_stub);
		
		if (dongTaiInfo.getViewsCount() > 0) {
			layoutTwoViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			// This layout always uses visitorNum - 1 columns; it does not reduce the count for
			// counts above 100.
			layoutTwoViewHolder.viewsGridView.setNumColumns(visitorNum - 1);
			commentVisitorAdapter = new CommentVisitorAdapter(
					mContext, dongTaiInfo.getViewInfos(), imageLoader, options, visitorNum - 2, CommentVisitorAdapter.TYPE_DONGTAI_LIST);
			layoutTwoViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
		} else {
			layoutTwoViewHolder.viewsGridView.setVisibility(View.GONE);
		}
		
		// A null group name leaves the text from the layout XML in place.
		if (dongTaiInfo.getHomeGroupName() != null) {
			layoutTwoViewHolder.startNameTextView.setText(dongTaiInfo.getHomeGroupName());
		}
		
		if (dongTaiInfo.getWorkGroupName() != null) {
			layoutTwoViewHolder.endNameTextView.setText(dongTaiInfo.getWorkGroupName());
		}
		
		// Profile clicks are bound to ownAvatarImageView, the image holding the author's avatar,
		// not to the fixed icon.
		setAvatarCommentListener(convertView, layoutTwoViewHolder.ownAvatarImageView, layoutTwoViewHolder.numTextView, 
				layoutTwoViewHolder.commentTextView, layoutTwoViewHolder.viewsGridView, dongTaiInfo, position);
	}
	
	/**
	 * The third layout has only a time label and a grid of users.
	 */
	private final class LayoutThreeViewHolder {
		TextView timeTextView;
		GridView visitorGridView;
	}
	
	private void initLayoutThreeView(View convertView, LayoutThreeViewHolder layoutThreeViewHolder) {
		layoutThreeViewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_dongtai_time);
		layoutThreeViewHolder.visitorGridView = (GridView)convertView.findViewById(R.id.gview_visitors);
	}
	
	/**
	 * Binds type 3 entries as a grid of getExtraUserInfos() with visitorNum + 1 columns. For
	 * example, with visitorNum 6 there are 7 columns.
	 */
	private void initLayoutThree(View convertView, final LayoutThreeViewHolder layoutThreeViewHolder, int position) {
		final DongTaiInfo dongTaiInfo = dongTaiInfoList.getDongTaiInfos().get(position);
		layoutThreeViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
		options = Utils.setCircleStyle(false, R.drawable.ic_stub);
		layoutThreeViewHolder.visitorGridView.setNumColumns(visitorNum + 1);
		// When there are more users than fit in one row, the grid height is fixed at 81 dp, which
		// is enough for a second row. Otherwise the layout's own height is kept.
		if (dongTaiInfo.getExtraUserInfos().size() > visitorNum + 1) {
			layoutThreeViewHolder.visitorGridView.getLayoutParams().height = Utils.dip2px(mContext, 81);
		}
		
		DongTaiVisitorAdapter dongTaiVisitorAdapter = new DongTaiVisitorAdapter(mContext, 
				dongTaiInfo.getExtraUserInfos(), imageLoader, options, visitorNum + 1);
		layoutThreeViewHolder.visitorGridView.setAdapter(dongTaiVisitorAdapter);
	}
	
	/**
	 * Cached child views of the fourth layout: the usual header and counters plus a question and
	 * an answer shown as either an image or text.
	 */
	private final class LayoutFourViewHolder {
		ImageView avatarImageView;
		ImageView starImageView;
		TextView timeTextView;
		TextView nameTextView;
		ImageView genderImageView;
		TextView ageTextView;
		TextView groupNameTextView;
		ImageView locationImageView;
		TextView questionTextView;
		ImageView answerImageView;
		TextView answerTextView;
		TextView numTextView;
		TextView commentTextView;
		NoScorllGridView viewsGridView;
	}
	
	private void initLayoutFourView(View convertView, LayoutFourViewHolder layoutFourViewHolder) {
		layoutFourViewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.im_avatar);
		layoutFourViewHolder.starImageView = (ImageView)convertView.findViewById(R.id.im_star);
		layoutFourViewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_dongtai_time);
		layoutFourViewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_user_name);
		layoutFourViewHolder.genderImageView = (ImageView)convertView.findViewById(R.id.im_gender);
		layoutFourViewHolder.ageTextView = (TextView)convertView.findViewById(R.id.tv_age);
		layoutFourViewHolder.groupNameTextView = (TextView)convertView.findViewById(R.id.tv_group_name);
		layoutFourViewHolder.locationImageView = (ImageView)convertView.findViewById(R.id.im_location_mark);
		layoutFourViewHolder.numTextView = (TextView)convertView.findViewById(R.id.tv_view_num);
		layoutFourViewHolder.commentTextView = (TextView)convertView.findViewById(R.id.tv_commemt_num);
		layoutFourViewHolder.questionTextView = (TextView)convertView.findViewById(R.id.tv_question);
		layoutFourViewHolder.answerImageView = (ImageView)convertView.findViewById(R.id.im_answer);
		layoutFourViewHolder.answerTextView = (TextView)convertView.findViewById(R.id.tv_answer);
		layoutFourViewHolder.viewsGridView = (NoScorllGridView)convertView.findViewById(R.id.gview_views);
	}
	
	/**
	 * Binds type 4 entries: the same header and counters as layout one, then a question with an
	 * answer taken from getExtraMap().
	 */
	private void initLayoutFour(View convertView, final LayoutFourViewHolder layoutFourViewHolder, int position) {
		final DongTaiInfo dongTaiInfo = dongTaiInfoList.getDongTaiInfos().get(position);
		
		options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
		imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutFourViewHolder.avatarImageView, options);
		
		if (dongTaiInfo.isStar()) {
			layoutFourViewHolder.starImageView.setVisibility(View.VISIBLE);
			if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male")) {
				layoutFourViewHolder.starImageView.setBackgroundResource(R.drawable.station_male_star);
			} else {
				layoutFourViewHolder.starImageView.setBackgroundResource(R.drawable.station_female_star);
			}
		} else {
			layoutFourViewHolder.starImageView.setVisibility(View.GONE);
		}
		layoutFourViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
		
		layoutFourViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
		
		if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male")) {
			layoutFourViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
		} else {
			layoutFourViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
		}
		
		layoutFourViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
		
		if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
			layoutFourViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.locationImageView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
		} else {
			layoutFourViewHolder.groupNameTextView.setVisibility(View.GONE);
			layoutFourViewHolder.locationImageView.setVisibility(View.GONE);
		}
		
		if (dongTaiInfo.getViewsCount() > 99) {
			layoutFourViewHolder.numTextView.setText("99+");
		} else {
			layoutFourViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
		}
		
		if (dongTaiInfo.getCommentsCount() > 99) {
			layoutFourViewHolder.commentTextView.setText("99+");
		} else {
			layoutFourViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
		}
		
		// The non-circle stub style applies to both the visitor grid and the image answer below.
		options = Utils.setCircleStyle(false, R.drawable.ic_stub);
		
		if (dongTaiInfo.getViewsCount() > 0) {
			layoutFourViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.viewsGridView.setNumColumns(visitorNum - 1);
			commentVisitorAdapter = new CommentVisitorAdapter(
					mContext, dongTaiInfo.getViewInfos(), imageLoader, options, visitorNum - 2, CommentVisitorAdapter.TYPE_DONGTAI_LIST);
			layoutFourViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
		} else {
			layoutFourViewHolder.viewsGridView.setVisibility(View.GONE);
		}
		
		// Both keys must be present, or the question and answer views keep their XML defaults. The
		// "type" value must be an Integer for the cast and unboxing to succeed.
		if (dongTaiInfo.getExtraMap().containsKey("question") && dongTaiInfo.getExtraMap().containsKey("type")) {
			String question = (String)dongTaiInfo.getExtraMap().get("question");
			int type = (Integer)dongTaiInfo.getExtraMap().get("type");
			layoutFourViewHolder.questionTextView.setText(question);
			// Answer type 3 shows the first photo's thumbnail, and tapping it opens the full
			// image. This requires at least one photo; get(0) throws on an empty list. Any other
			// answer type shows getContent() as text.
			if (type == 3) {
				layoutFourViewHolder.answerImageView.setVisibility(View.VISIBLE);
				layoutFourViewHolder.answerTextView.setVisibility(View.GONE);
				imageLoader.displayImage(dongTaiInfo.getPhotoInfos().get(0).getThumbUrl(), layoutFourViewHolder.answerImageView, options);
				layoutFourViewHolder.answerImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openImageShow(dongTaiInfo.getPhotoInfos(), 0);
					}
				});
			}else {
				layoutFourViewHolder.answerImageView.setVisibility(View.GONE);
				layoutFourViewHolder.answerTextView.setVisibility(View.VISIBLE);
				layoutFourViewHolder.answerTextView.setText(dongTaiInfo.getContent());
			}
		}
		
		setAvatarCommentListener(convertView, layoutFourViewHolder.avatarImageView, layoutFourViewHolder.numTextView, 
				layoutFourViewHolder.commentTextView, layoutFourViewHolder.viewsGridView, dongTaiInfo, position);
	}
}
