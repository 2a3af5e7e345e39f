/*
 * Wraps the MobclickAgent analytics calls so nothing is sent when SystemConfig reports the dev
 * host type; sandbox and online builds report normally. initUmeng configures the agent, onResume
 * and onPause track screen sessions, and the onEvent overloads forward named events. The enum
 * overload maps each UMENG_EVENT_ID to a name string and forwards it through the string overload,
 * which applies the same dev check again. Every call re-reads the host type through SystemConfig,
 * so the check always matches the current properties.
 */
package com.miribex.station.utils;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.util.HashMap;

public class UmengUtils {
	public static void initUmeng(Context context) {
		if (!SystemConfig.getInstance().isDevModel()) {
			// Turns off the library's own logging, its debug mode and location collection.
			Log.LOG = false;
			MobclickAgent.setDebugMode(false);
			MobclickAgent.setAutoLocation(false);
			// 3 * 60 * 1000 = 180000 ms, so a return to the app within three minutes of onPause
			// continues the same session.
			MobclickAgent.setSessionContinueMillis(3 * 60 * 1000);
			MobclickAgent.updateOnlineConfig(context);
			MobclickAgent.onError(context);
		}
	}
	
	/**
	 * Pair each onResume with an onPause for the same screen, or session time is not measured.
	 */
	public static void onResume(Context context) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onResume(context);
		}
	}
	
	public static void onPause(Context context) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onPause(context);
		}
	}
	
	public static void reportError(Context context, String error) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.reportError(context, error);
		}
	}
	
	public static void onEvent(Context context, String event_id) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onEvent(context, event_id);
		}
	}
	
	public static void onEvent(Context context, String event_id, HashMap<String, String> map) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onEvent(context, event_id, map);
		}
	}
	
	public static void onEvent(Context context, String event_id, String label) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onEvent(context, event_id, label);
		}
	}
	
	/**
	 * onEventBegin and onEventEnd must receive the same event_id to time one event.
	 */
	public static void onEventBegin(Context context, String event_id) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onEventBegin(context, event_id);
		}
	}
	
	public static void onEventEnd(Context context, String event_id) {
		if (!SystemConfig.getInstance().isDevModel()) {
			MobclickAgent.onEventEnd(context, event_id);
		}
	}
	
	public static void onEvent(Context context, UMENG_EVENT_ID event_id) {
		String event_id_str = "";
		// Every case yields the constant's own name, so the string always equals event_id.name().
		// A null event_id throws at the switch.
		switch (event_id) {
		case ClickCurrentCityTab:
			event_id_str = "ClickCurrentCityTab";
			break;
		case ClickCurrentStationTab:
			event_id_str = "ClickCurrentStationTab";
			break;
		case ClickCommentButton:
			event_id_str = "ClickCommentButton";
			break;
		case ClickFaceButton:
			event_id_str = "ClickFaceButton";
			break;
		case ClickReturnCurrentStation:
			event_id_str = "ClickReturnCurrentStation";
			break;
		case ClickUserAvatarImage:
			event_id_str = "ClickUserAvatarImage";
			break;
		case ClickPassThrough:
			event_id_str = "ClickPassThrough";
			break;
		case ClickStationList:
			event_id_str = "ClickStationList";
			break;
		case ClickHasSignIn:
			event_id_str = "ClickHasSignIn";
			break;
		case ClickAttentionButton:
			event_id_str = "ClickAttentionButton";
			break;
		case ClickCancelAttentionButton:
			event_id_str = "ClickCancelAttentionButton";
			break;
		case ClickChatButton:
			event_id_str = "ClickChatButton";
			break;
		case ClickPostPhoto:
			event_id_str = "ClickPostPhoto";
			break;
		case ClickSendButtonOfEditPhoto:
			event_id_str = "ClickSendButtonOfEditPhoto";
			break;
		case ClickSendButtonFailed:
			event_id_str = "ClickSendButtonFailed";
			break;
		case ClickBackButtonOfEditPhoto:
			event_id_str = "ClickBackButtonOfEditPhoto";
			break;
		case ClickPostTab:
			event_id_str = "ClickPostTab";
			break;
		case ClickShowPhotoOfPostTab:
			event_id_str = "ClickShowPhotoOfPostTab";
			break;
		case ClickBannerCell:
			event_id_str = "ClickBannerCell";
			break;
		case EnterCurrentCity:
			event_id_str = "EnterCurrentCity";
			break;
		case EnterCurrentStation:
			event_id_str = "EnterCurrentStation";
			break;
		case EnterPassThrough:
			event_id_str = "EnterPassThrough";
			break;
		case EnterOthersProfileViewController:
			event_id_str = "EnterOthersProfileViewController";
			break;
		case EnterCommentListController:
			event_id_str = "EnterCommentListController";
			break;
		case EnterADViewController:
			event_id_str = "EnterADViewController";
			break;
		default:
			break;
		}
		
		// Only a constant without a case leaves the string empty, and then nothing is sent.
		if (!TextUtils.isEmpty(event_id_str)) {
			onEvent(context, event_id_str);
		}
	}
	
	/**
	 * The constant names are the event ids sent to analytics, so renaming one changes the reported
	 * event.
	 */
	public enum UMENG_EVENT_ID {
		ClickCurrentCityTab,
		ClickCurrentStationTab,
		ClickCommentButton,
		ClickFaceButton,
		ClickReturnCurrentStation,
		ClickUserAvatarImage,
		ClickPassThrough,
		ClickStationList,
		ClickHasSignIn,
		ClickAttentionButton,
		ClickCancelAttentionButton,
		ClickChatButton,
		ClickPostPhoto,
		ClickSendButtonOfEditPhoto,
		ClickSendButtonFailed,
		ClickBackButtonOfEditPhoto,
		ClickPostTab,
		ClickShowPhotoOfPostTab,
		ClickBannerCell,
		EnterCurrentCity,
		EnterCurrentStation,
		EnterPassThrough,
		EnterOthersProfileViewController,
		EnterCommentListController,
		EnterADViewController
	}
}
