/*
 * Feeds a list of CityStationInfo items to a list widget as one text row each, showing the item's
 * city name. The adapter reads the caller's list on every call, so rows follow whatever the list
 * holds at the next refresh.
 */
package com.miribex.station.views.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miribex.station.bean.CityStationInfo;

import java.util.List;

/**
 * 城市、线路或站点的选择列表，每行显示名称。
 * 持有传入的list本身，调用者修改list后调用notifyDataSetChanged刷新。
 */
public class LocationAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CityStationInfo> list;

	public LocationAdapter(Context context, List<CityStationInfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts when items are added or removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform layout's root is a single TextView, which is why a new or recycled row
			// can be cast to TextView below.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(list.get(position).getCity_name());
		return convertView;
	}
}
