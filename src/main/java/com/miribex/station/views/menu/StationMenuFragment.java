/*
 * Builds the app's side menu: a header with the user's name and round avatar read from the stored
 * user-detail JSON, rows that hand content fragments to StationMainActivity, a pull-to-refresh
 * message list and an advert banner. Feed and advert requests go through MenuFeedHttpUtils with
 * this fragment, filling the static menuItemFeed and the advertise entity. The message codes
 * declared at the top are handled by MenuHandler, which getHandler exposes and the broadcast
 * receiver also posts to. onCreate must run before onCreateView, because it prepares the
 * preference, image options, user info, feed and advert that the view setup reads. The lifecycle
 * callbacks keep the static isActivityStoped and isPollThreadStart flags up to date.
 */
package com.miribex.station.views.menu;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.MenuFeedHttpUtils;
import com.miribex.station.base.http.message.NoMissHttpUtils;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.menu.AdvertiseEntity;
import com.miribex.station.bean.menu.MenuMsgFeed;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.message.NoMissFragment;
import com.miribex.station.views.mystation.StationMainFragment;
import com.miribex.station.views.mystation.allcity.AllCityFragment;
import com.miribex.station.views.mystation.fresh.FreshFragment;
import com.miribex.station.views.setting.StationSetting;
import com.miribex.station.views.utils.AdvertiseFragment;
import com.miribex.station.views.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is suppressed because of the one-argument constructor; a fragment the
 * system recreates goes through the no-argument one and so has no stationMainFragment.
 */
@SuppressLint("ValidFragment")
public class StationMenuFragment extends Fragment implements View.OnClickListener {
	// 最新未读的消息数量
	public static int NEWSCOUNT = 0;
	// 加载菜单消息失败
	public static final int LOAD_FAIL = 2001;
	// 无最新消息
	public static final int NO_DATA_CHANGEED = 4000;
	// 加载成功
	public static final int SUCCEED = 2000;
	// 广告加载成功
	public static final int ADVERTISE_SUCCEED = 2002;
	// 解析菜单消息失败
	public static final int FEED_LIST_JSON_PARSE_ERROR = 3000;
	/**
	 * Static, so it is shared by every instance; initData replaces it on each create, and the
	 * adapter built in parseMenuFeed holds on to its message list.
	 */
	public static  MenuMsgFeed menuItemFeed = null;

	private static final String TAG = StationMenuFragment.class.getSimpleName();
	private RelativeLayout accountLayout = null;
	private TextView tv_user_name;
	private ImageView im_avatar;
	private ImageView settingImageView = null;
	private LinearLayout myStationLayout = null;
	private LinearLayout encounterLayout = null;
	private LinearLayout noMissLayout = null;
	private StationMyInfo accountFragment = null;
	private StationSetting settingFragment = null;
	private EncounterFragment enFragment = null;
	private NoMissFragment noMissFragment = null;
	private AdvertiseFragment adFragment = null;
	private PullToRefreshScrollView pullScrollView = null;
	private ListView listView;
	private MenuMsgItemAdapter menuItemAdapter = null;
	private UserInfo userInfo;
	private StationHandler menuHandler = null;
	private AccountPreference preference;
	private MyToast menuToast = null;
	private View contentView = null;
	/**
	 * Created with the fragment, so the same instance is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private StationMenuReceiver receiver = new StationMenuReceiver();
	/**
	 * Only the one-argument constructor sets this; it is the target of the my-station row.
	 */
	private BaseFragment stationMainFragment = null;
	private DisplayImageOptions options;
	private ImageView ivAdvertise = null;
	private AdvertiseEntity advertise = null;
	// 线程开启
	public static boolean isPollThreadStart = true;
	//activity是否退出
	private static boolean isActivityStoped = true;

	public StationMenuFragment() {
	}

	public StationMenuFragment(BaseFragment fragment) {
		this.stationMainFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference = new AccountPreference(getActivity());
		// Resets the stored menu text to the string "null", on create and again on every resume,
		// before the receiver next parses it.
		preference.setStationMenu("null");
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// The default avatar covers the loading, empty-URI and failure cases; in-sample scaling
		// and RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) keep avatar bitmaps small.
		builder.showStubImage(R.drawable.default_avatar_icon).showImageForEmptyUri(R.drawable.default_avatar_icon)
				.showImageOnFail(R.drawable.default_avatar_icon).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565);
		builder.displayer(new CircularBitmapDisplayer()); // 设置成圆形图片
		options = builder.build();
		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshmenu");
		filter.addAction("CCCCCCCCCC");
		// Registered on the activity; onDestroy must unregister the same receiver, or the activity
		// leaks it.
		getActivity().registerReceiver(receiver, filter);
		// Must run here, before onCreateView, since initView reads userInfo and the feed requests
		// need menuItemFeed and advertise.
		initData();
	}

	// 获取菜单消息列表
	private void initFeedList() {
		Logcat.d(TAG, "initFeedList");
		// Reloads the first page, offset 0 and 15 items, plus the advert; only the refresh icon
		// calls this.
		MenuFeedHttpUtils.getFeedList(this, menuItemFeed, preference.getToken(), 0, 15);
		// 获取广告消息
		MenuFeedHttpUtils.getAdvertise(getActivity(), this, advertise);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both onStop and onPause raise the flag; only onResume lowers it again.
		setActivityStoped(true);
	}
	
	@Override
	public void onPause() {
		setActivityStoped(true);
		super.onPause();
	}
	
	public static synchronized boolean isActivityStoped() {
		return isActivityStoped;
	}

	public static synchronized void setActivityStoped(boolean isActivityStoped) {
		StationMenuFragment.isActivityStoped = isActivityStoped;
	}

	@Override
	public void onResume() {
		// Re-reads the user detail on each resume so that name or avatar changes made on other
		// screens reach the header; a missing key throws JSONException, which is caught and leaves
		// the earlier values shown.
		isPollThreadStart = true;
		setActivityStoped(false);
		preference.setStationMenu("null");
		try {
			String detail = preference.getUserDetail();
			if (!Utils.isEmpty(detail)) {
				JSONObject jsonObject = new JSONObject(detail);
				userInfo.setAvatar_small(jsonObject.getString("avatar_small"));
				userInfo.setScreen_name(jsonObject.getString("screen_name"));
				tv_user_name.setText(userInfo.getScreen_name());
				ImageLoader.getInstance().displayImage(userInfo.getAvatar_small(), im_avatar, options);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		isPollThreadStart = false;
		setActivityStoped(true);
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initData() {
		// getString throws when a key is absent, so a detail without "avatar_small" also skips the
		// screen name and leaves both unset.
		try {
			userInfo = new UserInfo();
			if (preference.getUserDetail() != null) {
				JSONObject jsonObject = new JSONObject(preference.getUserDetail());
				userInfo.setAvatar_small(jsonObject.getString("avatar_small"));
				userInfo.setScreen_name(jsonObject.getString("screen_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Made whatever the stored detail holds: the feed and the advert need them.
		menuItemFeed = new MenuMsgFeed();
		advertise = new AdvertiseEntity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logcat.d(TAG, "Menu onCreateView");
		contentView = inflater.inflate(R.layout.left_menu, null);
		// The handler is created before the requests below, which receive this fragment and report
		// back through the message codes.
		menuHandler = new MenuHandler(getActivity());
		menuToast = new MyToast(getActivity());
		initView(contentView);
		setListeners();
		MenuFeedHttpUtils.getFeedList(this, menuItemFeed, preference.getToken(), 0, 15);
		MenuFeedHttpUtils.getAdvertise(getActivity(), this, advertise);
		return contentView;
	}

	private void initView(View view) {
		tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
		tv_user_name.setText(userInfo.getScreen_name());
		im_avatar = (ImageView) view.findViewById(R.id.im_avatar);
		ImageLoader.getInstance().displayImage(userInfo.getAvatar_small(), im_avatar, options);
		accountLayout = (RelativeLayout) view.findViewById(R.id.lv_account);
		settingImageView = (ImageView) view.findViewById(R.id.im_setting);
		myStationLayout = (LinearLayout) view.findViewById(R.id.lv_my_station);
		encounterLayout = (LinearLayout) view.findViewById(R.id.lv_encounter);
		noMissLayout = (LinearLayout) view.findViewById(R.id.lv_no_miss);
		pullScrollView = (PullToRefreshScrollView) view.findViewById(R.id.menu_pull_refresh_scrollview);
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-down restarts from offset 0. When getFeedList returns false the spinner is
				// stopped here; otherwise MenuHandler stops it, since it calls onRefreshComplete
				// after every message.
				boolean isPull = MenuFeedHttpUtils.getFeedList(StationMenuFragment.this, menuItemFeed,
						preference.getToken(), 0, 15);
				// 获取广告消息
				MenuFeedHttpUtils.getAdvertise(getActivity(), StationMenuFragment.this, advertise);
				if (isPull == false) {
					pullScrollView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-up pages forward from the current message count: with 15 messages loaded,
				// the request asks for 15 more starting at offset 15.
				boolean isPull = MenuFeedHttpUtils.getFeedList(StationMenuFragment.this, menuItemFeed,
						preference.getToken(), menuItemFeed.getMsgCount(), 15);
				// 获取广告消息
				MenuFeedHttpUtils.getAdvertise(getActivity(), StationMenuFragment.this, advertise);
				if (isPull == false) {
					pullScrollView.onRefreshComplete();
				}
			}

		});
		if (accountFragment != null) {
			accountFragment = null;
		}
		// The content fragments are rebuilt on each view creation; the account page is bound to
		// the stored user ID.
		accountFragment = new StationMyInfo(preference.getUserID());
		settingFragment = new StationSetting();
		enFragment = new EncounterFragment();
		noMissFragment = new NoMissFragment();
		Bundle noMissArgs = new Bundle();
		// The message-box fragment is told to list followings.
		noMissArgs.putString(NoMissHttpUtils.FOLLOW_TYPE, NoMissHttpUtils.FOLLOWINGS);
		noMissFragment.setArguments(noMissArgs);
		adFragment = new AdvertiseFragment();
		ImageView im_refresh = (ImageView) view.findViewById(R.id.im_refresh);
		im_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initFeedList();
			}
		});
		listView = (ListView) view.findViewById(R.id.lvMenuList);
		listView.setFocusable(false);
		listView.setSelected(false);
		// A transparent selector, so tapped rows show no highlight.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ivAdvertise = (ImageView) view.findViewById(R.id.iv_leftmenu_ad);
	}

	/**
	 * With NEWSCOUNT above zero, its value is written to the fresh, all-city and encounter badges
	 * and they are shown (NEWSCOUNT 3 shows "3"); at zero or below they are hidden.
	 */
	private void sendBadage() {
		if (NEWSCOUNT > 0) {
			if (FreshFragment.newsBadge != null) {
				FreshFragment.newsBadge.setText("" + NEWSCOUNT);
				FreshFragment.newsBadge.setVisibility(View.VISIBLE);

				AllCityFragment.newsBadge.setText("" + NEWSCOUNT);
				AllCityFragment.newsBadge.setVisibility(View.VISIBLE);
			}
			if (EncounterFragment.news_badge_en != null) {
				EncounterFragment.news_badge_en.setText("" + NEWSCOUNT);
				EncounterFragment.news_badge_en.setVisibility(View.VISIBLE);
			}
		} else {
			if (FreshFragment.newsBadge != null){
				FreshFragment.newsBadge.setVisibility(View.GONE);
				AllCityFragment.newsBadge.setVisibility(View.GONE);
			}
			if (EncounterFragment.news_badge_en != null)
				EncounterFragment.news_badge_en.setVisibility(View.GONE);
		}

	}

	private void setListeners() {
		accountLayout.setOnClickListener(this);
		settingImageView.setOnClickListener(this);
		myStationLayout.setOnClickListener(this);
		encounterLayout.setOnClickListener(this);
		noMissLayout.setOnClickListener(this);
		ivAdvertise.setOnClickListener(this);
	}

	/**
	 * Does nothing unless the host is StationMainActivity. The adapter's last fragment is passed
	 * as the one being replaced, or null before any feed has loaded. A StationMainFragment target
	 * is also told to refreshAcrossFragment.
	 */
	private void switchFragment(BaseFragment fragment) {
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof StationMainActivity) {
			StationMainActivity activity = (StationMainActivity) getActivity();
			if (menuItemAdapter != null)
				activity.switchMenuContent(menuItemAdapter.getLastFragment(), fragment);
			else
				activity.switchMenuContent(null, fragment);
			if (fragment instanceof StationMainFragment) {
				StationMainFragment stationMainFragment = (StationMainFragment) fragment;
				stationMainFragment.refreshAcrossFragment();
			}
		}
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_account:
			// 个人信息
			switchFragment(accountFragment);
			break;
		case R.id.im_setting:
			// 系统设置
			switchFragment(settingFragment);
			break;
		case R.id.lv_my_station:
			// 我的地盘
			switchFragment(stationMainFragment);
			break;
		case R.id.lv_encounter:
			// 偶遇
			switchFragment(enFragment);
			break;
		case R.id.lv_no_miss:
			// 消息盒子
			switchFragment(noMissFragment);
			break;
		// A fresh AdvertiseFragment is built on every tap so that it carries the current advertise
		// entity; the tap is then logged as an analytics event.
		case R.id.iv_leftmenu_ad:
			if (adFragment != null) {
				adFragment = null;
			}
			// 广告
			adFragment = new AdvertiseFragment(advertise);
			switchFragment(adFragment);
			UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickBannerCell);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the context so that parseMenuFeed can build the list adapter with it.
	 */
	private class MenuHandler extends StationHandler {
		private Context context;

		public MenuHandler(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logcat.i("MenuFeedHttpUtils", "msg.what:" + msg.what);
			switch (msg.what) {
			case SUCCEED:
				// A successful load rebuilds the list first and then the unread badges.
				StationMenuFragment.this.parseMenuFeed(context);
				StationMenuFragment.this.sendBadage();
				break;
			// Falls through on purpose: load failures and parse errors both toast menuItemFeed's
			// error message.
			case LOAD_FAIL:
			
			case FEED_LIST_JSON_PARSE_ERROR:
				StationMenuFragment.this.menuToast.showMsg(menuItemFeed.getErrorMessage());
				break;
			case NO_DATA_CHANGEED:
				StationMenuFragment.this.menuToast.show(R.string.no_more_msg);
				break;
			case ADVERTISE_SUCCEED:
				updateAdvertiseView();
				break;
			default:
				break;
			}
			// Runs after every code, including the advert and unknown ones, so any reply ends a
			// pending pull-to-refresh.
			pullScrollView.onRefreshComplete();
		};
	}

	// 加载并显示广告图片
	private void updateAdvertiseView() {
		// The bitmap loads asynchronously; the banner stays hidden when the advert is invalid or
		// when loading fails or is cancelled, and appears only once a bitmap arrives.
		if (isAdvertiseValid(advertise)) {
			ImageLoader.getInstance().loadImage(advertise.getImageUrl(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					ivAdvertise.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ivAdvertise.setVisibility(View.VISIBLE);
					ivAdvertise.setImageBitmap(loadedImage);
					setPhotoLayout(ivAdvertise);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					ivAdvertise.setVisibility(View.GONE);

				}
			});
		} else {
			ivAdvertise.setVisibility(View.GONE);
		}
	}

	private void setPhotoLayout(ImageView photoIv) {
		// Keeps the banner at a 413:120 aspect ratio. With a 720 px content view and 16 px side
		// padding, the width is 720 - 32 = 688 and the height is 120 / 413 * 688 = 199.9,
		// truncated to 199. The cast requires the image to sit in a LinearLayout.
		float width = 413.0f;
		float height = 120.0f;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoIv.getLayoutParams();
		int iv_width = Utils.getViewMeasuredWidth(contentView) - getResources().getDimensionPixelSize(R.dimen.left_menu_ad_padding_leftright) * 2;
		int iv_height = (int) (height / width * iv_width);
		params.height = iv_height;
		params.width = iv_width;
		photoIv.setLayoutParams(params);
		Logcat.i(TAG, "iv_width-" + iv_width + ";iv_height-" + iv_height);
	}

	// 判断广告是否有效
	private boolean isAdvertiseValid(AdvertiseEntity ad) {
		// Both URLs must be valid, and the current time in seconds must lie within start and end,
		// inclusive: with start 1000 and end 2000, a time of 2000 passes and 2001 fails.
		return ad != null && URLUtil.isValidUrl(ad.getImageUrl()) && URLUtil.isValidUrl(ad.getUrl())
				&& (System.currentTimeMillis() / 1000) >= ad.getStartTime()
				&& (System.currentTimeMillis() / 1000) <= ad.getEndTime();
	}

	private void parseMenuFeed(Context context) {
		// An empty message list leaves the view untouched. The adapter is created once with the
		// feed's list object, so later loads appear through notifyDataSetChanged only if they
		// change that same list. The list height is recomputed after each change.
		if (menuItemFeed.getMsgList().size() > 0) {
			if (menuItemAdapter == null) {
				menuItemAdapter = new MenuMsgItemAdapter(context, menuItemFeed.getMsgList());
				listView.setAdapter(menuItemAdapter);
				Utils.setListViewHeightBasedOnChildren(listView);
			} else {
				menuItemAdapter.notifyDataSetChanged();
				Utils.setListViewHeightBasedOnChildren(listView);
			}
		}
	}

	/**
	 * Null until onCreateView has run.
	 */
	public StationHandler getHandler() {
		return menuHandler;
	}

	class StationMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Parses the stored menu text from offset 0 into menuItemFeed, and on success posts
			// SUCCEED so the list and badges are rebuilt by MenuHandler.
			if (intent.getAction().equals("refreshmenu")) {
				if (MenuFeedHttpUtils.parseFeedList(StationMenuFragment.this, menuItemFeed,
						preference.getStationMenu(), 0)) {
					StationMenuFragment.this.menuHandler.sendEmptyMessage(SUCCEED);
				}
			}
			// The second registered action only refreshes the badges from NEWSCOUNT.
			if (intent.getAction().equals("CCCCCCCCCC")) {
				sendBadage();
			}
		}
	}
}
