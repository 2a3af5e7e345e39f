/*
 * Renders a list of comments. Each row shows the author's avatar, an optional star badge and the
 * author's name, plus the replied-to user for replies. It also shows the content with inline face
 * images and a line with the creation time and station. getView binds each row from the
 * CommentInfo at its position and attaches click handlers that open a user's StationMyInfo page
 * through enterPersonalInfo. enterPersonalInfo acts only when the adapter's activity is a
 * StationMainActivity. The list given to the constructor replaces the empty one the field starts
 * with, so the caller's list is the one read.
 */
package com.miribex.station.views.mystation;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.CommentInfo;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter
{
	private Activity mContext = null;
	private ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = null;

	/**
	 * Loaded once in the constructor and passed to Utils.addFaceInChatString for every row.
	 */
	private String[] chatFaceIndexArray = null;

	public CommentAdapter(Activity context,
			ArrayList<CommentInfo> commentInfos)
	{
		this.mContext = context;
		this.commentInfos = commentInfos;
		options = Utils.setCircleStyle(false, R.drawable.dongtai_default_avatar);
		chatFaceIndexArray = mContext.getResources().getStringArray(
				R.array.face_index_array);
	}

	@Override
	public int getCount()
	{
		return commentInfos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return commentInfos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids come from the comment itself rather than from its position.
		return commentInfos.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A new row caches its views in a ViewHolder tag, and a recycled row reuses it.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.comment_item_layout, null);
			viewHolder.avatarImageView = (ImageView) convertView
					.findViewById(R.id.im_avatar);
			viewHolder.starImageView = (ImageView) convertView
					.findViewById(R.id.im_star);
			viewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.replyNameTextView = (TextView) convertView
					.findViewById(R.id.tv_reply_name);
			viewHolder.contentTextView = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.locationTextView = (TextView) convertView
					.findViewById(R.id.tv_localtion);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(commentInfos.get(position).getUserInfo()
				.getAvatar_small(), viewHolder.avatarImageView, options);
		// Star comments show a badge that depends on the author's sex, and other rows hide it.
		// Hiding it also clears a badge left on a recycled row.
		if (commentInfos.get(position).isStar())
		{
			viewHolder.starImageView.setVisibility(View.VISIBLE);
			if (commentInfos.get(position).getUserInfo().getSex()
					.equals("male"))
			{
				viewHolder.starImageView
						.setBackgroundResource(R.drawable.star_male_icon);
			} else
			{
				viewHolder.starImageView
						.setBackgroundResource(R.drawable.star_female_icon);
			}
		} else
		{
			viewHolder.starImageView.setVisibility(View.GONE);
		}
		
		// A comment without parent info gets the reply-name view hidden and shows only the author.
		// Otherwise the author's name is followed by the reply word, and the parent comment's
		// author fills the second view.
		if (commentInfos.get(position).getParentInfo() == null)
		{
			viewHolder.replyNameTextView.setVisibility(View.GONE);
			viewHolder.nameTextView.setText(commentInfos.get(position)
					.getUserInfo().getScreen_name());
		} else
		{
			viewHolder.replyNameTextView.setVisibility(View.VISIBLE);
			viewHolder.nameTextView.setText(commentInfos.get(position)
					.getUserInfo().getScreen_name()
					+ "回复");
			viewHolder.replyNameTextView.setText(commentInfos.get(position)
					.getParentInfo().getUserInfo().getScreen_name());
		}
		// Utils.addFaceInChatString builds HTML from the content using the face index array.
		// Html.fromHtml then draws its images through a getter sized 25dp square, converted to
		// pixels for this screen.
		viewHolder.contentTextView.setText(Html.fromHtml(
				Utils.addFaceInChatString(commentInfos.get(position)
						.getContent(), chatFaceIndexArray), Utils
						.getImageGetter(mContext, Utils.dip2px(mContext, 25.0F),
								Utils.dip2px(mContext, 25.0F)), null));
		// Joins the creation time and the station with the "来自" word between them.
		viewHolder.locationTextView.setText(""
				+ commentInfos.get(position).getCreateTimeStr() + "来自"
				+ commentInfos.get(position).getStation());
		// Listeners are set again on every bind, replacing the ones a recycled row had. Each
		// captures the final position, so it opens the user of the row it belongs to.
		viewHolder.avatarImageView
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mContext instanceof StationMainActivity)
						{
							enterPersonalInfo(commentInfos.get(position)
									.getUserInfo().getId(), v);
						}

					}
				});
		// The reply name is visible only when the comment has parent info, so this listener reads
		// getParentInfo only for such rows.
		viewHolder.replyNameTextView
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mContext instanceof StationMainActivity)
						{
							enterPersonalInfo(commentInfos.get(position)
									.getParentInfo().getUserInfo().getId(), v);
						}

					}
				});
		return convertView;
	}

	private void enterPersonalInfo(int userId, View view)
	{
		if (mContext instanceof StationMainActivity)
		{
			// Passes the clicked view and false to Utils.inputMethodToggle before switching pages.
			Utils.inputMethodToggle(mContext, view, false);
			StationMainActivity mainActivity = (StationMainActivity) mContext;
			BaseFragment fragment = mainActivity.getCurrentFragment();
			// The current fragment is both handed to the new page and replaced by it, the same way
			// VisitorsUserFragment opens a profile.
			StationMyInfo stationMyInfo = new StationMyInfo(userId, fragment);
			mainActivity.switchContent(fragment, stationMyInfo);
			UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
		}
	}

	private final class ViewHolder
	{
		ImageView avatarImageView;
		ImageView starImageView;
		TextView nameTextView;
		TextView replyNameTextView;
		TextView contentTextView;
		TextView locationTextView;
	}
}
