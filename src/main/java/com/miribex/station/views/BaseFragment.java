/*
 * Serves as the base for screen fragments: it owns a loading spinner that is created on demand and
 * attached on top of the activity's decor view, plus a destroyed flag and back-key handling.
 * showRefreshingView builds and shows the spinner; hideRefreshingView dismisses it and drops the
 * reference, so the next show builds a fresh one.
 */
package com.miribex.station.views;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.views.utils.RefreshView;

/**
 * 界面Fragment的基类
 */
public class BaseFragment extends Fragment implements StationMainActivity.OnStationKeyListener {
	/** 刷新图标显示 **/
	private RefreshView refreshView;
	/** 是否被销毁 **/
	private boolean isDestroy = false;
	
	/**
	 * 初始化刷新图标
	 */
	private void initRefreshingView() {
		// The spinner is created only when absent and starts hidden; because hideRefreshingView
		// nulls the field, each show after a hide attaches a new view.
		if (refreshView == null) {
			refreshView = new RefreshView(getActivity());
			addViewInWindowTop(refreshView);
			refreshView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 将一个view添加到window中，并且是在最顶层
	 * @param view
	 */
	private void addViewInWindowTop(View view) {
		View decorView = getActivity().getWindow().getDecorView();
		// If the decor view is not a ViewGroup, the view is never attached; being added as the
		// last child draws it over the existing content.
		if (decorView instanceof ViewGroup)
			((ViewGroup) decorView).addView(view );
	}
	
	/**
	 * @return the isDestroy
	 */
	protected boolean isDestroy() {
		return isDestroy;
	}

	/**
	 * @param isDestroy the isDestroy to set
	 */
	protected void setDestroy(boolean isDestroy) {
		this.isDestroy = isDestroy;
	}
	
	/**
	 * 基类方法，启用刷新转圈
	 */
	protected void showRefreshingView() {
		initRefreshingView();
		refreshView.show();
	}

	/**
	 * 基类方法，取消刷新转圈，如果已经隐藏或取消过，则表示取消时，不在做更多的事情
	 * @return true表示刷新转圈显示状态，false表示隐藏状态
	 */
	protected boolean hideRefreshingView() {
		// Acts only on a visible spinner; a hidden or never-created one is left alone and false is
		// returned.
		if (refreshView != null && refreshView.getVisibility() == View.VISIBLE) {
			refreshView.dismiss();
			refreshView = null;
			return true;
		}

		return false;
	}
	
	/**
	 * 加载数据，不带有菜单栏刷新或更多标记，供此类中其他方法调用，单只做一次加载时调用
	 */
	public void loadBaseData() {
		// Without a network connection the user gets a toast and any spinner is hidden; with a
		// connection nothing happens at this level.
		if (!HttpUtils.getNetworkState(getActivity())) {
			Toast.makeText(getActivity(), R.string.cannotconnectnet, Toast.LENGTH_SHORT).show();
			hideRefreshingView();
		}
	}
	
    @Override
    public void onDestroy() {
    	// The image loader is a shared singleton, so destroying any fragment empties the in-memory
    	// bitmap cache for every screen.
    	ImageLoader.getInstance().clearMemoryCache();
    	
        super.onDestroy();
    }
	
	@Override
    public boolean onKeyDown() {
		this.onBackFragment();
	    return false;
    }
	
	/**
	 * 处理当前界面按手机后退键处理，子类要处理自己，处理完成后，仍调用父类处理
	 */
	protected void onBackFragment() {
		if( hideRefreshingView() ){
			
		} 
	}
}
