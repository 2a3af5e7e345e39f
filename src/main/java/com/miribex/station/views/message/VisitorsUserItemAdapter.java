/*
 * Binds visitor records to grid cells, one cell per VisitorsUserVO in the list handed in by
 * VisitorsUserFragment. The list is held by reference, so changes to it show after
 * notifyDataSetChanged without a new adapter. getView reuses cells through ViewHolder and sets
 * every field on each call. Avatars load through the shared ImageLoader with the circular options
 * built in the constructor.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.graphics.Bitmap;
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
import com.miribex.station.bean.message.VisitorsUserVO;

import java.util.List;

public class VisitorsUserItemAdapter extends BaseAdapter
{

	@SuppressWarnings("unused")
	private static final String TAG = VisitorsUserItemAdapter.class
			.getSimpleName();

	private Activity mContext = null;

	private List<VisitorsUserVO> userInfoList = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions options = null;

	public VisitorsUserItemAdapter(VisitorsUserFragment visitorsUserFragment,
			List<VisitorsUserVO> userInfos)
	{
		// The activity is read once here, so the fragment must already be attached. The activity
		// is used later to inflate cells and load drawables.
		this.mContext = visitorsUserFragment.getActivity();
		this.userInfoList = userInfos;
		// The default avatar stands in while an image loads, when its URI is empty and when
		// loading fails. RGB_565 uses two bytes per pixel instead of ARGB_8888's four.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.dongtai_default_avatar)
				.showImageForEmptyUri(R.drawable.dongtai_default_avatar)
				.showImageOnFail(R.drawable.dongtai_default_avatar)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircularBitmapDisplayer()).build();
	}

	@Override
	public int getCount()
	{

		// A null list counts as empty and gives 0 cells.
		return userInfoList != null ? userInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{

		return userInfoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		// Ids are positions, so an item's id changes whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		// A new cell inflates the layout once and caches its child views in a ViewHolder tag; a
		// recycled cell reuses that tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.message_visitors_user_item_layout, null);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.starImageView = (ImageView) convertView
					.findViewById(R.id.im_star);
			holder.tvUsername = (TextView) convertView
					.findViewById(R.id.tvUsername);
			holder.ivGender = (ImageView) convertView
					.findViewById(R.id.ivGender);
			holder.tvAge = (TextView) convertView.findViewById(R.id.tvAge);
			holder.tvTimes = (TextView) convertView.findViewById(R.id.tvTimes);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		imageLoader.displayImage(userInfoList.get(position).getAvatar_samll(),
				holder.ivAvatar, options);

		holder.tvUsername.setText(userInfoList.get(position).getScreen_name());
		// Star users get a badge that depends on their sex, and other cells hide it. Hiding it
		// also clears a badge left on a recycled cell.
		if (userInfoList.get(position).isStar())
		{
			holder.starImageView.setVisibility(View.VISIBLE);
			if (userInfoList.get(position).getSex().equals("male"))
			{
				holder.starImageView
						.setBackgroundResource(R.drawable.star_male_icon);
			} else
			{
				holder.starImageView
						.setBackgroundResource(R.drawable.star_female_icon);
			}
		} else
		{
			holder.starImageView.setVisibility(View.GONE);
		}
		// Any sex value other than "male", including null, gets the female icon here.
		if ("male".equals(userInfoList.get(position).getSex()))
		{
			holder.ivGender
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.mystation_male_icon));
		} else
		{
			holder.ivGender
					.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.mystation_female_icon));
		}
		// setText with a bare int would look the number up as a string resource id, so the age is
		// converted to text first.
		holder.tvAge.setText(String.valueOf(userInfoList.get(position).getAge()));
		holder.tvTimes.setText(userInfoList.get(position).getVisit_time_str());
		return convertView;
	}

	/**
	 * Caches the six child views so getView skips findViewById on recycled cells.
	 */
	private final class ViewHolder
	{
		ImageView ivAvatar;

		ImageView starImageView;

		TextView tvUsername;

		ImageView ivGender;

		TextView tvAge;

		TextView tvTimes;
	}

}
