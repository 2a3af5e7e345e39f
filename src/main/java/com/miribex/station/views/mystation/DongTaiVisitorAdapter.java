/*
 * Fills a grid of visitor avatars for a feed item, capped at two rows' worth of visitorNum cells,
 * with a star badge by sex for starred users. A tap on a visitor opens that user's StationMyInfo
 * page through StationMainActivity. When the cap is reached, the last cell becomes a "more"
 * button.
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
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.ArrayList;

public class DongTaiVisitorAdapter extends  BaseAdapter
{
	private Context mContext = null;
	private ArrayList<UserInfo> visitorArrayList = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private int visitorNum;

	public DongTaiVisitorAdapter(Context context,ArrayList<UserInfo> visitorArrayList,ImageLoader imageLoader,DisplayImageOptions options,int visitorNum)
	{
		this.mContext = context;
		this.visitorArrayList = visitorArrayList;
		this.imageLoader = imageLoader;
		this.options = options;
		this.visitorNum = visitorNum;
	}
	
	@Override
	public int getCount()
	{
		// With visitorNum 4: 5 visitors give 5 cells; 7 or more give 8 cells, the eighth being the
		// "more" cell at index 7. A visitorNum of 0 gives 0 cells.
		return visitorArrayList.size() < (visitorNum*2-1) ? visitorArrayList.size():(visitorNum*2);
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if(convertView==null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dongtai_photo_item_layout, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.im_picture_item);
			viewHolder.starImageView = (ImageView) convertView.findViewById(R.id.im_star);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// the last cell of the two rows shows a "more" button instead of a visitor; a reused cell
		// drops the visitor it showed: avatar, star and click
		if(position == (visitorNum*2-1))
		{
			viewHolder.imageView.setBackgroundResource(R.drawable.face_more_selector);
			imageLoader.cancelDisplayTask(viewHolder.imageView);
			viewHolder.imageView.setImageDrawable(null);
			viewHolder.starImageView.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		}
		else
		{
			imageLoader.displayImage(visitorArrayList.get(position).getAvatar_small(),viewHolder.imageView,options);
			if(visitorArrayList.get(position).isStar())
			{
				viewHolder.starImageView.setVisibility(View.VISIBLE);
				// Any sex value other than "male" gets the female star.
				if(visitorArrayList.get(position).getSex().equals("male"))
				{
					viewHolder.starImageView.setBackgroundResource(R.drawable.star_male_icon);
				}
				else
				{
					viewHolder.starImageView.setBackgroundResource(R.drawable.star_female_icon);
				}
			}
			else
			{
				viewHolder.starImageView.setVisibility(View.GONE);
			}
			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Navigation works only when the adapter was built with StationMainActivity as
					// its context; otherwise a tap does nothing.
					if(mContext instanceof StationMainActivity)
					{
						BaseFragment mFragment = ((StationMainActivity)mContext).getCurrentFragment();
						StationMyInfo stationMyInfo = new StationMyInfo(visitorArrayList.get(position).getId(), mFragment);
						((StationMainActivity)mContext).switchContent(mFragment, stationMyInfo);
						UmengUtils.onEvent(mContext,UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
					}
				}
			});
			
		}
		return convertView;
	}
	
	   private final class ViewHolder
	   {
			ImageView imageView = null;
		    ImageView starImageView = null;
	   }
}
