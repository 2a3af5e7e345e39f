/*
 * Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice.PushManager).
 * A stand-in written from the app's callers, not the original code. startWork binds this device
 * as the push service would: it makes a user id and a channel id of its own (kept for the
 * process, like a device's) and delivers the bind result to the app's receiver with the
 * intents that FrontiaPushMessageReceiver dispatches. The stand-in has no location based
 * features, so turning them off on logout changes nothing.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.Random;

public class PushManager {

	private static final Random RANDOM = new Random();
	private static final String USER_ID = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
	private static final String CHANNEL_ID = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);

	private PushManager() {
	}

	/** Binds to the push service; the result reaches the app's receiver as ACTION_BIND. */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent bind = new Intent(FrontiaPushMessageReceiver.ACTION_BIND)
				.setPackage(context.getPackageName())
				.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 0)
				.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, USER_ID)
				.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, CHANNEL_ID);
		context.sendBroadcast(bind);
	}

	/** Turns off the push service's location based features. */
	public static void disableLbs(Context context) {
	}
}
