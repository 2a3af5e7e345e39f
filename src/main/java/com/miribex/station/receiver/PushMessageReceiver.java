/*
 * Handles push-service callbacks. A successful bind marks the app as bound and sends the push user
 * and channel ids to the server with the account token, and a successful unbind clears the mark.
 * Both a pushed message and a clicked notification start a menu-feed refresh, and the click first
 * opens the splash screen. The refresh fetches the first feed page, caches the raw response, and
 * saves the menu data only when it changed. It then broadcasts REFRESHMENU when MessageCheck
 * accepts the reply. A static synchronized loading flag stops a new refresh from starting while
 * one request is in flight.
 */
package com.miribex.station.receiver;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.loopj.android.http.RequestParams;
import com.miribex.station.activity.SplashActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.base.http.message.MenuFeedHttpUtils;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MenuFeedPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {

	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	private AccountPreference preference;
	private static MenuFeedPreference menuFeedPreference = null;
	private NotifyHandler handler;
	private static boolean isLoading = false;
	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Each broadcast can reach a fresh receiver instance, so the account preference is created
		// here for the token, and created again in updateContent when it is still null.
		this.preference = new AccountPreference(context);
		// Only errorCode 0 counts as success. On any other code nothing is recorded and nothing is
		// sent.
		if(errorCode == 0){
			Utils.setBind(context, true);
			MenuFeedHttpUtils.bindBaiduPush(preference.getToken(), userId, channelId);
		}
	}
	
	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		this.updateContent(context);
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		// An application context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
		// start an activity from a receiver.
		Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
		this.updateContent(context);
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		if(errorCode == 0){
			Utils.setBind(context, false);
		}
	}
	
	/**
	 * The flag is static and both accessors lock on the class, so every receiver instance sees the
	 * same loading state.
	 */
	private static synchronized void setLoading(boolean isLoad){
		isLoading = isLoad;
	}
	
	private static synchronized boolean isLoading(){
		return isLoading;
	}
	
	/**
	 * Returns true only when this call started a request. It returns false when a request was
	 * already loading.
	 */
	private boolean updateContent(Context context) {
		boolean isUpdated = false;
		String url = null;
		Map<String, String> map = null;
		this.handler = new NotifyHandler(context);
		if (preference == null) {
			preference = new AccountPreference(context);
		}
		menuFeedPreference = new MenuFeedPreference(context);

		if (!isLoading()) {
			isUpdated = true;
			// 加载菜单信息
			setLoading(true);
			map = new HashMap<String, String>();
			map.put("token", preference.getToken());
			map.put("offset", String.valueOf(0));
			map.put("limit", String.valueOf(15));
			// The url comes from Utils.getSign applied to the feed-list address and these three
			// values. The same token, offset 0 and limit 15 are then sent again as request
			// parameters, asking for the first 15 entries.
			url = Utils.getSign(SystemConfig.getInstance().getFeedList(), map);

			RequestParams requestParams = new RequestParams();
			requestParams.put("token", preference.getToken());
			requestParams.put("offset", String.valueOf(0));
			requestParams.put("limit", String.valueOf(15));
			StationHttpClient.get(url, requestParams,
					new StationAsyncHttpResponseHandler() {
						@Override
						public void onFinish() {
							// The flag is cleared here as well as in onSuccess and onFailure, so
							// it is reset whichever way the request ends.
							setLoading(false);
							super.onFinish();
						}

						@Override
						public void onSuccess(String response) {
							super.onSuccess(response);
							MessageInfo msgInfo = StationHttpClient
									.getHttpMessage(response);
							if (menuFeedPreference != null) {
								Logcat.d(TAG, "menu feed message store!");
								// The raw response is cached before its contents are checked, so
								// even an unchanged or rejected reply overwrites the cached feed.
								menuFeedPreference.setMenuFeedJson(response);
							}
							
							setLoading(false);
							
							// 菜单信息有更新时，通知刷新界面
							if(!Utils.isEmpty(msgInfo.getData())){
								if (Utils.isEmpty(preference.getStationMenu())) {
									preference
											.setStationMenu(msgInfo.getData());
								} else {
									if (MD5Transfer
											.MD5(msgInfo.getData())
											.equals(MD5Transfer
													.MD5(preference
															.getStationMenu())))
										return;
									preference
											.setStationMenu(msgInfo.getData());
								}
							}

							// This is reached for a changed menu or an empty data field, and the
							// broadcast is sent only when MessageCheck accepts the message with
							// the handler.
							if (MessageCheck.isAvailabe(msgInfo, handler)) {
								Intent intent = new Intent();
								intent.setAction(GlobalData.REFRESHMENU);
								context.sendBroadcast(intent);
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							setLoading(false);
						}
					});
		}
		
		return isUpdated;
	}
	
	private class NotifyHandler extends StationHandler {
		
		public NotifyHandler(Context context) {
			super(context);
		}
	}
}
