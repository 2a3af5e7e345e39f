/*
 * Shows the user's blacklist as a pull-to-refresh list loaded from the server in pages of 20.
 * Pulling down reloads page 0 and reaching the last row asks for the next page. Both go through
 * initData, which marks the fragment as loading so that a second request is not started until the
 * reply arrives. Replies reach the inner BlackHandler, which parses the JSON page into Black
 * objects and hands them to a BlackAdapter, either a new one or the existing one through addDatas.
 * The back button returns to the fragment given to the constructor.
 */
package com.miribex.station.views.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.Black;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BlackFragment extends BaseFragment implements OnClickListener,
		StationMainActivity.OnStationKeyListener {

	private PullToRefreshListView refreshListView;
	private View footView;
	private boolean isLoading = false;
	private AccountPreference preference;
	private List<Black> blacks = null;
	private BlackAdapter adapter = null;
	private Context context;
	private BlackHandler handler;
	private BaseFragment fragment;
	/**
	 * Page number of the last request; the server offset is index times 20.
	 */
	private int index;
	
	public BlackFragment(){}
	/**
	 * fragment is where onBackFragment returns to. With the no-argument constructor it stays null,
	 * and the back button switches nothing.
	 */
	public BlackFragment(BaseFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context, handler and preference are set only here, so initData must not run before the
		// view is created.
		context = getActivity();
		handler = new BlackHandler(context);
		preference = new AccountPreference(context);
		View view = inflater.inflate(R.layout.blackroot, null);
		footView = inflater.inflate(R.layout.foot_view, null);
		initView(view);
		showRefreshingView();
		return view;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
		initData(0);
	}

	private void initData(final int index) {
		// Reloading page 0 drops the current adapter, so the reply builds a new one instead of
		// appending to the old rows.
		if (index == 0 && adapter != null) {
			adapter.clear();
			adapter = null;
		}
		// 设置不可刷新
		setLoading(true);
		String label = DateUtils.formatDateTime(
				context.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", "20");
		// For index 2 this asks for limit 20 at offset 40.
		params.put("offset", index * 20 + "");
		params.put("token", preference.getToken());
		String url = Utils.getSign(GlobalData.BLACKLIST, params);
		RequestParams httpParams = new RequestParams(params);
		StationHttpClient.get(url, httpParams,
				new StationAsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Both callbacks clear the loading flag before posting, so a new pull or
						// scroll can start while the reply is still waiting in the handler.
						setLoading(false);
						handler.sendEmptyMessage(BlackHandler.FAILURE);
					}

					@Override
					public void onSuccess(String data) {
						super.onSuccess(data);
						setLoading(false);
						MessageInfo info = StationHttpClient
								.getHttpMessage(data);
						if (MessageCheck.isAvailabe(info, handler)) {
							Message message = handler.obtainMessage(
									BlackHandler.SUCCESS,
									info.getData());
							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(BlackHandler.FAILURE);
						}
					}
				});
	}


	private void initView(View view) {
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.lvList);
		refreshListView.addFootView(footView);
		view.findViewById(R.id.ivBlackBack).setOnClickListener(this);
		refreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!isLoading()) {
							index = 0;
							initData(index);
						}
					}
				});

		refreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						if (!isLoading()) {
							// index is advanced before the request; the FAILURE branch steps it
							// back if the page does not arrive.
							footView.setVisibility(View.VISIBLE);
							index++;
							initData(index);
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBlackBack:
			onBackFragment();
			break;

		default:
			break;
		}
	}


	private class BlackHandler extends StationHandler {
		private static final int SUCCESS = 1001;
		private static final int FAILURE = 1002;
		public BlackHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 隐藏控件
			hideRefreshingView();
			// After onBackFragment marks the fragment destroyed, late replies stop here without
			// touching the list.
			if (isDestroy()) {
				return;
			}

			switch (msg.what) {
			case SUCCESS:
				try {
					footView.setVisibility(View.GONE);
					refreshListView.onRefreshComplete();

					if (blacks != null) {
						blacks = null;
					}
					blacks = new ArrayList<Black>();
					// Each element must have age, avatar_small, id, screen_name, sex and
					// meet_count. A missing or mistyped key throws JSONException, and the catch
					// below then drops the whole page, because the adapter is updated only after
					// the loop.
					JSONArray jsonArray=new JSONArray(msg.obj.toString());
					int size=jsonArray.length();
					if(size > 0)
					{
						for (int i= 0; i < size; i++) {
							Black black=new Black();
							JSONObject item=jsonArray.getJSONObject(i);
							black.setUser_age(item.getInt("age"));
							black.setUser_avatar(item.getString("avatar_small"));
							black.setUser_id(item.getInt("id"));
							black.setUser_name(item.getString("screen_name"));
							black.setUser_sex(item.getString("sex"));
							black.setViews_count(item.getInt("meet_count"));
							blacks.add(black);
						}
						
						if(adapter == null)
						{
							adapter = new BlackAdapter(context,blacks);
							refreshListView.setAdapter(adapter);
						}else{
							adapter.addDatas(blacks);
						}
					}else{
						// An empty page shows the no-more-data toast only when paging past the
						// first page, and index is left as it is.
						if(index != 0)
						{
							Toast.makeText(context, context.getResources().getString(R.string.nomoredata), Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case FAILURE:
				// The page was not loaded: stop the indicators and step index back, so the next
				// scroll to the end asks for the same page again.
				footView.setVisibility(View.GONE);
				refreshListView.onRefreshComplete();
				if (index > 0) {
					index--;
				}
			default:
				break;
			}
		}
	}

	@Override
	public void onBackFragment() {
		super.onBackFragment();
		if(fragment != null && (context instanceof StationMainActivity))
		{
			// Marked destroyed before the switch so any reply still in flight is ignored by the
			// handler.
			setDestroy(true);
			((StationMainActivity) context).switchBackContent(this, fragment);
		}	
	}

	private synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * @return the isLoading
	 */
	private synchronized boolean isLoading() {
		return isLoading;
	}

}
