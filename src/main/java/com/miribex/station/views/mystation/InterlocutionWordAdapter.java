/*
 * Lists question options as text rows with a marker whose background shows whether the option is
 * checked. The list is read on each bind, so after changing an option's check state the caller
 * must call notifyDataSetChanged for the marker to update.
 */
package com.miribex.station.views.mystation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.bean.InterlocutionQuestionOptions;

import java.util.ArrayList;

public class InterlocutionWordAdapter extends  BaseAdapter
{
	private static final  String TAG = InterlocutionWordAdapter.class.getSimpleName();
	private Activity mContext = null;
	private ArrayList<InterlocutionQuestionOptions> interlocutionQuestionOptionsList = null;

	public InterlocutionWordAdapter(Activity context,ArrayList<InterlocutionQuestionOptions> interlocutionQuestionOptionsList)
	{
		this.mContext = context;
		this.interlocutionQuestionOptionsList = interlocutionQuestionOptionsList;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.interlocution_list_item_layout, null);
		}
		ImageView listItemImageView = (ImageView) convertView.findViewById(R.id.im_interlocution_list_item);
		TextView listItemTextView = (TextView) convertView.findViewById(R.id.tv_interlocution_list_item);
		listItemTextView.setText(interlocutionQuestionOptionsList.get(position).getContent());
		// Both branches set the background, so a recycled row never keeps the previous option's
		// selected marker.
		if(interlocutionQuestionOptionsList.get(position).isCheck())
		{
			listItemImageView.setBackgroundResource(R.drawable.interlocution_item_selected);
		}
		else
		{
			listItemImageView.setBackgroundResource(R.drawable.interlocution_item);
		}
		return convertView;
	}
	
	
}
