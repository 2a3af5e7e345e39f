/*
 * Shows a pull-to-refresh feed of DongTaiInfo items, either for the shown station's city (type 0
 * or 2) or for all cities (type 1), chosen by the "type" argument. onCreateView runs the setup in
 * order: preferences, handler and the list; then views and an adapter bound to that list; then
 * listeners; then any cached JSON; and last a server request through MyStationHttpUtils. Replies
 * come back as messages to FreshNewsHandler, which calls into the fragment on the main thread.
 * isStartDongTaiLoading lets only one feed request run at a time, and every reply path clears it.
 * A popup over a row shows that item's visitors and posts one of five attitudes for the row stored
 * in selectPosition.
 */
package com.miribex.station.views.mystation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.MyToast;

import java.lang.ref.WeakReference;

public class DongTaiFragment extends Fragment implements PullToRefreshBase.OnRefreshListener,View.OnTouchListener,PullToRefreshBase.OnLastItemVisibleListener,View.OnClickListener
{
	/**
	 * This instance's paging offset (the station's and the city's lists load at the same time).
	 * It is 0 on refresh, otherwise the number of items already loaded.
	 */
	private int DONGTAI_INDEX = 0;
	private int type;// 0 自己城市的动态 1全部动态
	private MyToast freshToast = null;
	private PullToRefreshListView dongTaiListView = null;
	private DongTaiAdapter dongTaiAdapter = null;
	private DongTaiInfoList dongTaiInfoList = null;
	private TextView stationEmptyTextView = null;
	private View dongTaiFootView = null;
	private ProgressBar dongTailoadMoreBar = null;
	private TextView dongTaiMoreTextView = null;
	private boolean isStartDongTaiLoading = false;
	private AccountPreference accountPreference = null;
	private RelativeLayout commentLayout = null;
	private LinearLayout commentPoplaLayout = null;
	private GridView viewsGridView = null;
	private CommentPopVisitorAdapter commentVisitorAdapter = null;
	private TextView commentNumTextView = null;
	private ImageView  face1ImageView = null;
	private ImageView  face2ImageView = null;
	private ImageView  face3ImageView = null;
	private ImageView  face4ImageView = null;
	private ImageView  face5ImageView = null;
	private FreshNewsHandler handler = null;
	private MyStationPreference myStationPreference = null;
	private CityStationInfo currentStationOnShow = null;
	private int selectPosition;
	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fresh_dongtai, null);
		// The fragment must be created with an arguments Bundle; a missing "type" key reads as 0,
		// the current-city feed.
		type = getArguments().getInt("type");
		// initValues must run before findViews, because the adapter built there wraps
		// dongTaiInfoList and the handler must exist before any request.
		initValues();
		findViews(view);
		setListeners();
		initStoreListView();
		loadDongTaiInfo(true);
		return view;
	}
	
	private   void findViews(View view)
	{
		freshToast = new MyToast(getActivity());
		dongTaiListView = (PullToRefreshListView) view.findViewById(R.id.list_dongtai);
		dongTaiFootView = LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		dongTaiFootView.setPadding(0, 0, 0, Utils.dip2px(getActivity(), 55));
		dongTailoadMoreBar = (ProgressBar) dongTaiFootView.findViewById(R.id.progress_load_more);
		dongTaiMoreTextView  = (TextView) dongTaiFootView.findViewById(R.id.tv_load_more);
		// The adapter holds the same DongTaiInfoList object that requests and parsing fill, so
		// notifyDataSetChanged is enough to show new rows.
		dongTaiAdapter = new DongTaiAdapter(this, dongTaiInfoList);
		dongTaiListView.setAdapter(dongTaiAdapter);
		dongTaiListView.addFootView(dongTaiFootView);
		stationEmptyTextView = (TextView) view.findViewById(R.id.tv_empty_tip);
		
		commentLayout = (RelativeLayout) view.findViewById(R.id.lv_comment);
		commentPoplaLayout = (LinearLayout) view.findViewById(R.id.lv_comment_pop);
		viewsGridView = (GridView) view.findViewById(R.id.gview_visitors);
		commentNumTextView = (TextView) view.findViewById(R.id.tv_view_num);
		face1ImageView = (ImageView) view.findViewById(R.id.im_face1);
		face2ImageView = (ImageView) view.findViewById(R.id.im_face2);
		face3ImageView = (ImageView) view.findViewById(R.id.im_face3);
		face4ImageView = (ImageView) view.findViewById(R.id.im_face4);
		face5ImageView = (ImageView) view.findViewById(R.id.im_face5);
	}
	
	
	private   void initValues()
	{
		handler = new FreshNewsHandler(this);
		accountPreference = new AccountPreference(getActivity());
		myStationPreference = new MyStationPreference(getActivity());
		dongTaiInfoList = new DongTaiInfoList();
	}
	
	private   void setListeners()
	{
		dongTaiListView.setOnRefreshListener(this);
		dongTaiListView.setOnLastItemVisibleListener(this);
		commentLayout.setOnTouchListener(this);
		face1ImageView.setOnClickListener(this);
		face2ImageView.setOnClickListener(this);
		face3ImageView.setOnClickListener(this);
		face4ImageView.setOnClickListener(this);
		face5ImageView.setOnClickListener(this);
	}
	
	private  void initStoreListView()
	{
		// Fills the list from the JSON cached for this type before the network reply arrives; type
		// 2 has no cache branch and starts empty.
		if((type == 0) && !TextUtils.isEmpty(myStationPreference.getFreshDongTaiJson()))
		{
			MyStationHttpUtils.parseDongTaiList(handler, dongTaiInfoList,
					myStationPreference.getFreshDongTaiJson(), true, false);
			dongTaiAdapter.notifyDataSetChanged();
		}
		else if((type == 1) && !TextUtils.isEmpty(myStationPreference.getAllCityDongTaiJson()))
		{
			MyStationHttpUtils.parseDongTaiList(handler, dongTaiInfoList,
					myStationPreference.getAllCityDongTaiJson(), true, true);
			dongTaiAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Refresh starts paging from 0, while load-more uses the number of items already held as the
	 * offset, e.g. 20 items loaded sends offset "20" with DONGTAI_LIMIT. A call while a request is
	 * in flight only hides the empty tip and returns.
	 */
	public  void loadDongTaiInfo(boolean isRefresh)
	{
		stationEmptyTextView.setVisibility(View.GONE);
		if(!isStartDongTaiLoading)
		{
			isStartDongTaiLoading = true;
			if(isRefresh)
			{
				dongTaiMoreTextView.setText(R.string.load_more);
				DONGTAI_INDEX = 0;
			}
			else
			{
				DONGTAI_INDEX = dongTaiInfoList.getDongTaiInfos().size();
			}
			if((type == 0) || (type == 2))
			{
				// 当前站点城市
				// 全国城市
				if((currentStationOnShow != null) && (currentStationOnShow.getCity() > 0))
				{
					MyStationHttpUtils.getDongTaiList(getActivity(), handler, dongTaiInfoList, accountPreference.getToken(), String.valueOf(currentStationOnShow.getCity()),
							String.valueOf(DONGTAI_INDEX), String.valueOf(MyStationHttpUtils.DONGTAI_LIMIT), isRefresh);
				}
				else
				{
					isStartDongTaiLoading = false;
					dongTaiListView.onRefreshComplete();
					dongTailoadMoreBar.setVisibility(View.GONE);
				}
			}
			else if(type == 1)
			{
				// The all-cities feed passes null instead of a city id.
				MyStationHttpUtils.getDongTaiList(getActivity(), handler, dongTaiInfoList, accountPreference.getToken(), null,
						String.valueOf(DONGTAI_INDEX), String.valueOf(MyStationHttpUtils.DONGTAI_LIMIT), isRefresh);
			}
			if(isRefresh)
			{
				ImageLoader.getInstance().clearMemoryCache();
			}
		}
	}
	
	private void postComment(String attitude)
	{
		// selectPosition comes from the last showPopLayout call and must still be a valid index in
		// the list.
		DongTaiInfo dongTaiIndo = dongTaiInfoList.getDongTaiInfos().get(selectPosition);
		MyStationHttpUtils.postComment(handler, dongTaiIndo, accountPreference.getToken(),
				String.valueOf(dongTaiIndo.getId()), attitude);
		
	}
	
	/**
	 * Clears the loading flag and stops the refresh and load-more indicators whatever the result.
	 * A status of 0 counts as success; anything else shows the server's message.
	 */
	private boolean checkDongTaiStatus(boolean isStart)
	{
		boolean result = false;
		isStartDongTaiLoading = false;
		dongTaiListView.onRefreshComplete();
		dongTailoadMoreBar.setVisibility(View.GONE);
		if(dongTaiInfoList.getStatus() == 0)
		{
			result = true;
		}
		else
		{
			showErrorMessage(isStart);
		}
		return result;
	}
	
	private  void showErrorMessage(boolean isStart)
	{
		freshToast.showMsg(dongTaiInfoList.getErrorMessage());
		
	}
	
	/**
	 * Runs only after a successful reply, with DONGTAI_INDEX still holding the offset that was
	 * requested.
	 */
	private  void setDongTaiValues()
	{
		dongTailoadMoreBar.setVisibility(View.GONE);
		int size = dongTaiInfoList.getDongTaiInfos().size();
		if (size == 0)
		{
			stationEmptyTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			stationEmptyTextView.setVisibility(View.GONE);
		}
		// If the list did not grow past the offset, the page was empty: with 20 items before and
		// 20 after, the footer switches to "no more". A refresh that returns nothing also lands
		// here, since 0 equals 0.
		if(DONGTAI_INDEX == size)
		{
			dongTaiMoreTextView.setText(R.string.no_more_info);
		}
		// After a refresh a new adapter is set rather than notified, which also resets the list's
		// scroll position.
		if(DONGTAI_INDEX == 0)
		{
			dongTaiAdapter = new DongTaiAdapter(this, dongTaiInfoList);
			dongTaiListView.setAdapter(dongTaiAdapter);
		}
		else
		{
			dongTaiAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Network failure path: the same cleanup as checkDongTaiStatus, but with a fixed message
	 * instead of the server's.
	 */
	private  void showDongTaiMessageError(boolean isStart)
	{
		isStartDongTaiLoading = false;
		dongTaiListView.onRefreshComplete();
		dongTailoadMoreBar.setVisibility(View.GONE);
		freshToast.show(R.string.message_loading_fail);
	}
	
	/**
	 * commentVisitorAdapter exists only after showPopLayout has run at least once.
	 */
	private void notifyCommentChanged()
	{
		commentVisitorAdapter.notifyDataSetChanged();
 		dongTaiAdapter.notifyDataSetChanged();
	}
	
	private void showCommentError()
	{
		freshToast.show(R.string.comment_fail);
	}
	
	
	private void startCommentItemAnim()
	{
		// One Animation instance drives all five faces and the visitor grid, so they animate
		// together.
		Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_item_anim);
		face1ImageView.startAnimation(commentAnimation);
		face2ImageView.startAnimation(commentAnimation);
		face3ImageView.startAnimation(commentAnimation);
		face4ImageView.startAnimation(commentAnimation);
		face5ImageView.startAnimation(commentAnimation);
		viewsGridView.startAnimation(commentAnimation);
	}
	
	public void hiddenPopLayout()
	{
		if(commentLayout.getVisibility() == View.VISIBLE)
		{
			commentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works as a toggle: if the popup is already visible, this call only hides it. marginTop is
	 * the row's vertical position in pixels; the 185x143dp popup is placed 118dp from the left and
	 * 85dp above it, so at 3x density a marginTop of 500 gives a top margin of 245.
	 */
	public void showPopLayout(int marginTop,int position)
	{
		if(commentLayout.getVisibility() == View.GONE)
		{
			commentLayout.setVisibility(View.VISIBLE);
			selectPosition = position;
			RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(Utils.dip2px(getActivity(), 185), Utils.dip2px(getActivity(), 143));
			commentLayoutParams.setMargins(Utils.dip2px(getActivity(), 118), marginTop-Utils.dip2px(getActivity(), 85), 0, 0);
			commentPoplaLayout.setLayoutParams(commentLayoutParams);
			Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_anim);
			commentPoplaLayout.startAnimation(commentAnimation);
			startCommentItemAnim();
			int viewCount = dongTaiInfoList.getDongTaiInfos().get(position).getViewsCount();
			commentVisitorAdapter = new CommentPopVisitorAdapter(getActivity(),dongTaiInfoList.getDongTaiInfos().get(position).getViewInfos());
			viewsGridView.setAdapter(commentVisitorAdapter);
			// The click listener for visitors is set only when the item has views.
			if(viewCount > 0)
			{
				String commentNumRes = getResources().getString(R.string.comment_num);
				commentNumTextView.setText(String.format(commentNumRes,viewCount));
				viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						StationMainActivity mainActivity = (StationMainActivity) getActivity();
						BaseFragment mFragment = mainActivity.getCurrentFragment();
						// Here position is the grid cell, which shadows the method's parameter;
						// the feed item is read through selectPosition.
						StationMyInfo stationMyInfo = new StationMyInfo(dongTaiInfoList.getDongTaiInfos().get(selectPosition).getViewInfos().get(position).getId(), mFragment);
						mainActivity.switchContent( mFragment,stationMyInfo);
						hiddenPopLayout();
						UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
					}
					
				});
			}
			else
			{
				commentNumTextView.setText(R.string.no_comment);
			}
		}
		else
		{
			hiddenPopLayout();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView)
	{
		loadDongTaiInfo(true);
		
	}
	
	/**
	 * Static, holding the fragment only weakly, so queued messages don't keep a destroyed fragment
	 * alive; once it is collected, replies are dropped.
	 */
	private static class FreshNewsHandler extends Handler
	{
		private WeakReference<DongTaiFragment> mFragment = null;

		public FreshNewsHandler(DongTaiFragment 	mFragment)
		{
			this.mFragment = new WeakReference<DongTaiFragment>(mFragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			DongTaiFragment dongTaiFragment = mFragment.get();
			if(dongTaiFragment == null)
			{
				return;
			}
			// 0/1: feed load success/failure, 4/5: comment success/failure
			switch (msg.what)
			{
			case MyStationHttpUtils.HTTP_DONGTAI_FLAG:
				// The list is shown only when the status check passes; that check has already
				// stopped the indicators either way.
				if(dongTaiFragment.checkDongTaiStatus(true))
				{
					dongTaiFragment.setDongTaiValues();
				}
				break;
			case MyStationHttpUtils.HTTP_DONGTAI_ERROR:
				dongTaiFragment.showDongTaiMessageError(true);
				break;
			case MyStationHttpUtils.HTTP_COMMENT_FLAG:
				dongTaiFragment.notifyCommentChanged();
				break;
			case MyStationHttpUtils.HTTP_COMMENT_ERROR:
				dongTaiFragment.showCommentError();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onLastItemVisible()
	{
		// Shows the footer spinner before asking for the next page; if a request is already
		// running, the spinner stays until that request's reply hides it.
		dongTaiFootView.setVisibility(View.VISIBLE);
		dongTailoadMoreBar.setVisibility(View.VISIBLE);
		loadDongTaiInfo(false);
		
	}

	@Override
	public void onClick(View v)
	{
		// Any tap on a face closes the popup first, then posts that face's attitude, "1" to "5",
		// for the selected row.
		hiddenPopLayout();
		switch (v.getId())
		{
		case R.id.im_face1:
			
			postComment("1");
			break;
		case R.id.im_face2:
			
			postComment("2");
			
			break;
		case R.id.im_face3:
			
			postComment("3");
			
			break;
		case R.id.im_face4:
			
			postComment("4");
			
			break;
		case R.id.im_face5:
			
			postComment("5");
			
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any touch on the comment layout closes the popup; returning false leaves the event
		// unconsumed.
		hiddenPopLayout();
		return false;
	}
	
	/**
	 * Has effect only in type 2: it switches to the current-city feed and reloads from offset 0.
	 */
	public void backToCurrentCity()
	{
		if(type == 2)
		{
			type = 0;
			loadDongTaiInfo(true);
		}
	}
	
	public void refresh()
	{
		// Puts the list into its refreshing state; the library then calls onRefresh, which reloads
		// from offset 0.
		dongTaiListView.setRefreshing();
	}


	/**
	 * For types 0 and 2, this must be set before loadDongTaiInfo, or no request is sent.
	 */
	public void setCurrentStationOnShow(CityStationInfo currentStationOnShow)
	{
		this.currentStationOnShow = currentStationOnShow;
	}
	
}
