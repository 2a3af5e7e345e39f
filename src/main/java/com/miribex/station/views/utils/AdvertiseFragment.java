/*
 * Shows an advert's title and web page, with a back button that runs the base fragment's back
 * handling and then reopens the menu.
 */
package com.miribex.station.views.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.menu.AdvertiseEntity;
import com.miribex.station.views.BaseFragment;

/**
 * 广告界面：显示广告的网页。由菜单的广告图打开，后退打开菜单。
 * The menu builds one with no advert when its view is made and replaces it with one holding the
 * advert on each tap of the banner; only the latter is shown.
 */
@SuppressLint("ValidFragment")
public class AdvertiseFragment extends BaseFragment {
	private AdvertiseEntity advertise = null;

	public AdvertiseFragment() {
	}

	/**
	 * Only this constructor gives a fragment whose view can be built, since onCreateView reads the
	 * advert without a null check.
	 */
	public AdvertiseFragment(AdvertiseEntity advertise) {
		this.advertise = advertise;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.advertise_fragment, null);
		((TextView) view.findViewById(R.id.advertise_title)).setText(advertise.getTitle());
		view.findViewById(R.id.advertise_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackFragment();
			}
		});
		WebView webView = (WebView) view.findViewById(R.id.advertise_webview);
		// Scripts on the advert page run only with this turned on.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links of the page open here rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(advertise.getUrl());
		return view;
	}

	@Override
	protected void onBackFragment() {
		// The base back step runs first and the main activity's menu is shown after it, so the
		// menu opens once this page is left.
		super.onBackFragment();
		StationMainActivity.sm.showMenu();
	}
}
