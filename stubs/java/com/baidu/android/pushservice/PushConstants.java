/*
 * Stand-in for the Baidu push SDK's PushConstants (com.baidu.android.pushservice.PushConstants).
 * A stand-in written from the app's callers, not the original code: only the login type that
 * StationMainActivity starts push work with.
 */
package com.baidu.android.pushservice;

public class PushConstants {

	/** PushManager.startWork signs in with the app's API key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	private PushConstants() {
	}
}
