/*
 * Adapts a list of Encounter groups to list rows. Each row has a countdown label driven by
 * getLeftDays and a StationGridView that shows the group's EncounterDetails through a new
 * EncounterDetailsAdapter. The constructor copies the given list, so addDatas, clear and the
 * duplicate removal change only the adapter's own list. Touching any row's grid hides the
 * encounter panel held in static fields of EncounterFragment. foucusChange marks matching details
 * as focused and refreshes all rows.
 */
package com.miribex.station.views.encounter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.bean.EncounterDetails;
import com.miribex.station.views.account.Encounter;
import com.miribex.station.views.utils.StationGridView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EncounterAdapter extends BaseAdapter {
    private Context context;
    private List<Encounter> list;
    private LayoutInflater inflater;

    public EncounterAdapter(Context context, List<Encounter> list) {
        this.context = context;
        this.list = new ArrayList<Encounter>();
        // The copy decouples the adapter from the caller's list; a null argument makes addAll
        // throw NullPointerException.
        this.list.addAll(list);
        inflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.encounter_item, null);
            holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.lv_time);
            holder.textView = (TextView) convertView.findViewById(R.id.tvTimeStr);
            holder.gridView = (StationGridView) convertView.findViewById(R.id.sgGridView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset on every bind because a recycled row may have been hidden by an expired item.
        holder.timeLayout.setVisibility(View.VISIBLE);
        Encounter encounter = list.get(position);
        int leftDays = encounter.getLeftDays();
        // A positive count shows it before the fixed suffix, e.g. 3 gives "3天后消失". Zero shows the
        // fixed sentence, and a negative count hides the label row entirely.
        if (leftDays > 0) {
            holder.textView.setText(leftDays + "天后消失");
        } else if (leftDays == 0) {
            holder.textView.setText("有些人一旦错过就不在");
        } else { // 已过期
            holder.timeLayout.setVisibility(View.GONE);
        }
        // A new inner adapter is created on every bind, so the grid always reflects the current
        // details and focus flags.
        holder.gridView.setAdapter(new EncounterDetailsAdapter(context, encounter.getEncounterList()));
        holder.gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reads static fields of EncounterFragment directly, so they must be assigned
                // before any grid is touched. Clearing the animation before hiding stops viewPop
                // from continuing to animate.
                if (EncounterFragment.encounterLayout.getVisibility() == View.VISIBLE) {
                    EncounterFragment.viewPop.clearAnimation();
                    EncounterFragment.encounterLayout.setVisibility(View.GONE);
                }

                // Returning false leaves the touch to the grid, so scrolling and item clicks still
                // work.
                return false;
            }
        });
        return convertView;
    }


    public synchronized void foucusChange(int index) {
        // Sets focus on every detail whose id equals index, across all groups. It never clears
        // focus, so earlier marks stay set.
        for (Encounter encounter : list) {
            List<EncounterDetails> details = encounter.getEncounterList();
            for (int i = 0; i < details.size(); i++) {
                EncounterDetails encounterDetails = details.get(i);
                if (index == encounterDetails.getId()) {
                    encounterDetails.setFocus(true);
                }
            }
        }
        // Refreshing rebinds rows, which creates new grid adapters that show the updated focus
        // flags.
        notifyDataSetChanged();
    }

    private final class ViewHolder {
        TextView textView;
        StationGridView gridView;
        LinearLayout timeLayout;
    }

    /**
     * Synchronized on the adapter together with foucusChange and clear, so these three calls do
     * not interleave.
     */
    public synchronized void addDatas(List<Encounter> lists) {
        if (this.list == null) {
            this.list = new ArrayList<Encounter>();
        }
        if (null != lists) {
            this.list.addAll(lists);
            // The whole list is deduplicated after appending, keeping the first occurrence of each
            // Encounter.
            removeDuplicateWithOrder(this.list);
        }
        notifyDataSetChanged();
    }

    // 通过 HashSet 的元素惟一性来解决
    private void removeDuplicateWithOrder(List<Encounter> lists) {
        if (lists == null || lists.size() == 0) {
            return;
        }
        Set<Encounter> set = new HashSet<Encounter>();
        List<Encounter> newList = new ArrayList<Encounter>();
        for (Iterator<Encounter> iter = lists.iterator(); iter.hasNext(); ) {
            Encounter element = iter.next();
            // Equality comes from Encounter's equals and hashCode; e.g. [A, B, A] becomes [A, B].
            if (set.add(element)) {
                newList.add(element);
            }
        }
        // Rebuilt in place so the adapter's list field keeps pointing at the same object.
        lists.clear();
        lists.addAll(newList);
    }

    public synchronized void clear() {
        if (null != list) {
            list.clear();
            notifyDataSetChanged();
        }
    }
}
