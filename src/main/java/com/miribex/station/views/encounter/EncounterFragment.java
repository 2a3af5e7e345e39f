/*
 * Shows a paged list of encounters grouped by day and station. Each page of 40 rows comes from the
 * server, or the cached first page is used when there is no network. init resets all paging state,
 * asks for the disappeared people, then calls either initData or setCacheView. Network callbacks
 * post SUCCESS, FAILURE or DISAPPEAR_LOADED to EncounterHandler, which parses the JSON and feeds
 * EncounterAdapter. setCacheView and the SUCCESS branch share the grouping fields preLeftDays,
 * preStation, encounter and details. leftDayArrayList lasts across pages, so each day label is
 * shown once. Pull-to-refresh and the "encounterefrash" broadcast restart from page 0, and
 * reaching the last row asks for the next page.
 */
package com.miribex.station.views.encounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.EncounterDetails;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.Encounter;
import com.miribex.station.views.menu.StationMenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncounterFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Overlay that init, pull refresh, the refresh broadcast, any scroll state change and a tap on
	 * itself all hide when it is visible, clearing viewPop's animation first.
	 */
	public static RelativeLayout encounterLayout = null;
	public static View viewPop = null;
	private EncounterHandler handler;
	/**
	 * Read and written only through the synchronized accessors below. initData sets it, and its
	 * callbacks clear it; refresh, load-more and the broadcast do nothing while it is true.
	 */
	private boolean isLoading = false;
	private PullToRefreshListView lvEncounter;
	private View viewDisappear;
	private View noEncounter;
	private TextView btEncoo;
	private View viewSb;
	private View footerView;
	public static TextView news_badge_en;
	private AccountPreference preference;
	private List<Encounter> list = null;
	/**
	 * Zero-based page number; the request offset is index * ENCOUNTER_LIMIT, so index 2 asks for
	 * rows 80 to 119.
	 */
	private int index = 0;
	private EncounterAdapter adapter = null;
	private DisappearDialog dialog = null;
	private final static int ENCOUNTER_LIMIT = 40;
	/**
	 * Holds the pending five-second close of the disappear dialog; showDisappear cancels any
	 * earlier one first.
	 */
	private Timer timer = null;

	/**
	 * Key of the group being built; -1 and "" mean no group is open, which is how they are reset
	 * after a page's last row and before each load-more.
	 */
	private int preLeftDays = -1;
	private String preStation = "";
	/**
	 * Rows of the group that is open, paired with encounter; both are closed into list when the
	 * key changes or the last row is reached.
	 */
	private List<EncounterDetails> details = null;
	private Encounter encounter = null;
		
	private EncounterReceiver receiver = null;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Created here so it exists before any request started from loadBaseData can post to it.
		handler = new EncounterHandler(getActivity());
		preference = new AccountPreference(getActivity());
		
	}

	// 是否在请求网络中
	private synchronized void setLoading(boolean loading) {
		isLoading = loading;
	}

	private synchronized boolean isLoading() {
		return isLoading;
	}
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState){
    	// Registered on each view creation and unregistered in onDestroy; the field is nulled
    	// there so the unregister runs once.
    	receiver = new EncounterReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("encounterefrash");
    	filter.addAction("notifyfocus");
    	getActivity().registerReceiver(receiver,filter);
    	
    	View view = inflater.inflate(R.layout.cross, null);
    	
    	// Footer holding the load-more indicator viewSb, which stays hidden until the last row
    	// becomes visible.
    	footerView = inflater.inflate(R.layout.sss, null);
    	viewSb = footerView.findViewById(R.id.viewSb);
    	viewSb.setVisibility(View.GONE);
     
    	encounterLayout = (RelativeLayout)view.findViewById(R.id.lv_encounter);
    	encounterLayout.setOnClickListener(this);
    	viewPop = view.findViewById(R.id.lllllier);
    	initView(view);
    	// The first handler message, or the offline branch of init, hides this again.
    	showRefreshingView();
		
		return view;
    }
     
    @Override
	public void loadBaseData() {
		super.loadBaseData();
		  
		// Every base-data load starts over from page 0 with empty lists and labels.
		init(); 
	}
    public void onDestroy(){
    	super.onDestroy();
    	if(receiver != null){
    		// Only a registered receiver is unregistered; clearing the field keeps a second
    		// onDestroy from trying again.
    		getActivity().unregisterReceiver(receiver);
    		receiver = null;
    	}
    }

	@Override
	public void onBackFragment() {
		super.onBackFragment();

	}

	/**
	 * Day values that already carry a label; checkLeftDay returns -1 for any day found here.
	 */
	private List<Integer> leftDayArrayList = new ArrayList<Integer>();

	/***
	 * Get the data from the cache
	 * 
	 * @param cacheData
	 *            :JSON
	 */
	private void setCacheView(String cacheData) {
		try {
			// The cache holds the data array of page 0 saved by initData. It is parsed like the
			// SUCCESS branch, except that meetTimeStr is not set.
			JSONArray array = new JSONArray(cacheData);
			int size = array.length();
			if (size > 0) {
				noEncounter.setVisibility(View.GONE);
				lvEncounter.setVisibility(View.VISIBLE);
				// list holds only the groups parsed from this array.
				if (list != null) {
					list.clear();
					list = null;
				}
				list = new ArrayList<Encounter>();

				for (int i = 0; i < size; i++) {
					EncounterDetails encounterDetails = new EncounterDetails();
					JSONObject object = array.getJSONObject(i);
					int left_days = object.getInt("left_days");
					String meet_group_name = object.getString("meet_group_name");

					// A new group opens whenever the day or the station differs from the previous
					// row. Example: rows (0, A), (0, A), (0, B) give two groups, and the second is
					// labelled -1 because day 0 was already seen.
					if ((preLeftDays != left_days) || !preStation.equals(meet_group_name)) {
						preLeftDays = left_days;
						preStation = meet_group_name;
						// Closes the previous group before the new one replaces it; on the first
						// row details is null or empty, so nothing is added.
						if (details != null && details.size() > 0){
							encounter.setEncounterList(details);
							list.add(encounter);
							encounter = null;
							details = null;
						}
						encounter = new Encounter();
						details = new ArrayList<EncounterDetails>();
						encounter.setMeet_timer(object.getString("meet_time_str"));
						encounter.setLeftDays(checkLeftDay(left_days));
					}

					encounterDetails.setMeet_count(object.getInt("meet_count"));
					encounterDetails.setAge(object.getInt("age"));
					encounterDetails.setId(object.getInt("id"));
					encounterDetails.setAvatar(object.getString("avatar_small"));
					encounterDetails.setFocus(object.getBoolean("following"));
					encounterDetails.setMeet_status_percent(object.getInt("meet_status_percent"));
					encounterDetails.setMeet_group_id(object.getInt("meet_group_id"));
					encounterDetails.setMeet_group_name(meet_group_name);
					encounterDetails.setScreen_name(object.getString("screen_name"));
					encounterDetails.setSex(object.getString("sex"));
					// is_star is optional; any other missing key throws JSONException, which is
					// caught below before the adapter is touched.
					if(object.has("is_star")){
						encounterDetails.setStar(object.getBoolean("is_star"));
					}
					addToList(encounterDetails);
					
					// The last row closes the open group and clears the key, so the next page
					// starts a fresh group even for the same day and station.
					if (i == (size - 1)) {
						encounter.setEncounterList(details);
						list.add(encounter);

						preLeftDays = -1;
						preStation = "";
						encounter = null;
						details = null;
					}
				}

				if (list.size() > 0) {
					// The first data creates the adapter; later calls append this page's groups
					// through addDatas.
					if (adapter == null) {
						if (getActivity() != null) {
							adapter = new EncounterAdapter(getActivity(), list);
							lvEncounter.setAdapter(adapter);
							
							// The flag is cleared before the animation starts, so the hint plays
							// once until the preference is set again.
							if(preference.isShowDisappear()){
								preference.setShowDisappear(false);
								Animation animation_in = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_in);
								animation_in.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
										
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// The slide-out starts only when the slide-in ends,
										// chaining the two animations on viewDisappear.
										Animation animation_out = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_out);
										viewDisappear.startAnimation(animation_out);
									}
								});
								viewDisappear.startAnimation(animation_in);
							}
							
						}
					} else {
						adapter.addDatas(list);
					}
				}

			} else {
				// An empty array shows the no-encounter placeholder instead of the list.
				noEncounter.setVisibility(View.VISIBLE);
				lvEncounter.setVisibility(View.GONE);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addToList(EncounterDetails details){
		// Rows already in the open group, as judged by EncounterDetails.equals, are skipped.
		if(!this.details.contains(details)){
			this.details.add(details);	
		}
	}

	/**
	 * To determine if a tag is the same as it already exists, if not the first
	 * time directly, if exists returns -1, filter out the same tag
	 * 
	 * @param left_days
	 *            :Number of tags
	 * @return
	 */
	private int checkLeftDay(int left_days) {
		// leftDayArrayList outlives a single page, so a day seen on an earlier page keeps its
		// label off later pages. It is cleared when a fresh first page replaces an existing
		// adapter, and by init. Example: days 0, 0 (other station), 1 give labels 0, -1, 1.
		if (leftDayArrayList.contains(left_days) == false) {
			leftDayArrayList.add(left_days);
		} else {
			left_days = -1;
		}
		return left_days;
	}

	 

	/***
	 * Show the message
	 * 
	 * @param disappearCount
	 *            Disappeared person's count
	 * @param disappearedMinLater
	 *            "stations" value from the server
	 * @param headPicArrayList
	 *            Disappear the avatar of the person
	 */
	private void showDisappear(int disappearCount, int disappearedMinLater, List<String> headPicArrayList) {
		// Any earlier dialog and pending close are dropped, so only one dialog and one timer exist
		// at a time.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		timer = new Timer();
		// The timer thread does not touch views; after 5000 ms it posts DISAPPEAR, and the handler
		// cancels the dialog.
		timer.schedule(new TimerTask() {
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				handler.sendEmptyMessage(EncounterHandler.DISAPPEAR);
			}
		}, 5000);

		dialog = new DisappearDialog(getActivity(), headPicArrayList, disappearedMinLater);
		dialog.show();

	}

	/***
	 * Get the disappeared message from the server
	 */
	private void getDisappear() {
		// Only the token is signed with the disappeared endpoint constant; a response that
		// MessageCheck accepts reaches the handler as DISAPPEAR_LOADED.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", preference.getToken());
		String signature = Utils.getSign(GlobalData.PASSBYDISAPPEARD, params);
		RequestParams requestParams = new RequestParams(params);
		StationHttpClient.get(signature, requestParams,	new StationAsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				setLoading(false);
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				setLoading(false);

				MessageInfo messageInfo = StationHttpClient.getHttpMessage(response);
				if (MessageCheck.isAvailabe(messageInfo, handler)) {
					Message msg = handler.obtainMessage(EncounterHandler.DISAPPEAR_LOADED,
							messageInfo.getData());
					handler.sendMessage(msg);
				}
			}

		});
	}

	/***
	 * Get the data from the server
	 * 
	 * @param index
	 */
	private void initData(final int index) {
		// Set before the request so refresh and load-more skip while it is in flight.
		setLoading(true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", String.valueOf(ENCOUNTER_LIMIT));
		// Page offset from the captured index, so a later change to the field does not alter this
		// request.
		params.put("offset", String.valueOf(index * ENCOUNTER_LIMIT));
		params.put("token", preference.getToken());
		String signature = Utils.getSign(GlobalData.PASSBY, params);
		RequestParams requestParams = new RequestParams(params);
		StationHttpClient.get(signature, requestParams,	new StationAsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				setLoading(false);
				// A failed page is asked for again by the next load-more.
				if (index > 0) {
					EncounterFragment.this.index = index - 1;
				}
				// FAILURE has no case of its own; the handler's shared steps still stop the
				// refresh spinners.
				Message msg = handler
						.obtainMessage(EncounterHandler.FAILURE);
				handler.sendMessage(msg);
			}
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				setLoading(false);
				MessageInfo messageInfo = StationHttpClient
						.getHttpMessage(response);
				if (MessageCheck.isAvailabe(messageInfo, handler)) {
					// Only page 0 is cached, so the offline view always shows the first page.
					if (index == 0) {
						preference.setEncounterCache(messageInfo.getData());
					}

					Message msg = handler.obtainMessage(
							EncounterHandler.SUCCESS, messageInfo.getData());
					handler.sendMessage(msg);
				}

			}
		});
	}

	private boolean isLoadMore = false;
	private void initView(View view) {
		noEncounter = view.findViewById(R.id.cccc);
		view.findViewById(R.id.btMenu).setOnClickListener(this);
		news_badge_en = (TextView)view.findViewById(R.id.news_badge_en);
		viewDisappear = view.findViewById(R.id.lv);
		lvEncounter = (PullToRefreshListView) view.findViewById(R.id.lvEncounter);
		// The footer must be attached here so viewSb can show under the last row.
		lvEncounter.addFootView(footerView);
		lvEncounter.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing isLoadMore makes the SUCCESS branch drop the old adapter and labels
				// before it rebuilds from page 0.
				if(!isLoading()){
					isLoadMore = false;
					index = 0;
					if(encounterLayout.getVisibility() == View.VISIBLE){
						viewPop.clearAnimation();
						encounterLayout.setVisibility(View.GONE);
					}
					initData(index);
				}
			}
		});
		
		lvEncounter.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The grouping key is reset so the new page's first row opens its own group. index
				// goes up before the request and is rolled back if it fails.
				if(!isLoading()){
					isLoadMore = true;
					viewSb.setVisibility(View.VISIBLE);
					preLeftDays = -1;
					preStation = "";
					index = index + 1;
					initData(index);
				}
			}});
		
		lvEncounter.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state hides the overlay, even a scroll that has just
				// stopped.
				if(encounterLayout.getVisibility() == View.VISIBLE){
					viewPop.clearAnimation();
					encounterLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			});
		
		btEncoo = (TextView) view.findViewById(R.id.btEncoo);
	}

	/**
	 * Full reset of paging, grouping and labels; it is reached through loadBaseData.
	 */
	private void init() {
		index = 0;
		preLeftDays = -1;
		preStation = "";
		list = new ArrayList<Encounter>();
		details = new ArrayList<EncounterDetails>();
		leftDayArrayList.clear();
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if(encounterLayout.getVisibility() == View.VISIBLE){
			viewPop.clearAnimation();
			encounterLayout.setVisibility(View.GONE);
		}
		// The disappear request is sent whether or not there is a network.
		getDisappear();
		// With no network, the refresh view is hidden here, because no handler message will arrive
		// to hide it.
		if (!HttpUtils.getNetworkState(getActivity())) {
			hideRefreshingView();
			Toast.makeText(getActivity(),
					getActivity().getResources().getString(R.string.cannotconnectnet),
					Toast.LENGTH_SHORT).show();
			String cacheData = preference.getEncounterCache();
			if (Utils.isEmpty(cacheData) == false) {
				setCacheView(cacheData);
			}
		} else {
			initData(index);
		}
		// The badge mirrors the static NEWSCOUNT at the time init runs; it is hidden at zero or
		// below.
		if(StationMenuFragment.NEWSCOUNT > 0){
			news_badge_en.setText("" + StationMenuFragment.NEWSCOUNT);
			news_badge_en.setVisibility(View.VISIBLE);
		}
		else{
			news_badge_en.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btMenu:
			// Opens the side menu held statically by the main activity.
			StationMainActivity.sm.showMenu();
			break;
		case R.id.lv_encounter:
			if(encounterLayout.getVisibility() == View.VISIBLE){
				viewPop.clearAnimation();
				encounterLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

	}
	private class EncounterHandler extends StationHandler {
		/** A page arrived. */
		private final static int SUCCESS = 1000;
		/** The disappeared people arrived. */
		private final static int DISAPPEAR_LOADED = 1001;

		/** A page failed to load. */
		private final static int FAILURE = 1003;

		/** Time to close the disappear dialog. */
		private final static int DISAPPEAR = 1002;

		public EncounterHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// Every message, of any kind, first ends the pull refresh and hides the refresh
				// view.
				super.handleMessage(msg);
				lvEncounter.onRefreshComplete();
				hideRefreshingView();
				switch (msg.what) {
				case DISAPPEAR:
					if (dialog != null) {
						dialog.cancel();
						dialog = null;
					}
					break;
				case DISAPPEAR_LOADED:
					// disappeared, stations, available and users are required keys; a missing one
					// falls into the JSONException catch.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					
					int disappearCount = jsonObject.getInt("disappeared");
					int disappearedMinLater = jsonObject.getInt("stations");
					int available = jsonObject.getInt("available");
					
					JSONArray jsonArrayImage = jsonObject.getJSONArray("users");
					List<String> imageList = new ArrayList<String>();
					// The count of available people is written to btEncoo before the avatars are
					// read.
					btEncoo.setText(available + "人");
					for(int i = 0; i < jsonArrayImage.length(); i++){
						JSONObject object = jsonArrayImage.getJSONObject(i);
						
						String image = object.getString("image");
						imageList.add(image);
					}
					// The dialog opens only when at least one avatar came back.
					if(imageList.size() > 0){
						showDisappear(disappearCount, disappearedMinLater, imageList);
					}
					
					break;

				case SUCCESS:
					// On a refresh, the old adapter, labels and lists are dropped so page 0
					// rebuilds from scratch; on the first load the adapter is null and nothing is
					// cleared.
					if (isLoadMore == false) {
						if (adapter != null) {
							adapter.clear();
							adapter = null;
							leftDayArrayList.clear();
							list = new ArrayList<Encounter>();
							details = new ArrayList<EncounterDetails>();
						} 
					} 
					// Hides the load-more indicator whatever the page holds; the empty-page branch
					// below may show it again.
					viewSb.setVisibility(View.GONE);
					Log.d("TAG", "msg.obj.toString()");
					JSONArray array = new JSONArray(msg.obj.toString());
					int size = array.length();
					if (size > 0) {
						noEncounter.setVisibility(View.GONE);
						lvEncounter.setVisibility(View.VISIBLE);
						// list carries only this page's groups, which addDatas appends to the
						// adapter.
						if (list != null) {
							list.clear();
							list = null;
						}
						list = new ArrayList<Encounter>();

						for (int i = 0; i < size; i++) {
							EncounterDetails encounterDetails = new EncounterDetails();
							JSONObject object = array.getJSONObject(i);
							int left_days = object.getInt("left_days");
							String meet_group_name = object
									.getString("meet_group_name");

							if ((preLeftDays != left_days)
									|| !preStation.equals(meet_group_name)) {
								preLeftDays = left_days;
								preStation = meet_group_name;
								if (details != null && details.size() > 0){
									encounter.setEncounterList(details);
									list.add(encounter);
									encounter = null;
									details = null;
								}
								encounter = new Encounter();
								details = new ArrayList<EncounterDetails>();
								encounter.setMeet_timer(object.getString("meet_time_str"));
								encounter.setLeftDays(checkLeftDay(left_days));
							}

							encounterDetails.setMeet_count(object.getInt("meet_count"));
							encounterDetails.setAge(object.getInt("age"));
							encounterDetails.setId(object.getInt("id"));
							encounterDetails.setAvatar(object.getString("avatar_small"));
							encounterDetails.setFocus(object.getBoolean("following"));
							encounterDetails.setMeet_status_percent(object.getInt("meet_status_percent"));
							encounterDetails.setMeet_group_id(object.getInt("meet_group_id"));
							// Unlike the cached path, each row here also keeps its own meet time
							// string.
							encounterDetails.setMeetTimeStr(object.getString("meet_time_str"));
							encounterDetails.setMeet_group_name(meet_group_name);
							encounterDetails.setScreen_name(object.getString("screen_name"));
							encounterDetails.setSex(object.getString("sex"));
							if(object.has("is_star")){
								encounterDetails.setStar(object.getBoolean("is_star"));
							}
							addToList(encounterDetails);
							
							if (i == (size - 1)) {
								encounter.setEncounterList(details);
								list.add(encounter);

								preLeftDays = -1;
								preStation = "";
								encounter = null;
								details = null;
							}
						}

						if (list.size() > 0) {
							if (adapter == null) {
								if (getActivity() != null) {
									// Whenever a new adapter is built from server data, the
									// disappeared people are fetched again.
									getDisappear();
									adapter = new EncounterAdapter(getActivity(),
											list);
									lvEncounter.setAdapter(adapter);
									if(preference.isShowDisappear()){
										preference.setShowDisappear(false);
										Animation animation_in = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_in);
										animation_in.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
												
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
												
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												Animation animation_out = AnimationUtils.loadAnimation(getActivity(), R.anim.disappear_out);
												viewDisappear.startAnimation(animation_out);
											}
										});
										viewDisappear.startAnimation(animation_in);
									}
								}
							} else {
								adapter.addDatas(list);
							}
						}

					} else {
						// A non-zero index means load-more reached the end. The list stays visible
						// unless the placeholder is already shown, and a no-more-data toast
						// appears.
						if (index != 0) {
							if (noEncounter.getVisibility() == View.VISIBLE) {
								lvEncounter.setVisibility(View.GONE);
							} else {
								lvEncounter.setVisibility(View.VISIBLE);
								viewSb.setVisibility(View.VISIBLE);
							}
							Toast.makeText(getActivity(),
									getActivity().getResources().getString(R.string.nomoredata),
									Toast.LENGTH_SHORT).show();
						} else {
							// An empty first page shows the placeholder and hides the list.
							noEncounter.setVisibility(View.VISIBLE);
							lvEncounter.setVisibility(View.GONE);
						}
					}

					
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class EncounterReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same restart from page 0 as pull-to-refresh, and it is skipped while a page request
			// is running.
			if(intent.getAction().equals("encounterefrash")){
				if(!isLoading()){
					isLoadMore = false;
					index = 0;
					if(encounterLayout.getVisibility() == View.VISIBLE){
						viewPop.clearAnimation();
						encounterLayout.setVisibility(View.GONE);
					}
					initData(index);
				}
			}else if(intent.getAction().equals("notifyfocus"))
			{
				if(adapter != null){
					// The indexID extra goes to the adapter's foucusChange; the broadcast is
					// ignored before any adapter exists.
					int indexId = intent.getExtras().getInt("indexID");
					adapter.foucusChange(indexId);
				}
			}
		}		
	}
}
