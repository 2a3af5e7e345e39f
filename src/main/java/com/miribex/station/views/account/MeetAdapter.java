/*
 * Displays meeting diary entries in a list; an entry with a description gets a larger, offset dot,
 * highlighted text and the description itself. The adapter keeps the list it is given by
 * reference, so addData and clear change that same list. Both are synchronized and call
 * notifyDataSetChanged so the list redraws after each change. addData appends new entries and then
 * drops repeats, keeping first occurrences.
 */
package com.miribex.station.views.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.bean.MeetDiary;
import com.miribex.station.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 相遇日记列表适配器
 */
public class MeetAdapter extends BaseAdapter {
	
	private List<MeetDiary> diaries;
	
	private LayoutInflater inflater;
	
	private Context context;
	
	/**
	 * Stores the caller's list, not a copy; addData replaces a null list with a new one.
	 */
	public MeetAdapter(Context context, List<MeetDiary> diaries) {
		this.diaries = diaries;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return diaries.size();
	}

	@Override
	public Object getItem(int position) {
		return diaries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever entries are added, removed or deduplicated.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.meetdiary, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ivGroup);
			holder.tvMeetTime = (TextView) convertView.findViewById(R.id.tvMeetTime);
			holder.tvGroup = (TextView) convertView.findViewById(R.id.tvGroup);
			holder.tvMeetCount = (TextView) convertView.findViewById(R.id.tvMeetCount);
			holder.textDes = (TextView) convertView.findViewById(R.id.tvDes);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String des = diaries.get(position).getDescription();
		// Each branch sets the dot, its margin, colours and description visibility, because rows
		// are recycled.
		if (Utils.isEmpty(des)) {
			holder.textDes.setVisibility(View.GONE);
			holder.imageView.setBackgroundResource(R.drawable.diary_dot);
			holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			holder.tvGroup.setTextColor(Color.parseColor("#333333"));
			holder.tvMeetTime.setTextColor(Color.parseColor("#333333"));
		} else {
			holder.imageView.setBackgroundResource(R.drawable.diary_bigdot);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The larger dot is pushed down by the Utils.dip2px value for 15; the
			// empty-description branch uses fresh params with no margin.
			layoutParams.setMargins(Utils.dip2px(context, 0), Utils.dip2px(context, 15), 0, 0);
			holder.imageView.setLayoutParams(layoutParams);
			
			holder.textDes.setVisibility(View.VISIBLE);
			holder.tvMeetTime.setTextColor(Color.parseColor("#39a5dc"));
			holder.tvGroup.setTextColor(Color.parseColor("#39a5dc"));
			
			holder.textDes.setText(diaries.get(position).getDescription());
		}
		
		holder.tvMeetTime.setText(diaries.get(position).getMeet_time_str());
		holder.tvMeetCount.setText(diaries.get(position).getIndex_str());
		holder.tvGroup.setText(diaries.get(position).getGroup_name());
		
		return convertView;
	}
	
	/**
	 * 添加数据
	 * @param meet_diaries
	 */
	public synchronized void addData(List<MeetDiary> meet_diaries) {
		// A list given as null at construction is created here on the first add.
		if(this.diaries == null) {
			this.diaries = new ArrayList<MeetDiary>();
		}
		if(meet_diaries != null) {
			this.diaries.addAll(meet_diaries);
			// Deduplicates the whole list, not just the new part, so an entry sent again by a
			// later page keeps its first position.
			removeDuplicateWithOrder(this.diaries);
		}
		notifyDataSetChanged();
	}
	
	/**  
     * 删除ArrayList中重复元素，保持顺序  
     * @param diaries
     */   
    private void removeDuplicateWithOrder(List<MeetDiary> diaries){   
        if(diaries == null || diaries.size() == 0) {
        	return;
        }
    	// Repeats are judged by MeetDiary's equals and hashCode; e.g. [a, b, a, c] becomes [a, b,
    	// c].
    	Set<MeetDiary> set  =  new HashSet<MeetDiary>();   
        List<MeetDiary> newList  =  new ArrayList<MeetDiary>();   
        for  (Iterator<MeetDiary> iter  = diaries.iterator(); iter.hasNext();) {   
            MeetDiary element  = iter.next();   
            if  (set.add(element))   
                newList.add(element);   
        }
        // Refills the same list object in place, so the adapter and the caller keep sharing it.
        diaries.clear();
        diaries.addAll(newList);
    }   
    
    /**
     * 清空列表
     */
    public synchronized void clear(){
    	// Empties the shared list in place; a null list is left as null.
    	if (diaries != null) {
			diaries.clear();
		}
    	notifyDataSetChanged();
    }

	private final class ViewHolder {
		private TextView tvMeetTime;
		private TextView tvGroup;
		private TextView textDes;
		private TextView tvMeetCount;
		private ImageView imageView;
	}
}
