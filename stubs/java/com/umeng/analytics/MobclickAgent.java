/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). A stand-in written
 * from the app's callers (utils/UmengUtils), not the original code.
 *
 * Nothing is sent anywhere: the events it gets are recorded in order, so that they can be
 * observed (getEvents()):
 *   onEvent(context, id)          -> "id"
 *   onEvent(context, id, label)   -> "id:label"
 *   onEvent(context, id, map)     -> "id:" + map (e.g. "id:{key=value}")
 *   onEventBegin(context, id)     -> "id:begin"
 *   onEventEnd(context, id)       -> "id:end"
 * The session and configuration calls (setDebugMode, setAutoLocation, setSessionContinueMillis,
 * updateOnlineConfig, onError, onResume, onPause, reportError) have nothing to report to and do
 * nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {

	private static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	private MobclickAgent() {
	}

	/**
	 * The SDK has no such call; this is the live list, shared by all callers, never cleared here.
	 */
	public static List<String> getEvents() {
		return EVENTS;
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setAutoLocation(boolean autoLocation) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onError(Context context) {
	}

	/**
	 * The SDK times sessions between onResume and onPause; here neither keeps state.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void reportError(Context context, String error) {
	}

	public static void onEvent(Context context, String eventId) {
		EVENTS.add(eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		EVENTS.add(eventId + ":" + label);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		EVENTS.add(eventId + ":" + map);
	}

	public static void onEventBegin(Context context, String eventId) {
		EVENTS.add(eventId + ":begin");
	}

	public static void onEventEnd(Context context, String eventId) {
		EVENTS.add(eventId + ":end");
	}
}
