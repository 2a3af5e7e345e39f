/*
 * Hosts the menu and the content screens as fragments and tracks which content fragment is
 * current. Every content change goes through switchContent, switchBackContent or
 * switchMenuContent, and each ends by making the target current and calling its loadBaseData.
 * pushedFragments records the screens pushed since the last menu choice, so one menu transaction
 * can remove them all. onCreate also starts the Baidu push service with the app's api_key
 * meta-data.
 */
package com.miribex.station.activity;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.miribex.station.R;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.menu.StationMenuFragment;
import com.miribex.station.views.mystation.StationMainFragment;

/**
 * 主界面：左侧菜单 + 内容区。
 * Content screens are fragments in one frame: a push hides the current one and adds the new
 * one, a pop removes the current one and shows the one it came from, a menu entry shows its
 * screen in place of the current one. Every fragment shown calls its loadBaseData().
 * Activity results reach the fragments through FragmentActivity, which routes the results of
 * Fragment.startActivityForResult to the fragment that asked.
 * Only one instance may exist (launch mode singleTask), as sm is static.
 */
public class StationMainActivity extends FragmentActivity {

	/**
	 * 当前界面按后退键时调用，返回true表示已处理
	 */
	public interface OnStationKeyListener {
		boolean onKeyDown();
	}

	/** 左侧菜单 **/
	public static SideMenu sm = null;

	/**
	 * Kept so onBackPressed can tell the station screen apart: only there does a back key that was
	 * not handled leave the app.
	 */
	private StationMainFragment stationMainFragment = null;
	private StationMenuFragment menuFragment = null;
	/** 当前显示的内容界面 **/
	private BaseFragment currentFragment = null;
	/** 从其他界面压入的界面，菜单切换时一并移除 **/
	private ArrayList<BaseFragment> pushedFragments = new ArrayList<BaseFragment>();
	/** 第一个内容界面是否已加载数据 **/
	private boolean isFirstContentLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens are always built anew: the menu holds the station fragment it was given,
		// which a restored menu fragment would not have.
		super.onCreate(null);
		setContentView(R.layout.station_main);
		// Replaced on every create, so the static field always refers to the menu layer inside the
		// newest activity's view.
		sm = new SideMenu(findViewById(R.id.station_menu_layer));

		stationMainFragment = new StationMainFragment();
		// The menu receives the station fragment itself, so it can show that same instance again
		// when the station entry is chosen.
		menuFragment = new StationMenuFragment(stationMainFragment);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.station_menu_frame, menuFragment)
				.add(R.id.station_content_frame, stationMainFragment)
				.commit();
		// The station screen is current from the start, but its data waits for onStart, when its
		// view exists.
		currentFragment = stationMainFragment;
		// The push service reports its bind to receiver/PushMessageReceiver, which sends it to the server.
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
				Utils.getApplicationMetaData(this, "api_key"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first screen has its view only once the activity has started.
		if (!isFirstContentLoaded) {
			// The flag is set before loading, so later onStart calls, for example after returning
			// from another activity, do not reload the first screen.
			isFirstContentLoaded = true;
			currentFragment.loadBaseData();
		}
	}

	@Override
	protected void onResume() {
		UmengUtils.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		UmengUtils.onPause(this);
		super.onPause();
	}

	/**
	 * The open menu closes first. Otherwise the current screen takes the key; a screen that
	 * returns false has taken its own step back (back to the screen it came from, the menu, or
	 * closing its keyboard or faces), except the station screen, which has none: there the app
	 * is left.
	 */
	@Override
	public void onBackPressed() {
		if (sm.isMenuShowing()) {
			sm.showContent();
			return;
		}
		BaseFragment fragment = getCurrentFragment();
		// True means the screen consumed the key, for example by closing an open keyboard, so
		// nothing more happens.
		if (fragment.onKeyDown()) {
			return;
		}
		if (fragment == stationMainFragment) {
			super.onBackPressed();
		}
	}

	/**
	 * @return 当前显示的内容界面
	 */
	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * 打开新界面：隐藏from，加入to，to成为当前界面
	 */
	public void switchContent(Fragment from, BaseFragment to) {
		// Recorded so that a later menu choice removes this screen; switchBackContent takes it out
		// again when it is popped.
		pushedFragments.add(to);
		getSupportFragmentManager().beginTransaction()
				.hide(from)
				.add(R.id.station_content_frame, to)
				.commit();
		// showFragment runs the commit at once, so to has its view before loadBaseData runs.
		showFragment(to);
	}

	/**
	 * 打开新界面，同switchContent
	 */
	public void showNewContent(BaseFragment from, BaseFragment to) {
		switchContent(from, to);
	}

	/**
	 * 返回上一界面：移除from，显示to
	 * The removal runs with the looper, as a commit does: the screen going back keeps its
	 * activity for the rest of its back step (DongTaiDetailFragment broadcasts after this call).
	 */
	public void switchBackContent(BaseFragment from, BaseFragment to) {
		pushedFragments.remove(from);
		getSupportFragmentManager().beginTransaction()
				.remove(from)
				.show(to)
				.commit();
		// to was only hidden, so it is still added and keeps its view; its data can therefore load
		// without running the commit first.
		currentFragment = to;
		to.loadBaseData();
	}

	/**
	 * 显示菜单项的界面并关闭菜单。last是菜单消息列表上次打开的界面，不再使用，移除；
	 * 压入的界面也一并移除；菜单的固定界面只隐藏，再次选中时显示。
	 */
	public void switchMenuContent(BaseFragment last, BaseFragment to) {
		// The list is copied before it is cleared. Example: pushed A and B, last C, current B: A,
		// B and C are removed, B is not hidden because it is removed anyway, and to is shown or
		// added.
		ArrayList<BaseFragment> removed = new ArrayList<BaseFragment>(pushedFragments);
		pushedFragments.clear();
		// last is added to the list only if it is still attached and not already listed, so no
		// fragment is removed twice in one transaction.
		if (last != null && last.isAdded() && !removed.contains(last)) {
			removed.add(last);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (BaseFragment fragment : removed) {
			transaction.remove(fragment);
		}
		// The current screen is hidden only when it stays attached and is not the target itself.
		if (currentFragment != to && !removed.contains(currentFragment)) {
			transaction.hide(currentFragment);
		}
		// A fixed menu screen that was hidden earlier is shown again; one that has never been
		// attached is added to the content frame.
		if (to.isAdded()) {
			transaction.show(to);
		} else {
			transaction.add(R.id.station_content_frame, to);
		}
		transaction.commit();
		// The menu closes in the same step, so a menu choice always ends on the content.
		sm.showContent();
		showFragment(to);
	}

	/**
	 * Runs the committed change now, so the fragment has its view, then loads its data.
	 */
	private void showFragment(BaseFragment fragment) {
		getSupportFragmentManager().executePendingTransactions();
		currentFragment = fragment;
		fragment.loadBaseData();
	}

	/**
	 * 左侧菜单：菜单层盖在内容区之上，showMenu显示，showContent隐藏
	 */
	public static class SideMenu {
		/**
		 * The menu exists only as this layer's visibility; there is no animation or separate
		 * state.
		 */
		private View menuLayer;

		SideMenu(View menuLayer) {
			this.menuLayer = menuLayer;
		}

		public void showMenu() {
			menuLayer.setVisibility(View.VISIBLE);
		}

		public void showContent() {
			menuLayer.setVisibility(View.GONE);
		}

		public boolean isMenuShowing() {
			return menuLayer.getVisibility() == View.VISIBLE;
		}
	}
}
