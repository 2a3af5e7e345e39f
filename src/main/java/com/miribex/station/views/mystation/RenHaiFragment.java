/*
 * Shows a paged, pull-to-refresh list of users through a RenHaiAdapter that reads one shared
 * RenhaiInfoList. Pulling down reloads from offset zero, and reaching the last item asks for the
 * next page from the current list size. Requests go through MyStationHttpUtils with a Handler
 * whose messages end the loading state and then either update the list, footer and empty tip or
 * show an error. The type argument picks the source: types 0 and 2 need a current city station,
 * and type 1 sends no city.
 */
package com.miribex.station.views.mystation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.bean.RenhaiInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.MyToast;

import java.lang.ref.WeakReference;

public class RenHaiFragment extends Fragment implements PullToRefreshBase.OnRefreshListener,
		PullToRefreshBase.OnLastItemVisibleListener {

	/**
	 * Page size sent with each request.
	 */
	private static final int RENHAI_LIMIT = 24;

	// 分页加载的起始位置
	private int RENHAI_INDEX = 0;

	/**
	 * Read from the "type" argument: 0 and 2 load by the shown station's city, 1 loads without a
	 * city, and 0 and 1 each pick their own cached JSON in initStoreListView.
	 */
	private int type;

	private MyToast freshToast = null;
	private PullToRefreshListView renHaiListView = null;
	private RenHaiAdapter renHaiAdapter = null;
	private RenhaiInfoList renHaiInfoList = null;

	private View renHaiFootView = null;
	private ProgressBar renHailoadMoreBar = null;
	private TextView renHaiMoreTextView = null;

	private TextView emptyTipTextView = null;

	private AccountPreference accountPreference = null;
	private FreshRenHaiHandler handler = null;

	private MyStationPreference myStationPreference = null;

	/**
	 * Set while a request is out, and loadRenhaiInfo returns early while it is true;
	 * checkRenHaiStatus, showRenHaiMessageError or the no-city branch clear it.
	 */
	private boolean isRenHaiLoading = false;

	private CityStationInfo currentStationOnShow = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fresh_renhai, null);
		this.type = getArguments().getInt("type");
		// initValues must run before findViews, which hands renHaiInfoList to the adapter, and any
		// cached data is shown before the first network load.
		initValues();

		findViews(view);
		setListeners();
		initStoreListView();
		loadRenhaiInfo(true);

		return view;
	}

	private void findViews(View view) {
		freshToast = new MyToast(getActivity());
		renHaiListView = (PullToRefreshListView) view
				.findViewById(R.id.list_renhai);

		renHaiFootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.foot_view, null);
		// A bottom padding of 55dp, converted to pixels for the screen density.
		renHaiFootView.setPadding(0, 0, 0,
				Utils.dip2px(getActivity(), 55.0f));
		renHailoadMoreBar = (ProgressBar) renHaiFootView
				.findViewById(R.id.progress_load_more);
		renHaiMoreTextView = (TextView) renHaiFootView
				.findViewById(R.id.tv_load_more);

		renHaiAdapter = new RenHaiAdapter(getActivity(),
				renHaiInfoList.getRenhaiInfos());
		renHaiListView.addFootView(renHaiFootView);
		renHaiListView.setAdapter(renHaiAdapter);

		emptyTipTextView = (TextView) view.findViewById(R.id.tv_empty_tip);
	}

    
	private void initValues() {
		accountPreference = new AccountPreference(getActivity());
		myStationPreference = new MyStationPreference(getActivity());
		renHaiInfoList = new RenhaiInfoList();
		handler = new FreshRenHaiHandler(this);
	}

	private void setListeners() {
		renHaiListView.setOnRefreshListener(this);
		renHaiListView.setOnLastItemVisibleListener(this);
	}

	private void initStoreListView() {
		// When cached JSON exists, it is handed with the shared list to parseRenHaiList so rows
		// can show before the network answer arrives; type 2 has no cache here.
		if (type == 0
				&& !TextUtils.isEmpty(myStationPreference.getFreshRenHaiJson())) {
			MyStationHttpUtils.parseRenHaiList(handler, renHaiInfoList,
					myStationPreference.getFreshRenHaiJson(), true);
			renHaiAdapter.notifyDataSetChanged();
		} else if (type == 1
				&& !TextUtils.isEmpty(myStationPreference
						.getAllCityRenHaiJson())) {
			MyStationHttpUtils.parseRenHaiList(handler, renHaiInfoList,
					myStationPreference.getAllCityRenHaiJson(), true);
			renHaiAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadRenhaiInfo(true);
	}

	@Override
	public void onLastItemVisible() {
		// Shows the footer spinner, then asks for the next page.
		renHaiFootView.setVisibility(View.VISIBLE);
		renHailoadMoreBar.setVisibility(View.VISIBLE);
		loadRenhaiInfo(false);
	}

	public void loadRenhaiInfo(boolean isRefresh) {

		renHaiAdapter.notifyDataSetChanged();

		// 正在加载时不重复请求
		if (isRenHaiLoading) {
			return;
		}

		isRenHaiLoading = true;

		// A refresh asks from offset 0, while a load-more asks from the current size, for example
		// offset 24 after one full page and 48 after two.
		if (isRefresh) {
			emptyTipTextView.setVisibility(View.GONE);
			renHaiAdapter.notifyDataSetChanged();

			renHaiMoreTextView.setText(R.string.load_more);
			RENHAI_INDEX = 0;
		} else {
			RENHAI_INDEX = renHaiInfoList.getRenhaiInfos().size();
		}

		if (type == 0 || type == 2) {

			// A missing station, or a city id of 0 or less, sends no request and ends the pull
			// animation and spinner at once.
			if (currentStationOnShow != null && currentStationOnShow.getCity() > 0) {
				
			MyStationHttpUtils.getRenHaiList(getActivity(), handler,
					renHaiInfoList, accountPreference.getToken(),
					String.valueOf(currentStationOnShow.getCity()),
					String.valueOf(RENHAI_INDEX),
					String.valueOf(RENHAI_LIMIT),
					isRefresh);
			}else{
				// 没有当前城市时直接结束刷新
				renHaiListView.onRefreshComplete();
				renHailoadMoreBar.setVisibility(View.GONE);
				isRenHaiLoading = false;
			}
		} else if (type == 1) {
			MyStationHttpUtils.getRenHaiList(getActivity(), handler,
					renHaiInfoList, accountPreference.getToken(),
					null,
					String.valueOf(RENHAI_INDEX),
					String.valueOf(RENHAI_LIMIT), isRefresh);
		}
		
		if (isRefresh) {
			// A refresh drops the image loader's in-memory bitmaps, so avatars are loaded again.
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	/**
	 * Runs on every answer. It clears the loading flag and ends the pull animation first, so a
	 * failed status also unblocks the next request. Status 0 counts as success, and any other
	 * status shows the list's error message.
	 */
	private boolean checkRenHaiStatus() {
		boolean isSuccess = false;
		isRenHaiLoading = false;
		renHaiListView.onRefreshComplete();
		if (renHaiInfoList.getStatus() == 0) {
			isSuccess = true;
		} else {
			showErrorMessage();
		}
		return isSuccess;
	}

	private void showErrorMessage() {
		freshToast.showMsg(renHaiInfoList.getErrorMessage());
	}

	private void setRenHaiValues() {
		renHaiAdapter.notifyDataSetChanged();
		renHailoadMoreBar.setVisibility(View.GONE);
		int size = renHaiInfoList.getRenhaiInfos().size();
		if (size == 0) {
			emptyTipTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTipTextView.setVisibility(View.GONE);
		}
		// RENHAI_INDEX holds the size from before this page, so an unchanged size means the page
		// added nothing; for example, index 24 with size 24 shows no_more_info. After a refresh of
		// an empty list both are 0, so the empty tip shows as well.
		if (RENHAI_INDEX == size) {
			renHaiMoreTextView.setText(R.string.no_more_info);
		}

	}

	/**
	 * Unblocks loading and stops both indicators without touching the list or showing a message.
	 */
	private void showRenHaiMessageError() {
		isRenHaiLoading = false;
		renHaiListView.onRefreshComplete();
		renHailoadMoreBar.setVisibility(View.GONE);
	}

	public void refresh() {
		renHaiListView.setRefreshing();
	}

	public void setCurrentStationOnShow(CityStationInfo currentStationOnShow) {
		this.currentStationOnShow = currentStationOnShow;
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive, and messages that arrive
	 * after it is collected are dropped. It runs on the looper of the thread that created it, here
	 * the thread calling onCreateView.
	 */
	private static class FreshRenHaiHandler extends Handler {
		private WeakReference<RenHaiFragment> mFragment = null;

		public FreshRenHaiHandler(RenHaiFragment fragment) {
			mFragment = new WeakReference<RenHaiFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RenHaiFragment renHaiFragment = mFragment.get();
			if (renHaiFragment == null) {
				return;
			}
			// The list view is updated only for a status of 0, and other message codes are
			// ignored.
			switch (msg.what) {
			case MyStationHttpUtils.HTTP_RENHAI_FLAG:

				if (renHaiFragment.checkRenHaiStatus()) {
					renHaiFragment.setRenHaiValues();
				}
				break;
			case MyStationHttpUtils.HTTP_RENHAI_ERROR:
				renHaiFragment.showRenHaiMessageError();
				break;

			}
		}
	}
}
