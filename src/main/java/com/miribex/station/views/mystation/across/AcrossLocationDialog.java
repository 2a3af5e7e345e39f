/*
 * Dialog form of the two-level line and station picker, on the same layout and adapter as
 * AcrossFragment. The caller's fromWhere code chooses the title text; only ACROSS gives item taps
 * an effect. Under ACROSS a tapped line moves to its stations, and a tapped station is passed to
 * the listener. The back button dismisses the dialog at level 1 and returns to the lines at level
 * 2.
 */
package com.miribex.station.views.mystation.across;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.preference.CityStationInfoPreference;
import com.miribex.station.views.account.LocationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcrossLocationDialog extends Dialog implements View.OnClickListener {

	private TextView tvLocationName;
	private ImageView ivBack;
	private ListView lvLocation;
	private LocationAdapter listAdapter;
	private List<CityStationInfo> list;
	private int level = 1;
	private String cityName;
	private String lineName;
	/**
	 * One of CITY, STARTSTATION, ENDSTATION or ACROSS; other values leave the title as the layout
	 * has it.
	 */
	private int fromWhere;
	private CityStationInfoPreference cityStationPref;
	public final static int CITY = 0;
	public final static int STARTSTATION = 1;
	public final static int ENDSTATION = 2;
	public final static int ACROSS = 3;
	private Context context;
	OnStationSelectedListener stationSelectedlistener;

	public AcrossLocationDialog(Context context, String cityName, int where,
			OnStationSelectedListener stationSelectedListener) {
		super(context, R.style.editdialog);
		this.context = context;
		this.cityName = cityName;
		this.fromWhere = where;
		this.stationSelectedlistener = stationSelectedListener;
		level = 1;

		list = new ArrayList<CityStationInfo>();
		cityStationPref = new CityStationInfoPreference(context);
		// Content must be set before initViews, whose findViewById calls search it.
		setContentView(R.layout.myinfo_location_choose);
		initViews();
	}

	private void initViews() {
		ivBack = (ImageView) findViewById(R.id.ivMyInfoLocationBack);
		ivBack.setOnClickListener(this);
		tvLocationName = (TextView) findViewById(R.id.tvLocationName);
		switch (fromWhere) {
		case CITY:
			tvLocationName.setText(context.getResources().getString(
					R.string.xuanzecity));
			break;
		case STARTSTATION:
			tvLocationName.setText(context.getResources().getString(
					R.string.xuanzestart));
			break;
		case ENDSTATION:
			tvLocationName.setText(context.getResources().getString(
					R.string.xuanzeend));
			break;
		// After setting the title, ACROSS falls into default, which ends the switch.
		case ACROSS:
			dealWithAcrossTitle();
		default:
			break;
		}

		// Any exception while wiring the list is printed and swallowed, so the constructor still
		// returns.
		try {
			lvLocation = (ListView) findViewById(R.id.lvLocation);
			listAdapter = new LocationAdapter(context, list);
			lvLocation.setAdapter(listAdapter);

			lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// lineName is stored on each level-1 tap whatever fromWhere is, so the level-2
					// title names the tapped line.
					if (level == 1) {
						lineName = list.get(position).getCity_name();
					}

					switch (fromWhere) {

					case ACROSS:
						// level rises to 2 only when the line's stations load.
						if (level == 1) {
							if (lineList2StationList(list.get(position)
									.getCity_name())) {
								level++;
								dealWithAcrossTitle();
							}
						} else {

							stationSelectedlistener.onStationSelected(list
									.get(position));
						}
						break;

					}
				}
			});

			createLineList();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 根据当前选择的是哪一级显示不同的文字
	private void dealWithAcrossTitle() {
		if (level == 1) {
			tvLocationName.setText(String.format(context.getResources()
					.getString(R.string.across_chooseline_title), cityName));
			// Under ACROSS at level 1 the back button is hidden and unclickable; in the other
			// modes it keeps its layout state and a click dismisses the dialog.
			ivBack.setVisibility(View.INVISIBLE);
			ivBack.setClickable(false);
		} else {
			tvLocationName.setText(lineName);
			ivBack.setVisibility(View.VISIBLE);
			ivBack.setClickable(true);
		}
	}

	private boolean lineList2StationList(String lineName) {
		return false;
	}

	private boolean createLineList() {
		return false;
	}

	/**
	 * Unlike the fragment's version it maps only id and name; a parse error returns false and
	 * keeps the entries added before it.
	 */
	private boolean updateView(String json) {
		boolean result = true;
		try {
			if (list != null) {
				list.clear();
			}
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				CityStationInfo mInfo = new CityStationInfo();
				JSONObject object;
				object = (JSONObject) jsonArray.get(i);
				mInfo.setCity(object.getInt("id"));
				mInfo.setCity_name(object.getString("name"));
				list.add(mInfo);
			}
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch (this.level) {
		case 1:
			dismiss();
			break;
		case 2:
			// Returns to the line list only if it reloads.
			if (createLineList()) {
				level--;
				dealWithAcrossTitle();
			}
			break;
		default:
			break;
		}
	}
}
