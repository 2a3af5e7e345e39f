/*
 * Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice.PushManager).
 * A stand-in written from the app's callers, not the original code. The app only turns off the
 * push service's location based features on logout; the stand-in keeps that setting so it can
 * be observed.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	private static boolean sLbsEnabled = true;

	private PushManager() {
	}

	/** Turns off the push service's location based features. */
	public static void disableLbs(Context context) {
		sLbsEnabled = false;
	}
}
