/*
 * Shows the user's current station: a title taken from currentStationOnShow and a non-swipeable
 * two-page pager of DongTaiFragment and RenHaiFragment, built with type 0, which a switch button
 * toggles. If no station is known, the title falls back to the huoxing_station strings and a
 * location-failure layer appears. That layer lets the user relocate, go to the same-city tab or
 * return to the current station, and these actions go through the OnStationSelectedListener.
 * setCurrentStationOnShow saves the station to AccountPreference and passes it to the children,
 * and refreshAllViews then re-applies the title and refreshes both children. The static newsBadge
 * is shared with AllCityFragment.
 */
package com.miribex.station.views.mystation.fresh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.service.SubmitLocationService;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.menu.StationMenuFragment;
import com.miribex.station.views.mystation.DongTaiFragment;
import com.miribex.station.views.mystation.RenHaiFragment;
import com.miribex.station.views.mystation.TabFragmentPagerAdapter;
import com.miribex.station.views.mystation.across.OnStationSelectedListener;
import com.miribex.station.views.mystation.allcity.AllCityFragment;
import com.miribex.station.views.utils.CustomViewPager;
import com.miribex.station.views.MyToast;

public class FreshFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static, so each onCreateView overwrites it with the newest view's badge, and AllCityFragment
	 * hides it through this shared reference.
	 */
	public static TextView newsBadge = null;
    private CustomViewPager freshViewPager;
    private Button homeButton;
    private TextView stationCNTitleTextView, stationENTitleTextView;
    private Button dongtaiSwitchButton;
    /**
     * True while page 0 is shown; onClick flips it along with the page and the button background.
     */
    private boolean isDongtaiChoice;
    private AccountPreference accountPreference;
    private DongTaiFragment dongTaiFragment;
    private RenHaiFragment renHaiFragment;
    private RelativeLayout locationFailLayout;//定位失败图层
    private TextView currentStationTextView;//当前站点
    private Button relocationButton, toSameCityButton;
    private ProgressBar locationProgressBar;
    private TextView locationTipTextView;
    /**
     * Set only when relocation starts without a stored station id; refreshAllViews clears it, and
     * isLocationing() reports it.
     */
    private boolean isLocationing;
    /**
     * May be set before the view exists; null means initValues shows the fallback title and the
     * failure layer.
     */
    private CityStationInfo currentStationOnShow;

    private OnStationSelectedListener stationSelectedListener;

    public FreshFragment() {
        freshViewPager = null;
        homeButton = null;
        stationCNTitleTextView = null;
        stationENTitleTextView = null;
        dongtaiSwitchButton = null;
        isDongtaiChoice = true;
        accountPreference = null;
        dongTaiFragment = null;
        renHaiFragment = null;
        locationFailLayout = null;
        currentStationTextView = null;
        relocationButton = null;
        toSameCityButton = null;
        locationProgressBar = null;
        locationTipTextView = null;
        isLocationing = false;
        currentStationOnShow = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the container is not used and the root layout params from fresh are
		// not applied relative to it.
		View view = inflater.inflate(R.layout.fresh, null);
        // Created here, so a call to setCurrentStationOnShow made before onCreateView fails inside
        // its try block and only logs the error.
        accountPreference = new AccountPreference(getActivity());
		findViews(view);
		setListeners();
    	initValues();
		return view;
	}

	private void findViews(View view) {
        homeButton = (Button) view.findViewById(R.id.btn_to_home);
        newsBadge = (TextView) view.findViewById(R.id.news_badge);
        dongtaiSwitchButton = (Button) view.findViewById(R.id.btn_dongtai_switch);
        stationCNTitleTextView = (TextView) view.findViewById(R.id.tv_my_station_cn);
        stationENTitleTextView = (TextView) view.findViewById(R.id.tv_my_station_en);

        freshViewPager = (CustomViewPager) view.findViewById(R.id.pager_fresh_news);
        freshViewPager.setOffscreenPageLimit(2);
        freshViewPager.setPagingEnabled(false);
        Bundle bundle = new Bundle();
        // Both children share this bundle with type 0, unlike AllCityFragment's 1.
        bundle.putInt("type", 0);
        dongTaiFragment = new DongTaiFragment();
        dongTaiFragment.setArguments(bundle);
        renHaiFragment = new RenHaiFragment();
        renHaiFragment.setArguments(bundle);
        
        // Hands over any station stored earlier, possibly null, because these child fragments are
        // new and missed the earlier setter calls.
        dongTaiFragment.setCurrentStationOnShow(currentStationOnShow);
        renHaiFragment.setCurrentStationOnShow(currentStationOnShow);
        
        Fragment [] fragments = {dongTaiFragment,renHaiFragment};
        TabFragmentPagerAdapter mAdapter = new TabFragmentPagerAdapter(getActivity().getSupportFragmentManager(),fragments);
        freshViewPager.setAdapter(mAdapter);

        locationFailLayout = (RelativeLayout) view.findViewById(R.id.lv_null_position);
        relocationButton = (Button) view.findViewById(R.id.btn_relocation);
        toSameCityButton = (Button) view.findViewById(R.id.btn_to_same_city);
        locationProgressBar = (ProgressBar) view.findViewById(R.id.progress_location);
        locationTipTextView = (TextView) view.findViewById(R.id.tv_location_tip);
        currentStationTextView = (TextView) view.findViewById(R.id.tv_current_station);
	}

	private void setListeners() {
        homeButton.setOnClickListener(this);
        dongtaiSwitchButton.setOnClickListener(this);
        relocationButton.setOnClickListener(this);
        toSameCityButton.setOnClickListener(this);
        locationFailLayout.setOnClickListener(this);
        currentStationTextView.setOnClickListener(this);
	}

    private void initValues() {
    	// Each of the three cases shows the fallback. For example, a station with a city name but
    	// city -1 still shows the huoxing_station title and the failure layer.
    	if (null == currentStationOnShow || 
        		TextUtils.isEmpty(currentStationOnShow.getCity_name()) || (-1 == currentStationOnShow.getCity())) {
            stationCNTitleTextView.setText(R.string.huoxing_station);
            stationENTitleTextView.setText(R.string.huoxing_station_py);
            locationFailLayout.setVisibility(View.VISIBLE);
        } else {
            stationCNTitleTextView.setText(currentStationOnShow.getCity_name());
            // An empty pinyin hides the English title instead of leaving old text in it.
            if (currentStationOnShow != null 
                    && !TextUtils.isEmpty(currentStationOnShow.getCity_name_pinyin())) {
                stationENTitleTextView.setText(currentStationOnShow.getCity_name_pinyin());
                stationENTitleTextView.setVisibility(View.VISIBLE);
            } else {
                stationENTitleTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        // NEWSCOUNT is read on every resume; zero or less hides the badge.
        if (StationMenuFragment.NEWSCOUNT > 0) {
            newsBadge.setText(String.valueOf(StationMenuFragment.NEWSCOUNT));
            newsBadge.setVisibility(View.VISIBLE);
        } else {
            newsBadge.setVisibility(View.GONE);
        }
        
        super.onResume();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.btn_to_home:
				StationMainActivity.sm.showMenu();
	            // Hides both fragments' badges; this relies on AllCityFragment's view having set
	            // its static badge.
	            newsBadge.setVisibility(View.GONE);
	            AllCityFragment.newsBadge.setVisibility(View.GONE);
				break;
	        case R.id.btn_dongtai_switch:
                if (isDongtaiChoice) {
                    isDongtaiChoice = false;
                    dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_dongtai_selector);
                    freshViewPager.setCurrentItem(1,false);
                } else {
                    isDongtaiChoice = true;
                    dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_renhai_selector);
                    freshViewPager.setCurrentItem(0,false);
                }
	            break;
	            
	        case R.id.btn_relocation://重新定位
                // With a network, a stored station id leads straight to tab 0; otherwise a new
                // location submission starts. Without a network, only a toast is shown.
                if (Utils.isNetworkConnected(getActivity())) {
                    if (!TextUtils.isEmpty(accountPreference.getCurrentStationId())) {
                        stationSelectedListener.onTabSelected(0, true);
                    } else {
                        // Flag, spinner and tip stay in this state until refreshAllViews resets
                        // them.
                        isLocationing = true;
                        locationProgressBar.setVisibility(View.VISIBLE);
                        locationTipTextView.setText(R.string.locationing);
                        SubmitLocationService.getInstance().submitLocation();
                    }
                } else {
                    new MyToast(getActivity()).show(R.string.nonetworkhint);
                }
	            break;
	            
	        case R.id.btn_to_same_city://去同城
	        	// setStationSelectedListener must have been called before this button and the two
	        	// others that use the listener are clicked.
	        	stationSelectedListener.onTabSelected(1,false);
	            break;
	            
	        case R.id.tv_current_station://切换到当前站点
                // Same jump to tab 0 as a relocation with a stored id, plus two analytics events.
                stationSelectedListener.onTabSelected(0,true);

	            UmengUtils.onEvent(getActivity(), 
	            		UmengUtils.UMENG_EVENT_ID.ClickReturnCurrentStation);
                UmengUtils.onEvent(getActivity(), 
                		UmengUtils.UMENG_EVENT_ID.EnterCurrentCity);
	            break;
	    }
	}
	
	/**
	 * 控制当前站点提示图层是否显示
	 */
	public void operateCurrentStationTip(boolean isVisible) {
		// Needs the view to exist, because currentStationTextView is assigned in findViews.
		if (isVisible) {
			currentStationTextView.setVisibility(View.VISIBLE);
        } else {
        	currentStationTextView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * 设置当前站点名
	 */
	public void setCurrentStation(String text) {
		// Needs the view to exist; the text is only shown while operateCurrentStationTip(true)
		// keeps the view visible.
		currentStationTextView.setText(text);
	}

    /**
     * Requires the view to exist. Clear the flag (with its spinner and tip) and hide the layer
     * before initValues, because initValues may show the layer again.
     */
    public void refreshAllViews() {
    	isLocationing = false;
        locationProgressBar.setVisibility(View.GONE);
        locationTipTextView.setText(R.string.location_fail_tip);
        locationFailLayout.setVisibility(View.GONE);
        initValues();
        // The children refresh after the title is set; they hold whatever station
        // setCurrentStationOnShow last passed to them.
        dongTaiFragment.refresh();
        renHaiFragment.refresh();
    }
	
	/**
	 * Used by the relocation, same-city and current-station clicks.
	 */
	public void setStationSelectedListener(OnStationSelectedListener stationSelectedListener) {
		this.stationSelectedListener = stationSelectedListener;
    }
	
	/**
	 * 判断站点信息是否正在被提交
	 */
	public boolean isLocationing() {
		return isLocationing;
	}

	public void setCurrentStationOnShow(CityStationInfo currentStationOnShow) {
        // Saves the city id and the account's city id as strings, along with the name, the pinyin
        // and "0". A null argument or a missing accountPreference throws here, and the error is
        // caught and logged.
        try {
        	accountPreference.setCurrentLocation(String.valueOf(currentStationOnShow.getCity()), 
					currentStationOnShow.getCity_name(), currentStationOnShow.getCity_name_pinyin(), 
					String.valueOf(accountPreference.getCityID()), "0");
        } catch (Exception e) {
        	Logcat.e("", e.getMessage());
        }
        
		// Stored even when saving fails. The children are null-checked because before findViews
		// they do not exist yet, and findViews passes them this stored value when it creates them.
		this.currentStationOnShow = currentStationOnShow;
		if (dongTaiFragment != null) {
			dongTaiFragment.setCurrentStationOnShow(currentStationOnShow);
		}
		if (renHaiFragment != null) {
			renHaiFragment.setCurrentStationOnShow(currentStationOnShow);
		}
	}
}
