/*
 * Shows a capped row of visitor avatars, each with the face for its attitude, and gives the last
 * slot the face_more_selector background. The cap is visitorNum for TYPE_DONGTAI_LIST and twice
 * that for TYPE_DONGTAI_DETAIL. getView passes each position, together with the matching last
 * index, to positionFilter. The ImageLoader and display options come from the caller, so cells
 * share whatever setup the caller uses.
 */
package com.miribex.station.views.mystation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.utils.Logcat;

import java.util.ArrayList;

public class CommentVisitorAdapter extends BaseAdapter
{
	//两个类型：来访评论的数目
	public static final int TYPE_DONGTAI_LIST = 0;
	public static final int TYPE_DONGTAI_DETAIL = 1;
	
	private static final String TAG = CommentVisitorAdapter.class.getSimpleName();

	private Context mContext = null;

	private ArrayList<UserInfo> viewInfos = null;

	protected ImageLoader imageLoader = null;

	private DisplayImageOptions options = null;
	
	/**
	 * The slot limit for the list type; the detail type doubles it.
	 */
	private int visitorNum;
	
	private int type;

	public CommentVisitorAdapter(Context context,
			ArrayList<UserInfo> viewInfos, ImageLoader imageLoader, 
			DisplayImageOptions options,
			int visitorNum, int type)
	{
		this.mContext = context;
		this.viewInfos = viewInfos;
		this.imageLoader = imageLoader;
		this.options = options;
		this.visitorNum = visitorNum;
		this.type = type;
	}

	@Override
	public int getCount()
	{
		if (type == TYPE_DONGTAI_DETAIL)
		{
			// For example, visitorNum 4 with 10 visitors gives 8 cells, while 5 visitors give 5
			// cells.
			return Math.min(viewInfos.size(), visitorNum*2);
		}
				
		// Any type other than TYPE_DONGTAI_DETAIL uses the single limit.
		return Math.min(viewInfos.size(), visitorNum);
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		Logcat.i(TAG, "getView position:" + position);
		if (contentView == null)
		{
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.visitor_item_layout, null);
		}
		
		ImageView avatarImageView = (ImageView) contentView
				.findViewById(R.id.im_avatar);
		ImageView commentImageView = (ImageView) contentView
				.findViewById(R.id.im_comment);
		
		if (type == TYPE_DONGTAI_LIST)
		{
			// With visitorNum 4 the limit is index 3, the last of the 4 cells. With fewer visitors
			// than that, no cell reaches the limit and every cell shows an avatar.
			positionFilter(avatarImageView, commentImageView, position, visitorNum - 1);
		}
		else if (type == TYPE_DONGTAI_DETAIL)
		{
			positionFilter(avatarImageView, commentImageView, position, visitorNum*2 - 1);
		}
		
		return contentView;
	}
	
	/**
	 * Binds one cell either as the limit slot or as a visitor. limit is the last index that
	 * getCount allows for this type.
	 */
	private void positionFilter(ImageView avatarImageView, ImageView commentImageView,
			int position, int limit)
	{
		// A reused cell first drops what the other kind of slot left on it.
		if (position == limit)
		{
			
			avatarImageView
					.setBackgroundResource(R.drawable.face_more_selector);
			// Cancelling the pending load keeps a late avatar from landing on the limit slot after
			// its image is cleared.
			imageLoader.cancelDisplayTask(avatarImageView);
			avatarImageView.setImageDrawable(null);
			commentImageView.setBackgroundResource(0);
		} else
		{
			// Clears the limit slot's background in case this recycled cell held it.
			avatarImageView.setBackgroundResource(0);
			imageLoader.displayImage(viewInfos.get(position).getAvatar_small(),
					avatarImageView, options);
			// 设置背景
			commentImageView.setBackgroundResource(getCommentFaceRes(
					viewInfos.get(position).getAttitude()));
		}
	}

	/**
	 * 评论表情
	 * @param attitude
	 * @return
	 */
	public static int getCommentFaceRes(int attitude)
	{
		// Same mapping as CommentPopVisitorAdapter: attitudes 1 to 5 pick face1 to face5, and any
		// other value keeps face1.
		int faceRes = R.drawable.face1;
		switch (attitude) {
		case 1:
			faceRes = R.drawable.face1;
			break;
		case 2:
			faceRes = R.drawable.face2;
			break;
		case 3:
			faceRes = R.drawable.face3;
			break;
		case 4:
			faceRes = R.drawable.face4;
			break;
		case 5:
			faceRes = R.drawable.face5;
			break;
		default:
			break;
		}
		return faceRes;
	}
	
}
