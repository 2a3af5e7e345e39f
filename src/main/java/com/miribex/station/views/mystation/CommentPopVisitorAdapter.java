/*
 * Fills a fixed grid of twelve cells with visitor avatars, each with the face drawable that
 * matches the visitor's attitude. Cells whose position is below the list size are bound from the
 * UserInfo at that position. Later cells are returned as inflated, with nothing bound.
 * getCommentFaceRes is a static lookup from attitude to face drawable and can be used without an
 * instance.
 */
package com.miribex.station.views.mystation;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.bean.UserInfo;

import java.util.ArrayList;

public class CommentPopVisitorAdapter extends BaseAdapter
{

	@SuppressWarnings("unused")
	private static final String TAG = CommentPopVisitorAdapter.class
			.getSimpleName();

	private Context mContext = null;

	private ArrayList<UserInfo> viewInfos = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions options = null;

	public CommentPopVisitorAdapter(Context context,
			ArrayList<UserInfo> viewInfos)
	{
		this.mContext = context;
		this.viewInfos = viewInfos;
		setOptions();
	}

	/**
	 * Built once per adapter. Avatars get the stub image while loading, for an empty URI and on
	 * failure, and their corners are rounded by RoundedBitmapDisplayer(5).
	 */
	private void setOptions()
	{
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.displayer(new RoundedBitmapDisplayer(5))
				.showImageOnFail(R.drawable.ic_stub)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options = builder.build();
	}

	@Override
	public int getCount()
	{
		// The count never depends on viewInfos. For example, 3 visitors give 3 bound cells and 9
		// unbound ones.
		return 12;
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
		ImageView avatarImageView,commentImageView;
		// Child views are looked up on each bind rather than cached in a holder.
		if (contentView == null)
		{
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.pop_visitor_item_layout, null);
		}
		// Guards the index into viewInfos, because positions run up to 11 whatever the list size.
		if (position < viewInfos.size())
		{
			avatarImageView = (ImageView) contentView.findViewById(R.id.im_avatar);
			commentImageView = (ImageView) contentView.findViewById(R.id.im_comment);
			imageLoader.displayImage(viewInfos.get(position).getAvatar_small(),
					avatarImageView, options);
			commentImageView.setBackgroundResource(getCommentFaceRes(viewInfos.get(position).getAttitude()));
		}
		return contentView;
	}

	/**
	 * 评论表情
	 * @param attitude
	 * @return
	 */
	public static int getCommentFaceRes(int attitude)
	{
		// Attitudes 1 to 5 pick face1 to face5. Any other value, such as 0 or 6, keeps the face1
		// default.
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
