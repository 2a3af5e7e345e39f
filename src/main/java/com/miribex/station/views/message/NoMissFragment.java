/*
 * Shows the signed-in user's followings or followers, chosen by the FOLLOW_TYPE argument, in a
 * list inside a pull-to-refresh scroll view. Pages of 15 are fetched through NoMissHttpUtils into
 * one shared NoMissUserInfoList that the adapter also reads. Results arrive as SUCCEED, LOAD_FAIL
 * or FOLLOWINGS_JSON_PARSE_ERROR messages on the handler returned by getHandler. loadBaseData
 * reads the context, preferences and list created in onStart, so it must run after onStart and
 * after onCreateView has found the views. A "nomissitemt" broadcast reloads from the first page,
 * for followings only.
 */
package com.miribex.station.views.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.NoMissHttpUtils;
import com.miribex.station.bean.message.NoMissUserInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.MyToast;

public class NoMissFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = NoMissFragment.class.getSimpleName();
	
	/**
	 * Message codes the handler switches on.
	 */
	public static final int SUCCEED = 2000;
	public static final int LOAD_FAIL = 2001;
	public static final int FOLLOWINGS_JSON_PARSE_ERROR = 3000;
	
	private View contentView = null;
	private AccountPreference pref = null;
	private ListView followListView = null;
	private StationMyInfo stationMyInfo = null;

	private NoMissUserInfoList noMissInfoList = null;
	private NoMissItemAdapter noMissItemAdapter = null;
	private StationHandler noMissHandler = null;
	PullToRefreshScrollView pullScrollView = null;
	private MyToast noMissToast = null;
	private Context mContext = null;

	private TextView tvNumbers = null;
	
	private String followTypeString = null;
	private ImageView ivAvatar = null;
	private DisplayImageOptions imgOptions = null;
	private View noMissTextView = null;

	@Override
	public void onStart() {
		super.onStart();
		mContext = this.getActivity();
		pref = new AccountPreference(mContext);

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		builder.showStubImage(R.drawable.default_myinfo)
	        .showImageForEmptyUri(R.drawable.default_myinfo)
	        .showImageOnFail(R.drawable.default_myinfo)
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .bitmapConfig(Bitmap.Config.RGB_565);
	    
		builder.displayer(new CircularBitmapDisplayer());
		
		imgOptions = builder.build();
		noMissInfoList = new NoMissUserInfoList();
		
		// The receiver is registered on the activity context here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("nomissitemt");
		this.mContext.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering uses mContext when set, otherwise the activity. Any exception is swallowed
		// and the receiver is cleared either way, so a later call skips the block.
		try{
			if(null != receiver){
				if(null == mContext){
					getActivity().unregisterReceiver(receiver);
				}else{
					mContext.unregisterReceiver(receiver);
				}
				receiver = null;
			}
		}catch(Exception e){
			receiver = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must be given arguments holding FOLLOW_TYPE; its string form selects
		// followings or followers for every later step.
		followTypeString = getArguments().get(NoMissHttpUtils.FOLLOW_TYPE).toString();
		Logcat.d(TAG, followTypeString);
		contentView = inflater.inflate(R.layout.message_nomiss, null);
		initUI();
		showRefreshingView();
		
		return contentView;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
		
		if(NoMissHttpUtils.FOLLOWINGS.equals(followTypeString)){
			((TextView)contentView.findViewById(R.id.tvMessageTitle)).setText(getResources().getString(R.string.message_dont_want_miss));
		}else if(NoMissHttpUtils.FOLLOWERS.equals(followTypeString)){
			((TextView)contentView.findViewById(R.id.tvMessageTitle)).setText(getResources().getString(R.string.message_followers));
		}
		if (noMissToast == null) {
			noMissToast = new MyToast(mContext);
		}
		if(noMissHandler == null) {
			noMissHandler = new NoMissHandler(mContext);
		}
		
		//获取用户头像
		ImageLoader.getInstance().displayImage(pref.getAvatarSmall(), ivAvatar, imgOptions);
		
		// The previous adapter's clear is called before a new adapter is built over the list
		// object held in noMissInfoList.
		if(null != noMissItemAdapter){
			noMissItemAdapter.clear();
		}
		noMissItemAdapter = new NoMissItemAdapter(mContext, noMissInfoList.getNoMissUserInfoList(), followTypeString);
		followListView.setAdapter(noMissItemAdapter);
		followListView.setFocusable(false);
		followListView.setSelected(false);
		followListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The first page is requested only after the adapter is bound, so the handler's
		// notifyDataSetChanged reaches it.
		initStoreData();

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void initUI() {
		ivAvatar = (ImageView) contentView.findViewById(R.id.ivAvatar);
		
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mContext instanceof StationMainActivity){
					StationMainActivity stationMainActivity = (StationMainActivity) mContext;
					BaseFragment baseFragment = stationMainActivity.getCurrentFragment();
					if(null != stationMyInfo){
						stationMyInfo = null;
					}
					// Tapping the header avatar opens the signed-in user's own profile, passing
					// the current fragment as the one to return to.
					stationMyInfo = new StationMyInfo(pref.getUserID(), baseFragment);
					stationMainActivity.switchContent(baseFragment, stationMyInfo);
					UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		
		tvNumbers = (TextView) contentView.findViewById(R.id.tvNumbers);
		tvNumbers.setText("");
		contentView.findViewById(R.id.ivMessageBack).setOnClickListener(this);
		// 获得PullToRefreshScrollView、
		pullScrollView = (PullToRefreshScrollView) contentView
				.findViewById(R.id.pull_refresh_scrollview);
		pullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down restarts at offset 0 with 15 items.
						NoMissHttpUtils.getFollowingsList(followTypeString, NoMissFragment.this, noMissInfoList, pref.getToken(), 0, 15);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-up stops when the loaded count equals the total stored in
						// preferences. Otherwise it requests the next 15 starting at the loaded
						// count; for example, a total of 40 with 30 loaded asks for items from
						// offset 30.
						if (pref.getFollowings() == noMissInfoList
								.getNoMissUserInfoList().size()) {
							noMissToast.showMsg(mContext.getResources().getString(
									R.string.message_nomiss_nomore_info));
							pullScrollView.onRefreshComplete();
						} else {
							NoMissHttpUtils.getFollowingsList(followTypeString, NoMissFragment.this, noMissInfoList, pref.getToken(), noMissInfoList.getNoMissUserInfoList().size(), 15);
						}
					}
				});
		followListView = (ListView) contentView
				.findViewById(R.id.lvFollowList);
		
		//无动态
		noMissTextView = contentView.findViewById(R.id.tevvv);
	}

	/**
	 * Sets the list's height to the sum of its rows so the whole list is laid out inside the
	 * scroll view. Each row is built fresh and measured with unspecified size, the last row's
	 * height is added a second time, and then 16 is added.
	 */
	private void getListLayout() {
		followListView.setFocusable(false);
		// 计算listviewt总高度
		int listViewH = 0;
		for (int i = 0; i < noMissItemAdapter.getCount(); i++) {
			View listItem = noMissItemAdapter.getView(i, null, followListView);
			listItem.measure(0, 0);
			listViewH += listItem.getMeasuredHeight();
			if (i == noMissItemAdapter.getCount() - 1) {
				listViewH += listItem.getMeasuredHeight();
			}
		}

		listViewH += 16;
		// 控制listview高度
		ViewGroup.LayoutParams params = followListView.getLayoutParams();
		
		// Three rows of 100 px give 100+100+100+100+16 = 416. Once every item is loaded, this
		// becomes 536 for followings or 816 for followers; otherwise it stays 416. Any other type
		// leaves the height unchanged.
		if (pref.getFollowings() == noMissInfoList
				.getNoMissUserInfoList().size()) {
			if (NoMissHttpUtils.FOLLOWINGS.equals(followTypeString)) {
				params.height = listViewH + 120;
			} else if(NoMissHttpUtils.FOLLOWERS.equals(followTypeString)){
				params.height = listViewH + 400;
			}
		} else {
			params.height = listViewH;
		}
		
		followListView.setLayoutParams(params);
	}
	
	private NomissReceiver receiver = new NomissReceiver();
	
	private class NomissReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a fragment showing followings reloads; followers ignore the broadcast.
			if(intent.getAction().equals("nomissitemt")){
				if (NoMissHttpUtils.FOLLOWINGS.equals(followTypeString)) {
					getFollowings();
				}
			}
		}
	}
	
	private void getFollowings(){
		NoMissHttpUtils.getFollowingsList(followTypeString, this, noMissInfoList, pref.getToken(), 0, 15);
	}
	
	private void initStoreData() {
		getFollowings();
	}

	private class NoMissHandler extends StationHandler {

		public NoMissHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The refreshing view is hidden for every message, including unknown codes.
			hideRefreshingView();
			switch (msg.what) {
			case SUCCEED:
				// The count shown is the total from preferences, not the number of rows loaded.
				String numbers = String.valueOf(pref.getFollowings());
				String message = "";
				if (NoMissHttpUtils.FOLLOWINGS.equals(followTypeString)) {
					message = String.format(mContext.getResources().getString(R.string.messag_concern_cant_miss_text),
									numbers);
				}else if(NoMissHttpUtils.FOLLOWERS.equals(followTypeString)){
					message = String.format(mContext.getResources().getString(R.string.messag_concern_cant_miss_me_text),
							numbers);
				}
				// The size span runs from index numbers.length() to the end of the message. For
				// "12" it covers everything from index 2 on.
				SpannableString spannable = new SpannableString(message);
				// 设置字体
				spannable.setSpan(
						new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.sz_14)),
						numbers.length(), message.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvNumbers.setText(spannable);
				pullScrollView.onRefreshComplete();
				// A total of zero shows the empty-state view in place of the list; otherwise the
				// list is refreshed, shown and resized to fit its rows.
				if( Integer.parseInt(numbers) == 0){
					noMissTextView.setVisibility(View.VISIBLE);
					followListView.setVisibility(View.GONE);
				}else{
					noMissTextView.setVisibility(View.GONE);
					noMissItemAdapter.notifyDataSetChanged();
					followListView.setVisibility(View.VISIBLE);
					getListLayout();
				}
				break;
			case LOAD_FAIL:
				// Both failure codes show the error text stored on the list object and end the
				// pull-to-refresh.
				noMissToast.showMsg(noMissInfoList.getErrorMessage());
				pullScrollView.onRefreshComplete();
				break;
			case FOLLOWINGS_JSON_PARSE_ERROR:
				noMissToast.showMsg(noMissInfoList.getErrorMessage());
				pullScrollView.onRefreshComplete();
				break;
			default:
				break;
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMessageBack:
			StationMainActivity.sm.showMenu();
			break;
		default:
			break;
		}

	}

	/**
	 * Null until loadBaseData has run.
	 */
	public StationHandler getHandler() {
		return noMissHandler;
	}

}
