/*
 * Shows the users who visited in a pull-to-refresh grid, fetched through VisitorsUserHttpUtils.
 * onCreateView builds the shared userInfoList, the handler and the adapter before any request is
 * sent. loadBaseData and a pull-down both request from a starting 0, and a pull-up passes the
 * count of items already held instead. Each request is given the fragment and userInfoList, and
 * UserHandler reacts to the result codes by redrawing the grid or showing userInfoList's error
 * message. Tapping a cell opens that visitor's StationMyInfo page inside StationMainActivity.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.VisitorsUserHttpUtils;
import com.miribex.station.bean.message.VisitorsUserInfoList;
import com.miribex.station.bean.message.VisitorsUserVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.MyToast;

/**
 * Shows the visitors in a pull-to-refresh grid. The handler returned by getHandler() reacts to the
 * SUCCEED, LOAD_FAIL and JSON_PARSE_ERROR message codes.
 */
public class VisitorsUserFragment extends BaseFragment implements View.OnClickListener
{
	public static final int SUCCEED = 2000;

	public static final int LOAD_FAIL = 2001;

	public static final int JSON_PARSE_ERROR = 3000;

	private View contentView = null;

	/**
	 * Kept so the anonymous refresh listener can pass the fragment itself, since inside the
	 * listener this refers to the listener.
	 */
	private VisitorsUserFragment mFragment = null;

	private Activity mContext = null;

	private PullToRefreshGridView pullGridView = null;

	/**
	 * Shared with every HTTP request and read by both the adapter and the handler. The adapter is
	 * bound to the list this object returns at creation, so new results appear only if that same
	 * list is filled in place.
	 */
	private VisitorsUserInfoList userInfoList = null;

	private VisitorsUserItemAdapter userAdapter = null;

	private AccountPreference pref = null;

	private StationMyInfo stationMyInfo = null;

	private StationHandler userHandler = null;

	private MyToast userToast = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.message_visitors_user, null);
		mFragment = this;
		mContext = getActivity();
		pref = new AccountPreference(mContext);
		userInfoList = new VisitorsUserInfoList();
		userToast = new MyToast(mContext);
		// The list and the handler must exist before initUI, which hands the list to the adapter
		// and sets up the listeners that send requests.
		userHandler = new UserHandler(mContext);
		initUI();
		initListener();
		// The loading state stays until UserHandler hides it when the first result message
		// arrives.
		showRefreshingView();
		return contentView;
	}

	// 初始化基本数据，重载父类方法
	@Override
	public void loadBaseData()
	{
		super.loadBaseData();
		// Requests the first page, the same call the pull-down listener makes.
		getVisitorsUser();
	}

	/**
	 * 获取访客
	 */
	private void getVisitorsUser()
	{
		VisitorsUserHttpUtils.getVisitorsUserList(this, userInfoList,
				pref.getToken(), 0, 20);
	}

	private void initUI()
	{
		TextView tvMessageTitle = (TextView) contentView
				.findViewById(R.id.tvMessageTitle);
		tvMessageTitle.setText(mContext.getResources().getString(
				R.string.visitors_user));
		pullGridView = (PullToRefreshGridView) contentView
				.findViewById(R.id.pull_refresh_grid);
		userAdapter = new VisitorsUserItemAdapter(this,
				userInfoList.getVisitorsUserInfoList());
		pullGridView.setAdapter(userAdapter);
		pullGridView.setFocusable(false);
		pullGridView.setSelected(false);
		pullGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Opening a profile needs StationMainActivity's switchContent, so taps in any
				// other host activity do nothing.
				if (mContext instanceof StationMainActivity)
				{
					StationMainActivity mainActivity = (StationMainActivity) mContext;
					BaseFragment fragment = mainActivity.getCurrentFragment();
					if (stationMyInfo != null)
					{
						stationMyInfo = null;
					}
					// position indexes the same list the adapter draws, so the tapped cell's user
					// id is read directly. The current fragment is given to the new page and is
					// also the one it replaces.
					stationMyInfo = new StationMyInfo(userInfoList
							.getVisitorsUserInfoList().get(position).getId(),
							fragment);
					mainActivity.switchContent(fragment, stationMyInfo);
					UmengUtils.onEvent(mContext,
							UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		// 下拉刷新，上拉加载
		pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				VisitorsUserHttpUtils.getVisitorsUserList(mFragment,
						userInfoList, pref.getToken(), 0, 20);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// Starting at the current size appends the next batch instead of fetching the
				// first one again. For example, after one load of 20 items the next request starts
				// at 20.
				VisitorsUserHttpUtils.getVisitorsUserList(mFragment,
						userInfoList, pref.getToken(), userInfoList
								.getVisitorsUserInfoList().size(), 20);
			}
		});
	}

	private void initListener()
	{
		contentView.findViewById(R.id.ivMessageBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ivMessageBack:
			StationMainActivity.sm.showMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (pullGridView != null)
		{
			// Ends any pull in progress so the refresh indicator is not left running after the
			// fragment stops.
			pullGridView.onRefreshComplete();
		}
	}

	private class UserHandler extends StationHandler
	{
		private Context context = null;

		public UserHandler(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Every message, including codes not listed below, clears the loading view and ends
			// the pull gesture.
			hideRefreshingView();
			switch (msg.what)
			{
			case SUCCEED:
				// The adapter reads userInfoList's list directly, so a redraw is all that is
				// needed to show the loaded items.
				userAdapter.notifyDataSetChanged();
				break;

			case LOAD_FAIL:
				// Both failure codes show the same text, taken from userInfoList's error message.
				userToast.showMsg(userInfoList.getErrorMessage());
				break;
			case JSON_PARSE_ERROR:
				userToast.showMsg(userInfoList.getErrorMessage());
				break;
			}
			pullGridView.onRefreshComplete();
		}
	}

	/**
	 * Returns the single handler created in onCreateView, which is null until that method has run.
	 */
	public StationHandler getHandler()
	{
		return userHandler;
	}
}
