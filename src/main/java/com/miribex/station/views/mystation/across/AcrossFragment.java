/*
 * Lets the user pick a station in two steps: first the lines of the account's city, then the
 * stations of the tapped line. Both lists are read as JSON from CityStationInfoPreference and
 * parsed into the one list the adapter shows. The level field decides the title, the back button's
 * action and what a tap does. Tapping a station other than the current one, while online, shows
 * AcrossPopupWindow; two seconds later a Timer and the handler dismiss it and hand the station to
 * the listener. Meanwhile continueAcrossing blocks further taps. refreshFragment returns to the
 * line list when the city changed or stations are shown.
 */
package com.miribex.station.views.mystation.across;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.CityStationInfoPreference;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.LocationAdapter;
import com.miribex.station.views.MyToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AcrossFragment extends Fragment implements View.OnClickListener {
	private static final String tag = "AcrossFragment";
	private TextView tvLocationName;
	private ImageView ivBack;
	private ListView lvLocation;
	private LocationAdapter listAdapter;
	private List<CityStationInfo> list;
	/**
	 * 1 while the line list is shown, 2 while the stations of lineName are shown; no other value
	 * is set in this class.
	 */
	private int level = 1;
	private String cityName;
	private String lineName;
	/**
	 * City whose lines are loaded; set to -1 when no line JSON exists for it, so a later
	 * refreshFragment reloads for any stored ID other than -1.
	 */
	private int cityId = -1;
	private CityStationInfoPreference cityStationPref;
	private AccountPreference accountPref = null;
	private GlobalPreference globalPref = null;
	private AcrossPopupWindow acrossPopupWindow = null;
	/**
	 * Delay in milliseconds between showing the popup and handing the chosen station to the
	 * listener.
	 */
	private static final long POPUPWINDOW_MIN_SHOW_TIME = 2000;
	/**
	 * Compared in handleMessage to recognise the message posted by the timer task.
	 */
	private static final int TIME_TO_DISMISS = 1942;
	/**
	 * True from showing the popup until it is dismissed; item taps are ignored while it is set.
	 */
	private boolean continueAcrossing = false;
	private CityStationInfo selectedStation = null;
	/**
	 * Bound to the looper of the thread that creates the fragment, so the timer thread's message
	 * dismisses the popup and calls the listener on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_TO_DISMISS:
				dissmissAcrossPopupWindow();
				// selectedStation was stored by the tap that started the timer.
				listener.onStationSelected(selectedStation);
				break;
			default:
				break;
			}
		}
	};
	private OnStationSelectedListener listener;
	private MyToast acrossToast = null;
	private View view = null;
	/**
	 * Station the caller reports as current; tapping it calls the listener with null instead of
	 * starting the popup.
	 */
	private int currentStationId = -1;

	/**
	 * The listener receives the chosen station, or null when the tap matched the current station
	 * or threw; the no-argument constructor leaves it unset.
	 */
	public AcrossFragment(OnStationSelectedListener listener) {
		this.listener = listener;
	}

	public AcrossFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountPref = new AccountPreference(getActivity());
		cityStationPref = new CityStationInfoPreference(getActivity());
		globalPref = new GlobalPreference(getActivity());
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.myinfo_location_choose, null);
		level = 1;
		// cityName only feeds the level-1 title.
		cityName = accountPref.getCityName();
		cityId = accountPref.getCityID();
		Log.i(tag, "time:" + System.currentTimeMillis() + "onCreateView, cityId is "
				+ cityId);
		// A new list per view; the adapter built in initViews holds this same instance, so
		// updateView changes it in place.
		list = new ArrayList<CityStationInfo>();
		continueAcrossing = false;
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		ivBack = (ImageView) view.findViewById(R.id.ivMyInfoLocationBack);
		ivBack.setOnClickListener(this);
		tvLocationName = (TextView) view.findViewById(R.id.tvLocationName);
		dealWithAcrossTitle();
		lvLocation = (ListView) view.findViewById(R.id.lvLocation);
		listAdapter = new LocationAdapter(getActivity(), list);
		lvLocation.setAdapter(listAdapter);

		lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 站点列表List的每一项的监听器

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (continueAcrossing) {// 如果正出于动画等待返回首页，则不受理请求
							return;
						}
						if (level == 1) {
							lineName = list.get(position).getCity_name();
							// level advances only when the line's station JSON was found and
							// parsed; otherwise the line list stays.
							if (lineList2StationList(list.get(position).getCity())) {
								level++;
								dealWithAcrossTitle();
							}
						} else {
							// Records an analytics event for every station tap, before any check.
							UmengUtils
									.onEvent(
											getActivity(),
											UmengUtils.UMENG_EVENT_ID.ClickStationList);
							selectedStation = list.get(position);
							try {
								// At level 2 getCity holds the station ID, because updateView
								// stores each JSON id there.
								if (selectedStation.getCity() != currentStationId) {
									// Without a network only the toast shows; no popup or timer
									// starts.
									if (!Utils
											.isNetworkConnected(getActivity())) {
										acrossToast
												.show(R.string.nonetworkhint);
									} else {
										showAcrossPopupWindow(selectedStation
												.getCity_name());
										// The task posts TIME_TO_DISMISS after
										// POPUPWINDOW_MIN_SHOW_TIME, so a tap at t=0 hands the
										// station over at about t=2000 ms.
										Timer timer = new Timer();
										TimerTask timerTask = new TimerTask() {
											@Override
											public void run() {
												Message msg = handler
														.obtainMessage();
												msg.what = TIME_TO_DISMISS;
												handler.sendMessage(msg);
											}
										};
										timer.schedule(timerTask,
												POPUPWINDOW_MIN_SHOW_TIME);
									}
								} else {
									listener.onStationSelected(null);
								}
							} catch (Exception e) {
								Logcat.e(tag, e.getMessage());
								listener.onStationSelected(null);
							}
						}
					}
				});

		// The popup is bound to the inflated view so it can be centred over it.
		createLineList();
		acrossToast = new MyToast(getActivity());
		acrossPopupWindow = new AcrossPopupWindow(getActivity(), view);
	}

	/**
	 * At level 1 the back button opens the menu, at level 2 it returns to the lines (see onClick),
	 * so its look follows the level.
	 */
	private void dealWithAcrossTitle() {
		if (level == 1) {
			tvLocationName.setText(String.format(getActivity().getResources()
					.getString(R.string.across_chooseline_title), cityName));
			ivBack.setBackgroundResource(R.drawable.button_tohome_selector);
			((TextView) view.findViewById(R.id.tvMyInfoLocationBack)).setText(R.string.word_menu);
		} else {
			tvLocationName.setText(lineName);
			ivBack.setBackgroundResource(R.drawable.button_myinfo_back);
			((TextView) view.findViewById(R.id.tvMyInfoLocationBack)).setText(R.string.word_back);
		}
	}

	/**
	 * lineId is the ID of the tapped level-1 entry; empty JSON returns false without touching the
	 * list.
	 */
	private boolean lineList2StationList(int lineId) {
		String json = cityStationPref.getStationListOfLineInCity(cityId, lineId);
		return Utils.isEmpty(json) ? false : updateView(json);
	}

	/**
	 * Re-reads the city ID on every call; when no line JSON exists, cityId becomes -1 and the list
	 * is left as it was.
	 */
	private boolean createLineList() {
		if (accountPref != null && cityStationPref != null) {
			cityId = accountPref.getCityID();
			String json = cityStationPref.getLineListInCity(cityId);
			if (!Utils.isEmpty(json)) {
				return updateView(json);
			} else {
				cityId = -1;
			}
		}
		return false;
	}

	/**
	 * Clears the list, then adds one entry per JSON object with id, name and name_pinyin. A parse
	 * error returns false but keeps the entries added before it: if the third object lacks
	 * name_pinyin, the first two stay shown.
	 */
	private boolean updateView(String json) {
		boolean result = false;
		if (list != null) {
			try {
				list.clear();
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					CityStationInfo info = new CityStationInfo();
					JSONObject object;
					object = (JSONObject) jsonArray.get(i);
					info.setCity(object.getInt("id"));
					info.setCity_name(object.getString("name"));
					info.setCity_name_pinyin(object.getString("name_pinyin"));
					list.add(info);
				}
				listAdapter.notifyDataSetChanged();
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
				listAdapter.notifyDataSetChanged();
				result = false;
			}
		}
		return result;
	}

	public void refreshFragment() {
		int cityIdNow = accountPref.getCityID();
		Log.i(tag, "cityId:" + cityIdNow);
		// City changed: take the new name and ID and reload its lines.
		if (cityIdNow != cityId) {
			level = 1;
			cityName = accountPref.getCityName();
			cityId = cityIdNow;
			list.clear();
			listAdapter.notifyDataSetChanged();
			continueAcrossing = false;
			createLineList();
			dealWithAcrossTitle();
		} else {
			// Same city but stations shown: go back to its line list.
			if (level != 1) {
				level = 1;
				list.clear();
				continueAcrossing = false;
				createLineList();
				dealWithAcrossTitle();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (level) {
		case 1:
			StationMainActivity.sm.showMenu();
			break;
		case 2:
			// Goes back only when the line list reloads, and then closes an open popup.
			if (createLineList()) {
				level--;
				dealWithAcrossTitle();
				if (acrossPopupWindow != null
						&& acrossPopupWindow.isPopupWindowShowing()) {
					dissmissAcrossPopupWindow();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showAcrossPopupWindow(String stationName) {
		acrossPopupWindow.showPopupWindow(stationName);
		continueAcrossing = true;
	}

	public void dissmissAcrossPopupWindow() {
		if (acrossPopupWindow != null && acrossPopupWindow.isPopupWindowShowing()) {
			acrossPopupWindow.dismissPopupWindow();
		}
		continueAcrossing = false;
	}

	/**
	 * Shows the full-screen mask while the per-user flag says first use; the flag is cleared only
	 * when FullScreenDialog reports its dismissal from a tap.
	 */
	public void dealWithFirstUse() {
		final int userId = accountPref.getUserID();
		if (globalPref.isFirstUseAcross(userId)) {
			FullScreenDialog dialog = new FullScreenDialog(getActivity(), R.drawable.across_mask, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					globalPref.setFirstUseAcross(false, userId);
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * With the default -1, every station ID other than -1 counts as a new station.
	 */
	public void setCurrentStationId(int currentStationId) {
		this.currentStationId = currentStationId;
	}
}
