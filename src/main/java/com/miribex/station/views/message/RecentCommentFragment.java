/*
 * Shows recent comments in a pull-to-refresh list, requested 15 at a time through
 * RecentCommentHttpUtils into one RecentCommentList whose inner list also feeds the adapter. Every
 * request path checks and sets isLoading first: loadBaseData, pull down, pull up and the footer
 * button. RecentCommentHandler clears the flag when a result message arrives, so these paths start
 * one request at a time. The handler shows failures as toasts, refreshes the adapter on success
 * and shows the load-more footer only when the count is a nonzero multiple of 15. onCreateView
 * must run before the other members, since it creates the list, preference, toast and handler they
 * use.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.RecentCommentHttpUtils;
import com.miribex.station.bean.message.RecentCommentList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.MyToast;

public class RecentCommentFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * These are the msg.what codes that RecentCommentHandler switches on. Any other code still
	 * resets the loading flag and the refresh indicator, but nothing more.
	 */
	public static final int JSON_PARSE_ERROR = 3000;
	public static final int LOAD_FAIL = 2001;
	public static final int NO_MORE_DATA = 2002;
	public static final int SUCCEED = 2000;

	private View contentView = null;
	private RecentCommentFragment mFragment = null;
	private Activity mContext = null;
	private PullToRefreshListView pullListView = null;
	private RecentCommentList commentList = null;
	private RecentCommentItemAdapter commentAdapter = null;
	private AccountPreference pref = null;
	private View footView = null;
	private TextView loadmore = null;
	private StationHandler handler = null;
	private MyToast toast = null;
	/**
	 * Set before each request and cleared only in RecentCommentHandler.handleMessage, so a new
	 * request can start only after the previous result message arrives.
	 */
	private boolean isLoading = false;
	private LinearLayout footViewLL = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.comment_list_layout, null);
		mFragment = this;
		mContext = getActivity();
		pref = new AccountPreference(mContext);
		// Created before initUI because the adapter is built on the inner list returned by this
		// object.
		commentList = new RecentCommentList();
		toast = new MyToast(mContext);
		handler = new RecentCommentHandler(mContext);
		isLoading = false;
		initUI();
		initListener();
		showRefreshingView();
		UmengUtils.onEvent(getActivity(),
				UmengUtils.UMENG_EVENT_ID.EnterCommentListController);

		return contentView;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
		// 获取所有评论
		getRecentCommentList();
	}

	/** 获取最近所有评论 */
	private void getRecentCommentList() {
		if (!isLoading) {
			isLoading = true;
			// Offset 0 with count 15 requests the first page, the same as a pull-down refresh.
			RecentCommentHttpUtils.getRecentCommentList(this, commentList,
					pref.getToken(), 0, 15);
		}
	}

	private void initUI() {
		// 标题
		TextView tvMessageTitle = (TextView) contentView
				.findViewById(R.id.tvMessageTitle);
		tvMessageTitle.setText(mContext.getResources().getString(
				R.string.comment));
		pullListView = (PullToRefreshListView) contentView
				.findViewById(R.id.comment_pulltorefresh_listview);
		// BOTH enables pulling down to reload from offset 0 and pulling up to load from the
		// current size.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 配置footview
		footView = LayoutInflater.from(getActivity()).inflate(
				R.layout.foot_view_loadmore, null);
		footViewLL = (LinearLayout) footView.findViewById(R.id.footview_ll);
		loadmore = (TextView) footView.findViewById(R.id.foodview_loadmore_btn); // 加载更多
		loadmore.setText(mContext.getResources().getString(
				R.string.loadmorecomment));
		// Stays hidden until a successful load leaves a nonzero multiple of 15 comments.
		footView.setVisibility(View.GONE);

		commentAdapter = new RecentCommentItemAdapter(this,
				commentList.getCommentList());
		pullListView.setAdapter(commentAdapter);
		pullListView.addFootView(footView);

		// 设置刷新和加载更多
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!isLoading) {
							isLoading = true;
							// 刷新时，从头开始取
							RecentCommentHttpUtils.getRecentCommentList(
									mFragment, commentList, pref.getToken(), 0,
									15);
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!isLoading) {
							// For example, with 30 comments loaded, a pull-up asks for offset 30
							// and count 15.
							isLoading = true;
							// 上拉时隐藏 footview
							footView.setVisibility(View.GONE);
							// 上拉加载更多数据
							RecentCommentHttpUtils.getRecentCommentList(
									mFragment, commentList, pref.getToken(),
									commentList.getCommentList().size(), 15);
						}
					}
				});

	}

	private void initListener() {

		contentView.findViewById(R.id.ivMessageBack).setOnClickListener(this);
		loadmore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ivMessageBack:
			StationMainActivity.sm.showMenu();
			break;
		case R.id.foodview_loadmore_btn:
			if (!isLoading) {
				isLoading = true;
				// 加载更多数据
				RecentCommentHttpUtils.getRecentCommentList(mFragment,
						commentList, pref.getToken(), commentList
								.getCommentList().size(), 15);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (pullListView != null) {
			// Ends any running refresh animation so the list is not left in the refreshing state
			// after the fragment stops.
			pullListView.onRefreshComplete();
		}
	}

	private class RecentCommentHandler extends StationHandler {
		private Context context;

		public RecentCommentHandler(Context context) {
			super(context);
			this.context = context;

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every code, so a failed or unparsable response still clears isLoading and
			// allows a retry.
			hideRefreshingView();
			isLoading = false;
			pullListView.onRefreshComplete();
			switch (msg.what) {
			case JSON_PARSE_ERROR:
				toast.showMsg(commentList.getErrorMessage());
				break;

			case SUCCEED:
				// For example, 15 or 30 comments show the footer, while 22 or 0 hide it.
				if (commentList != null && commentList.getCommentList() != null
						&& commentList.getCommentList().size() > 0
						&& commentList.getCommentList().size() % 15 == 0) {
					// footview 显示更多
					footView.setVisibility(View.VISIBLE);

				} else {
					// footview 隐藏
					footView.setVisibility(View.GONE);
				}
				commentAdapter.notifyDataSetChanged();

				break;
			case LOAD_FAIL:
				toast.showMsg(commentList.getErrorMessage());
				break;
			case NO_MORE_DATA:
				toast.show(R.string.no_more_msg);
				// footview 加载更多不可见
				footView.setVisibility(View.GONE);
				break;

			}
		}

	}

	/**
	 * Returns the handler that receives result messages for this fragment. It is null until
	 * onCreateView has run.
	 */
	public StationHandler getHandler() {
		return handler;
	}
}
