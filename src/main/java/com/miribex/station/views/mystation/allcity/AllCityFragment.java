/*
 * Shows the city-wide station screen: a title bar, a news badge and a two-page pager whose pages
 * are a DongTaiFragment and a RenHaiFragment, both built with a "type" argument of 1. onCreateView
 * inflates the layout and then calls findViews, setListeners and initValues in that order. The
 * pager cannot be swiped, so the switch button in onClick is the only way to change page. The
 * static newsBadge is shared with FreshFragment: each fragment hides the other's badge when the
 * home button is pressed. onResume shows or hides the badge from StationMenuFragment.NEWSCOUNT.
 */
package com.miribex.station.views.mystation.allcity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.menu.StationMenuFragment;
import com.miribex.station.views.mystation.DongTaiFragment;
import com.miribex.station.views.mystation.RenHaiFragment;
import com.miribex.station.views.mystation.TabFragmentPagerAdapter;
import com.miribex.station.views.mystation.fresh.FreshFragment;
import com.miribex.station.views.utils.CustomViewPager;

/**
 * 全城
 */
public class AllCityFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so each onCreateView overwrites it with the badge from the newest view, and
     * FreshFragment hides it through this shared reference.
     */
    public static TextView newsBadge = null;
    private CustomViewPager allCityViewPager;
    private Button homeButton;
    private TextView stationCNTitleTextView, stationENTitleTextView;
    private Button dongtaiSwitchButton;
    /**
     * True while page 0 is shown; onClick flips it together with the page and the button
     * background.
     */
    private boolean isDongtaiChoice;
    private DongTaiFragment dongTaiFragment;
    private RenHaiFragment renHaiFragment;

    public AllCityFragment() {
        allCityViewPager = null;
        homeButton = null;
        stationCNTitleTextView = null;
        stationENTitleTextView = null;
        dongtaiSwitchButton = null;
        isDongtaiChoice = true;
        dongTaiFragment = null;
        renHaiFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the container argument is not used and the root layout params from
        // all_city are not applied relative to it.
        View view = inflater.inflate(R.layout.all_city, null);
        // findViews must run first, because setListeners and initValues use the fields it fills.
        findViews(view);
        setListeners();
        initValues();

        UmengUtils.onEvent(getActivity(), 
        		UmengUtils.UMENG_EVENT_ID.EnterCurrentStation);

        return view;
    }

    private void findViews(View view) {
        homeButton = (Button) view.findViewById(R.id.btn_to_home);
        newsBadge = (TextView) view.findViewById(R.id.news_badge);
        dongtaiSwitchButton = (Button) view.findViewById(R.id.btn_dongtai_switch);
        stationCNTitleTextView = (TextView) view.findViewById(R.id.tv_my_station_cn);
        stationENTitleTextView = (TextView) view.findViewById(R.id.tv_my_station_en);

        allCityViewPager = (CustomViewPager) view.findViewById(R.id.pager_all_city);
        // A limit of 2 keeps both pages alive, and with paging disabled only the switch button
        // changes the page.
        allCityViewPager.setOffscreenPageLimit(2);
        allCityViewPager.setPagingEnabled(false);
        // Both children receive this same bundle with type 1; FreshFragment builds the same pair
        // with type 0.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        dongTaiFragment = new DongTaiFragment();
        dongTaiFragment.setArguments(bundle);
        renHaiFragment = new RenHaiFragment();
        renHaiFragment.setArguments(bundle);
        Fragment [] fragments = {dongTaiFragment,renHaiFragment};
        TabFragmentPagerAdapter mAdapter = new TabFragmentPagerAdapter(getActivity().getSupportFragmentManager(),fragments);
        allCityViewPager.setAdapter(mAdapter);
    }

    private void setListeners() {
        homeButton.setOnClickListener(this);
        dongtaiSwitchButton.setOnClickListener(this);
    }

    private void initValues() {
        stationCNTitleTextView.setText("\u5168\u57ce");
        stationENTitleTextView.setText("QUANCHENG");
    }
    
    @Override
    public void onResume() {
        // Read again on every resume, so a count of zero or less hides the badge.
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
                // Opens the menu through StationMainActivity's static sm and hides both badges;
                // this relies on FreshFragment's view having set its static badge.
                StationMainActivity.sm.showMenu();
                FreshFragment.newsBadge.setVisibility(View.GONE);
                newsBadge.setVisibility(View.GONE);
                break;
            case R.id.btn_dongtai_switch:
                // Starting from true, the first click shows page 1 and the second click returns to
                // page 0.
                if (isDongtaiChoice) {
                    isDongtaiChoice = false;
                    dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_dongtai_selector);
                    allCityViewPager.setCurrentItem(1,false);
                } else {
                    isDongtaiChoice = true;
                    dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_renhai_selector);
                    allCityViewPager.setCurrentItem(0,false);
                }
                break;
        }
    }

    /**
     * Needs onCreateView to have run first, because the child fragments are only created in
     * findViews.
     */
    public void refreshAllViews() {
        dongTaiFragment.refresh();
        renHaiFragment.refresh();
    }
}
