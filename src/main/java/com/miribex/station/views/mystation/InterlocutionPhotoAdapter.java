/*
 * Shows each question option's thumbnail in a square cell one quarter of the given width, loaded
 * through the shared ImageLoader. Views are recycled, but the image view is looked up on every
 * bind.
 */
package com.miribex.station.views.mystation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.bean.InterlocutionQuestionOptions;
import com.miribex.station.utils.Logcat;

import java.util.ArrayList;

public class InterlocutionPhotoAdapter extends  BaseAdapter
{
	private static final  String TAG = InterlocutionPhotoAdapter.class.getSimpleName();
	private Context mContext = null;
	private ArrayList<InterlocutionQuestionOptions> interlocutionQuestionOptionsList = null;
	
	protected ImageLoader imageLoader = null;
	private int width;

	public InterlocutionPhotoAdapter(Context context,ArrayList<InterlocutionQuestionOptions> interlocutionQuestionOptionsList,ImageLoader imageLoader,int width)
	{
		this.mContext = context;
		this.interlocutionQuestionOptionsList = interlocutionQuestionOptionsList;
		this.imageLoader = imageLoader;
		this.width = width;
	}
	
	@Override
	public int getCount()
	{
		return interlocutionQuestionOptionsList.size();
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
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.interlocution_photo_item_layout, null);
		}
		// Logs the width on every bind.
		Logcat.d(TAG, "width : "+ width);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.im_picture_item);
		// Cells are square at a quarter of the width: a width of 1080 gives 270 by 270. Integer
		// division drops any remainder, and the recycled view's existing layout params are changed
		// in place.
		imageView.getLayoutParams().width = width/4;
		imageView.getLayoutParams().height = width/4;
		imageLoader.displayImage(interlocutionQuestionOptionsList.get(position).getThumb_url(),imageView);
		return convertView;
	}
	
	
}
