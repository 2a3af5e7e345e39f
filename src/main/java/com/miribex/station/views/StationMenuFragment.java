/*
 * Drives the app's side menu: it shows the signed-in user's name and avatar, loads the menu feed
 * into the shared static menuItemFeed, and renders it as follower and visitor thumbnail rows,
 * badges and a list. onCreate registers a broadcast receiver and builds the feed object.
 * onCreateView creates the handler, binds the views, shows any cached feed and then requests a
 * fresh one from MenuFeedHttpUtils. Results come back as messages to MenuHandler, which redraws
 * through parseMenuFeed and ends any pull-to-refresh. Clicks swap the main content through
 * StationMainActivity, and the static NEWSCOUNT drives the new-message badges that sendBadage sets
 * on the my-station and encounter screens.
 */
package com.miribex.station.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.base.http.message.MenuFeedHttpUtils;
import com.miribex.station.base.http.message.NoMissHttpUtils;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.MessageCenterExtraVO;
import com.miribex.station.bean.message.MessageMenuFeed;
import com.miribex.station.bean.message.MessageMenuVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MenuFeedPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.message.MyDynamicFragment;
import com.miribex.station.views.message.NoMissFragment;
import com.miribex.station.views.message.VisitorsUserFragment;
import com.miribex.station.views.mystation.MyStaionFragment;
import com.miribex.station.views.setting.StationSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class StationMenuFragment extends Fragment implements OnClickListener {
	
	/**
	 * Message code posted to menuHandler when a feed load parsed; MenuHandler then redraws the
	 * menu and the badges.
	 */
	public final static int SUCCEED = 2000;
	
	/**
	 * Failure code; MenuHandler shows the feed's error message in a toast.
	 */
	public final static int LOAD_FAIL = 2001;

	/**
	 * json error
	 */
	public final static int FEED_LIST_JSON_PARSE_ERROR = 3000;
    
    /**
     * MenuHandler shows the no_more_msg toast for this code.
     */
    public final static int NO_DATA_CHANGEED=4000;

	/**
	 * Used as an inclusive bound (i <= 3) in parseMenuFeed, so up to four thumbnails fill per row,
	 * matching the four slot ids in getMenuIdRes.
	 */
	private static final int MENU_MAX_IMGS = 3;

	/**
	 * Feed shared by all instances; every getFeedList and parseFeedList call here fills this one
	 * object, and parseMenuFeed reads it back.
	 */
	public static MessageMenuFeed menuItemFeed = null;

	/**
	 * Set in onCreate to the newest instance and returned by getInStance; null until the first
	 * onCreate.
	 */
	public static StationMenuFragment fragment = null;
	
	/**
	 * Running count of new items that sendBadage shows on other screens; the badge click handlers
	 * subtract each cleared badge from it.
	 */
	public static  int NEWSCOUNT=0;
	
	public static boolean isPollThreadStart=true;

	private ImageView im_avatar;

	private static MenuFeedPreference menuFeedPreference =null;

	private TextView tv_user_name;

	private UserInfo userInfo;

	private RelativeLayout accountLayout = null;
	
	private ImageView settingImageView = null;

	private LinearLayout myStationLayout = null;
	
	private LinearLayout encounterLayout = null;
	
	private LinearLayout noMissLayout = null;

	private StationMyInfo accountFragment = null;

	private StationSetting settingFragment = null;

	private MyStaionFragment myStationFragment = null;
	
	private EncounterFragment enFragment = null;
	
	private MyDynamicFragment myDynamicFragment = null;
	
	private NoMissFragment noMissFragmen = null;
	
	private PullToRefreshScrollView pullScrollView = null;
	
	private VisitorsUserFragment visitorsFragmen = null;
	
	View lv_seenme = null;
	View lv_followers = null;
	 private static final String TAG = StationMenuFragment.class.getSimpleName();
	 
	private DisplayImageOptions options;
	
	 private DisplayImageOptions optionsRound ;
    private  AccountPreference preference=null;
	private ListView listView ;

	private  StationMenuItemAdapter menuItemAdapter = null;

	private StationHandler menuHandler = null;
    
	private MyToast menuToast = null;
	
	private	StationMenuFragment mFragment=null;
	
	private View contentView=null;
	
	/**
	 * Starts true and reads true again after onPause, onStop or onDestroy; only onResume sets it
	 * false.
	 */
	private static boolean isActivityStoped = true;
	private TextView tvBadge;
	private TextView tvBadgeSeenMe;
	 private   StationMenuReceiver receiver=new StationMenuReceiver();
	/**
	 * Reacts to the two actions registered in onCreate: "refreshmenu" re-parses the stored station
	 * menu text at offset 0 and posts SUCCEED, and the second action only pushes NEWSCOUNT to the
	 * other screens' badges.
	 */
	class StationMenuReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refreshmenu")){
				if(MenuFeedHttpUtils.parseFeedList(
						StationMenuFragment.this,
						StationMenuFragment.menuItemFeed,  preference.getStationMenu(),
						0)){
				// Goes through the handler so the redraw runs in MenuHandler, which also calls
				// sendBadage and onRefreshComplete.
				menuHandler.sendEmptyMessage(SUCCEED);
				}
			}
			// refresh the new-message badges on the other screens
			if (intent.getAction().equals("CCCCCCCCCC")){
				sendBadage();
			
			}
			
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference= new AccountPreference(getActivity());
		// Puts the literal string "null" into the stored station menu, the value the "refreshmenu"
		// receiver later parses; onResume writes it again.
		preference.setStationMenu("null");
			fragment = this;
		 DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Avatar options: the default avatar stands in while loading, for an empty uri and on
		// failure; RGB_565 uses less memory per bitmap.
		builder.showStubImage(R.drawable.default_avatar_icon)
				.showImageForEmptyUri(R.drawable.default_avatar_icon)
				.showImageOnFail(R.drawable.default_avatar_icon)
				.bitmapConfig(Bitmap.Config.RGB_565);
		// Circular crop for the user's own avatar in the header.
		builder.displayer(new CircularBitmapDisplayer());

		options = builder.build();
		DisplayImageOptions.Builder builderRound = new DisplayImageOptions.Builder();
		builderRound.showStubImage(R.drawable.default_avatar_icon)
				.showImageForEmptyUri(R.drawable.default_avatar_icon)
				.showImageOnFail(R.drawable.default_avatar_icon)
				.bitmapConfig(Bitmap.Config.RGB_565);
		// Thumbnails in the follower and visitor rows get corners of radius 10 instead of the
		// avatar's circle.
		builderRound.displayer(new RoundedBitmapDisplayer(10));

		optionsRound = builderRound.build();
		 
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("refreshmenu");
		 filter.addAction("CCCCCCCCCC");
		 // Registered on the activity here and unregistered in onDestroy, so each create is paired
		 // with one destroy.
		 getActivity().registerReceiver(receiver, filter );
		// Must run before onCreateView, which reads userInfo and menuItemFeed.
		initData();
	}

	/**
	 * Reloads the first page of 15 items from offset 0; the refresh icon calls it, and the result
	 * arrives later as a handler message.
	 */
	private void initFeedList() {
		Logcat.d(TAG, "initFeedList");
		MenuFeedHttpUtils.getFeedList(StationMenuFragment.this,
				StationMenuFragment.menuItemFeed, preference.getToken(), 0, 15);

	   }
  
	@Override
	public void onStop() {
		super.onStop();
		setActivityStoped(true);
	}
	
	@Override
	public void onPause() {
		setActivityStoped(true);
		super.onPause();
	}

	/**
	 * Synchronized on the class so that threads other than the UI thread read a value that the
	 * lifecycle callbacks set.
	 */
	public synchronized static boolean isActivityStoped() {
		return isActivityStoped;
	}
	
	public synchronized static void setActivityStoped(boolean isActivityStoped) {
		StationMenuFragment.isActivityStoped = isActivityStoped;
	}
	@Override
	public void onResume() {	
		// Set true on every resume and false in onDestroy.
		isPollThreadStart=true;
		setActivityStoped(false);
		preference.setStationMenu("null");
		 try { 
			 String detail = preference.getUserDetail();
			 // An empty or missing detail skips the update and leaves the name and avatar bound in
			 // initView; a field missing from the JSON throws, and the JSONException is only
			 // printed.
			 if(!Utils.isEmpty(detail)){
			 JSONObject jsonObject=new JSONObject(detail);
			 userInfo.setAvatar_small( jsonObject.getString("avatar_small"));
			 userInfo.setScreen_name(jsonObject.getString("screen_name"));
				tv_user_name.setText(userInfo.getScreen_name());
				ImageLoader.getInstance().displayImage(userInfo.getAvatar_small(),
						im_avatar, options);
			 }
		  } catch (JSONException e) { 
			   e.printStackTrace(); 
			   }
		super.onResume();
	}
	
   @Override 
   public void onDestroy() { 
		isPollThreadStart=false;
		setActivityStoped(true);
		getActivity().unregisterReceiver(receiver);
		super.onDestroy(); 
	 }

	private void initData() {	
		try {
			userInfo = new UserInfo();
			menuFeedPreference=new MenuFeedPreference(getActivity());
			// A null check only, unlike onResume; an empty string reaches the JSONObject
			// constructor and ends in the catch with userInfo left blank.
			if (preference.getUserDetail() != null) {
				JSONObject jsonObject = new JSONObject(preference
						.getUserDetail());
				userInfo.setAvatar_small(jsonObject.getString("avatar_small"));
				userInfo.setScreen_name(jsonObject.getString("screen_name"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Made even when the stored user detail throws JSONException.
		menuItemFeed = new MessageMenuFeed();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logcat.d(TAG, "Menu onCreateView");
		contentView = inflater.inflate(R.layout.station_menu, null);
		// The handler must exist before getFeedList runs, because results reach this fragment as
		// messages to it.
		menuHandler = new MenuHandler(getActivity());
		menuToast = new MyToast(getActivity());
		mFragment=this;
		initView(contentView);
		setListeners();
		// Shows the cached feed straight away, before the network request below replaces it.
		initStoreListView();
		MenuFeedHttpUtils.getFeedList(StationMenuFragment.this,
				StationMenuFragment.menuItemFeed, preference.getToken(), 0, 15);
		return contentView;
	}
	private void initView(View view) {
		tv_user_name = (TextView) view.findViewById(R.id.tv_user_name); 
		tv_user_name.setText(userInfo.getScreen_name());
		im_avatar = (ImageView) view.findViewById(R.id.im_avatar);
		ImageLoader.getInstance().displayImage(userInfo.getAvatar_small(),
				im_avatar, options);

		accountLayout = (RelativeLayout) view
				.findViewById(R.id.lv_account);
		
		settingImageView = (ImageView) view.findViewById(R.id.im_setting);

		myStationLayout = (LinearLayout) view.findViewById(R.id.lv_my_station);
		
		encounterLayout =  (LinearLayout) view.findViewById(R.id.lv_encounter);
		
		noMissLayout =  (LinearLayout) view.findViewById(R.id.lv_no_miss);
		
		pullScrollView = (PullToRefreshScrollView) view
		.findViewById(R.id.menu_pull_refresh_scrollview);
		
		pullScrollView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// When getFeedList returns false the spinner is closed here; otherwise MenuHandler
				// closes it when the response message arrives.
				boolean isPull= MenuFeedHttpUtils.getFeedList(StationMenuFragment.this,
						StationMenuFragment.menuItemFeed, preference.getToken(), 0, 15);

				   if(!isPull){
                    	 pullScrollView.onRefreshComplete();
                     }
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Loads the next page from an offset two past the current list size; with 10 items
				// loaded, the request starts at 12 and asks for 15.
				boolean isPull= MenuFeedHttpUtils.getFeedList(StationMenuFragment.this,
						StationMenuFragment.menuItemFeed, preference.getToken(), StationMenuFragment.menuItemFeed.getMenuItemList().size()+2, 15);

				   if(!isPull){
                    	 pullScrollView.onRefreshComplete();
                     }
				
			}
		});

		lv_followers=(View) view.findViewById(R.id.lv_followers);
		lv_followers.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(View v) {
				
				// Clears this row's badge and takes its count off the shared total; with NEWSCOUNT
				// 5 and a badge showing "3", NEWSCOUNT becomes 2 and the other screens' badges
				// then show 2.
				if(tvBadge!=null && tvBadge.getVisibility()==View.VISIBLE){
					String badgeText=tvBadge.getText().toString();
					int badgeCount=Integer.parseInt(badgeText);
					NEWSCOUNT =NEWSCOUNT-badgeCount;
					tvBadge.setVisibility(View.INVISIBLE);
					sendBadage();
				}
				
				
				if(noMissFragmen!=null){
					noMissFragmen=null;
				}
				// A new instance on each click, with FOLLOWERS as its follow type; the lv_no_miss
				// item opens the same screen with FOLLOWINGS.
				noMissFragmen=new NoMissFragment();
				Bundle noMissArgs = new Bundle();
				noMissArgs.putString(NoMissHttpUtils.FOLLOW_TYPE,NoMissHttpUtils.FOLLOWERS);
				noMissFragmen.setArguments(noMissArgs);
				switchFragment(noMissFragmen);
			}
		});
		
		lv_seenme=(View) view.findViewById(R.id.lv_seenme);
		lv_seenme.setOnClickListener(new android.view.View.OnClickListener() {		
					public void onClick(View v) {					
						// Same badge bookkeeping as the followers row, using the seen-me badge.
						if(tvBadgeSeenMe!=null && tvBadgeSeenMe.getVisibility()==View.VISIBLE){
							String badgeText=tvBadgeSeenMe.getText().toString();
							int badgeCount=Integer.parseInt(badgeText);
							NEWSCOUNT =NEWSCOUNT-badgeCount;
							tvBadgeSeenMe.setVisibility(View.INVISIBLE);
							sendBadage();
						}
						if(visitorsFragmen!=null){
							visitorsFragmen=null;
						}
						visitorsFragmen=new VisitorsUserFragment();					
						switchFragment(visitorsFragmen);
							
						}
					});
				
		

		if (accountFragment != null) {
			accountFragment = null;
		}
		// Built once per onCreateView with the stored user id; later account clicks reuse this
		// instance.
		accountFragment = new StationMyInfo(preference.getUserID());

		settingFragment = new StationSetting();

		myStationFragment = new MyStaionFragment();
        
		enFragment=new EncounterFragment();
		
		myDynamicFragment=new MyDynamicFragment();
	
		ImageView im_refresh = (ImageView) view
		.findViewById(R.id.im_refresh);
		im_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initFeedList();			
			}
		});
		
		 listView = (ListView) view.findViewById(R.id.lvMenuList);
		 listView.setFocusable(false);
		 listView.setSelected(false);
		 // A transparent selector with focus and selection turned off keeps the list from showing
		 // highlight states inside the menu.
		 listView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
	}
	
	
	/**
	 * Copies NEWSCOUNT to both static badges; at zero or below it hides them with GONE, and a
	 * badge that is null because its screen was never built is skipped.
	 */
	private void sendBadage(){
		if(NEWSCOUNT>0){
			if(MyStaionFragment.news_badge!=null){
				MyStaionFragment.news_badge.setText(""+NEWSCOUNT);
				MyStaionFragment.news_badge.setVisibility(View.VISIBLE);
			}
			if(EncounterFragment.news_badge_en!=null){
				EncounterFragment.news_badge_en.setText(""+NEWSCOUNT);
				EncounterFragment.news_badge_en.setVisibility(View.VISIBLE);
			}
		
		}else{
			if(MyStaionFragment.news_badge!=null){
				MyStaionFragment.news_badge.setVisibility(View.GONE);
			}
			if(EncounterFragment.news_badge_en!=null){
				EncounterFragment.news_badge_en.setVisibility(View.GONE);
			}
		}
	}
	
	private void setListeners() {
		accountLayout.setOnClickListener(this);
		settingImageView.setOnClickListener(this);
		myStationLayout.setOnClickListener(this);
		encounterLayout.setOnClickListener(this);
		noMissLayout.setOnClickListener(this);
	}

	/**
	 * Does nothing once the fragment is detached (getActivity() null) or when the host is not
	 * StationMainActivity; otherwise it swaps the host's current fragment for the given one.
	 */
	private void switchFragment(BaseFragment fragment) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof StationMainActivity) {
			StationMainActivity activity = (StationMainActivity) getActivity();
			activity.switchContent(activity.getCurrentFragment(), fragment);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Routes clicks for the views bound in setListeners; the account, setting, my-station and
		// encounter items reuse the instances made in initView.
		switch (v.getId()) {
		case R.id.lv_account:
			switchFragment(accountFragment);

			break;

		case R.id.im_setting:
			switchFragment(settingFragment);
			break;

		case R.id.lv_my_station:
			switchFragment(myStationFragment);
			break;
		
		case R.id.lv_encounter:
			// show station encounter
			switchFragment(enFragment);
			break;
	
		case R.id.lv_no_miss:
			//show station no-miss
			if(noMissFragmen!=null){
				noMissFragmen=null;
			}
			noMissFragmen=new NoMissFragment();
			Bundle noMissArgs = new Bundle();
			noMissArgs.putString(NoMissHttpUtils.FOLLOW_TYPE,NoMissHttpUtils.FOLLOWINGS);
			noMissFragmen.setArguments(noMissArgs);
			switchFragment(noMissFragmen);
			break;

		default:
			break;
		}
	}

	/**
	 * Resets all four slots of both rows to the default avatar with no star, so a shorter new list
	 * leaves no stale thumbnails; it looks ids up with the literal types "Friend" and "Visitor".
	 */
	private void clearFriendImage (){
		for (int i = 0; i < 4; i++) {
			ImageView iv = (ImageView) contentView
					.findViewById(getMenuIdRes(i, "Friend"));
			iv.setImageResource(R.drawable.default_avatar_icon);
			
			ImageView ivStar = (ImageView) contentView
					.findViewById(getMenuStarIdRes(i, "Friend"));
			ivStar.setVisibility(View.GONE);
			
			
			ImageView visitor = (ImageView) contentView
					.findViewById(getMenuIdRes(i, "Visitor"));
			visitor.setImageResource(R.drawable.default_avatar_icon);
			
			ImageView visitorStar = (ImageView) contentView
					.findViewById(getMenuStarIdRes(i, "Visitor"));
			visitorStar.setVisibility(View.GONE);
			
		}

	}
	
	/**
	 * Redraws from the static feed: it clears the rows, fills up to four follower and four visitor
	 * thumbnails with star icons and click handlers, shows each row only when it has entries, sets
	 * the row badges, then binds or refreshes the list adapter.
	 */
	private void parseMenuFeed(Context context) {
		
		clearFriendImage ();
		MessageMenuVO vo;
		if (menuItemFeed.getFriend() != null) {
			vo = menuItemFeed.getFriend();
			int imageSize = vo.getExtraList().size();

			// i runs 0..3 at most; with 6 extras, slots 0-3 are filled and the rest are ignored.
			for (int i = 0; i < imageSize && i <= MENU_MAX_IMGS; i++) {
				ImageView iv = (ImageView) contentView
						.findViewById(getMenuIdRes(i, vo.getType()));
				ImageView ivStar = (ImageView) contentView
						.findViewById(getMenuStarIdRes(i, vo.getType()));
				final MessageCenterExtraVO messageCenterExtraVO = vo
						.getExtraList().get(i);
				ImageLoader.getInstance().displayImage(
						messageCenterExtraVO.getThumb(), iv, optionsRound);
				if (messageCenterExtraVO.isStar()) {
					ivStar.setVisibility(View.VISIBLE);
					// A star gets the male icon only for exactly "male"; any other value gets the
					// female icon.
					if (messageCenterExtraVO.getSex().equals("male")) {
						ivStar.setBackgroundResource(R.drawable.star_male_icon);
					} else {
						ivStar.setBackgroundResource(R.drawable.star_female_icon);
					}

				} else {
					ivStar.setVisibility(View.GONE);
				}

				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the sliding menu, then opens the tapped user's profile over the
						// current content fragment.
						StationMainActivity.sm.showContent();
						BaseFragment fragment = ((StationMainActivity) getActivity())
								.getCurrentFragment();
						((StationMainActivity) getActivity())
								.showNewContent(
										fragment,
										new StationMyInfo(
												messageCenterExtraVO.getId(),fragment,true));
					}
				});

			}
			if(imageSize>0){
				lv_followers.setVisibility(View.VISIBLE);
			}else{
				lv_followers.setVisibility(View.GONE);
			}
			
			// Kept in a field so the followers click handler can read and clear this badge later.
			tvBadge=(TextView) contentView.findViewById(R.id.followers_badge);
			if(vo.getBadge()>0){
				tvBadge.setText(String.valueOf(vo.getBadge()));
				tvBadge.setVisibility(View.VISIBLE);
			}
			else{
				tvBadge.setVisibility(View.GONE);
			}
		}
		
		if (menuItemFeed.getVisitor() != null) {
			vo = menuItemFeed.getVisitor();
			int imageSize = vo.getExtraList().size();		
			for (int i = 0; i < imageSize && i <= MENU_MAX_IMGS; i++) {
				ImageView iv = (ImageView) contentView
						.findViewById(getMenuIdRes(i, vo.getType()));
				ImageView ivStar = (ImageView) contentView
						.findViewById(getMenuStarIdRes(i, vo.getType()));
			  final MessageCenterExtraVO messageCenterExtraVO = vo.getExtraList()
						.get(i);
				ImageLoader.getInstance().displayImage(
						messageCenterExtraVO.getThumb(), iv, optionsRound);
				if (messageCenterExtraVO.isStar()) {
					ivStar.setVisibility(View.VISIBLE);
					if (messageCenterExtraVO.getSex().equals("male")) {
						ivStar.setBackgroundResource(R.drawable.star_male_icon);
					} else {
						ivStar.setBackgroundResource(R.drawable.star_female_icon);
					}
				} else {
					ivStar.setVisibility(View.GONE);
				}
				
				iv.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						StationMainActivity.sm.showContent();
						BaseFragment fragment = ((StationMainActivity) getActivity())
								.getCurrentFragment();
						((StationMainActivity) getActivity())
								.showNewContent(
										fragment,
										new StationMyInfo(
												messageCenterExtraVO.getId(),fragment,true));
					}
				});
			}
			if(imageSize>0){
				lv_seenme.setVisibility(View.VISIBLE);
			}else{
				lv_seenme.setVisibility(View.GONE);
			}
			
			tvBadgeSeenMe=(TextView) contentView.findViewById(R.id.seenme_badge);
			if(vo.getBadge()>0){
				tvBadgeSeenMe.setText(String.valueOf(vo.getBadge()));
				tvBadgeSeenMe.setVisibility(View.VISIBLE);
			}
			else{
				tvBadgeSeenMe.setVisibility(View.GONE);
			}	
		}
		
		
		// The adapter is created once and bound to the feed's list; later passes only notify it.
		// An empty list leaves the adapter as it was.
		if(menuItemFeed.getMenuItemList().size()>0){
			if(menuItemAdapter==null){
				menuItemAdapter = new StationMenuItemAdapter(context,
						menuItemFeed.getMenuItemList());
				listView.setAdapter(menuItemAdapter);
	
			}else{
				menuItemAdapter.notifyDataSetChanged();
			}
		}		
	}



	/**
	 * Shows the feed last saved in MenuFeedPreference; it calls parseMenuFeed directly instead of
	 * posting to the handler, so no toast or refresh-complete step runs.
	 */
	private void initStoreListView() {
		if (!TextUtils.isEmpty(menuFeedPreference.getMenuFeedJson())) {
			MessageInfo msgInfo = StationHttpClient.getHttpMessage(menuFeedPreference.getMenuFeedJson());
			if (MenuFeedHttpUtils.parseFeedList(StationMenuFragment.this,
					StationMenuFragment.menuItemFeed, msgInfo.getData(), 0)) {
				//notify UI
				parseMenuFeed(getActivity());
			}

		}

	}

	public StationHandler getHandler() {
		return menuHandler;
	}

	private class MenuHandler extends StationHandler {
		private Context context = null;

		public MenuHandler(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, including unknown codes, falls through to onRefreshComplete below, so
			// the pull spinner stops after any response.
			super.handleMessage(msg);

			switch (msg.what) {
			case SUCCEED:
				parseMenuFeed(context);
				sendBadage();
				break;
			case LOAD_FAIL:
			case FEED_LIST_JSON_PARSE_ERROR:
				menuToast.showMsg(menuItemFeed.getErrorMessage());
				break;
			case NO_DATA_CHANGEED:
				menuToast.show(R.string.no_more_msg);
				break;
			default:
				break;
			}
			pullScrollView.onRefreshComplete();
		}

	}

	/**
	 * Maps a slot index 0..3 and the row type to that thumbnail's view id; any other index, or a
	 * type other than "Friend" or "Visitor", returns 1.
	 */
	public int getMenuIdRes(int index, String type) {
		int idRes = 1;
		if ("Friend".equals(type)) {
			switch (index) {
			case 0:
				idRes = R.id.followers_img1;
				break;
			case 1:
				idRes = R.id.followers_img2;
				break;
			case 2:
				idRes = R.id.followers_img3;
				break;
			case 3:
				idRes = R.id.followers_img4;
				break;
			default:
				break;
			}
		} else if ("Visitor".equals(type)) {
			switch (index) {
			case 0:
				idRes = R.id.seenme_img1;
				break;
			case 1:
				idRes = R.id.seenme_img2;
				break;
			case 2:
				idRes = R.id.seenme_img3;
				break;
			case 3:
				idRes = R.id.seenme_img4;
				break;
			default:
				break;
			}
		}

		return idRes;
	}
	
	/**
	 * The star overlay's view id for the same slot, with the same fallback of 1 as getMenuIdRes.
	 */
	public int getMenuStarIdRes(int index, String type) {
		int idRes = 1;
		if ("Friend".equals(type)) {
			switch (index) {
			case 0:
				idRes = R.id.im_followers_star1;
				break;
			case 1:
				idRes = R.id.im_followers_star2;
				break;
			case 2:
				idRes = R.id.im_followers_star3;
				break;
			case 3:
				idRes = R.id.im_followers_star4;
				break;
			default:
				break;
			}
		} else if ("Visitor".equals(type)) {
			switch (index) {
			case 0:
				idRes = R.id.im_seenme_star1;
				break;
			case 1:
				idRes = R.id.im_seenme_star2;
				break;
			case 2:
				idRes = R.id.im_seenme_star3;
				break;
			case 3:
				idRes = R.id.im_seenme_star4;
				break;
			default:
				break;
			}
		}

		return idRes;
	}
	
	/**
	 * Returns the instance stored by the most recent onCreate; it is not created on demand.
	 */
	public static StationMenuFragment getInStance() {
		return fragment;
	}
}
