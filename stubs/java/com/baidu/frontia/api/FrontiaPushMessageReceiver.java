/*
 * Stand-in for the Baidu Frontia push receiver (com.baidu.frontia.api.FrontiaPushMessageReceiver).
 * A stand-in written from the app's callers (receiver/PushMessageReceiver), not the original
 * code.
 *
 * onReceive hands each intent it gets to the callback of its action; the actions and extras are
 * the constants below, so that a test or a push stand-in can send them. The manifest entry of
 * the app's receiver lists these actions in its intent filter.
 */
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

	/** Result of binding to the push service: EXTRA_ERROR_CODE, EXTRA_APP_ID, EXTRA_USER_ID, EXTRA_CHANNEL_ID, EXTRA_REQUEST_ID. */
	public static final String ACTION_BIND = "com.baidu.frontia.api.action.BIND";
	/** Result of unbinding: EXTRA_ERROR_CODE, EXTRA_REQUEST_ID. */
	public static final String ACTION_UNBIND = "com.baidu.frontia.api.action.UNBIND";
	/** Result of setting tags: EXTRA_ERROR_CODE, EXTRA_SUCCESS_TAGS, EXTRA_FAIL_TAGS, EXTRA_REQUEST_ID. */
	public static final String ACTION_SET_TAGS = "com.baidu.frontia.api.action.SET_TAGS";
	/** Result of deleting tags: EXTRA_ERROR_CODE, EXTRA_SUCCESS_TAGS, EXTRA_FAIL_TAGS, EXTRA_REQUEST_ID. */
	public static final String ACTION_DEL_TAGS = "com.baidu.frontia.api.action.DEL_TAGS";
	/** Result of listing tags: EXTRA_ERROR_CODE, EXTRA_TAGS, EXTRA_REQUEST_ID. */
	public static final String ACTION_LIST_TAGS = "com.baidu.frontia.api.action.LIST_TAGS";
	/** A pushed message: EXTRA_MESSAGE, EXTRA_CUSTOM_CONTENT. */
	public static final String ACTION_MESSAGE = "com.baidu.frontia.api.action.MESSAGE";
	/** A push notification was tapped: EXTRA_TITLE, EXTRA_DESCRIPTION, EXTRA_CUSTOM_CONTENT. */
	public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.frontia.api.action.NOTIFICATION_CLICKED";

	/** int; 0 means success. */
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	/** ArrayList&lt;String&gt; extras. */
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	public static final String EXTRA_TAGS = "tags";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
		if (ACTION_BIND.equals(action)) {
			onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
					intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID),
					requestId);
		} else if (ACTION_UNBIND.equals(action)) {
			onUnbind(context, errorCode, requestId);
		} else if (ACTION_SET_TAGS.equals(action)) {
			onSetTags(context, errorCode, intent.getStringArrayListExtra(EXTRA_SUCCESS_TAGS),
					intent.getStringArrayListExtra(EXTRA_FAIL_TAGS), requestId);
		} else if (ACTION_DEL_TAGS.equals(action)) {
			onDelTags(context, errorCode, intent.getStringArrayListExtra(EXTRA_SUCCESS_TAGS),
					intent.getStringArrayListExtra(EXTRA_FAIL_TAGS), requestId);
		} else if (ACTION_LIST_TAGS.equals(action)) {
			onListTags(context, errorCode, intent.getStringArrayListExtra(EXTRA_TAGS), requestId);
		} else if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
					intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_DESCRIPTION),
					intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
