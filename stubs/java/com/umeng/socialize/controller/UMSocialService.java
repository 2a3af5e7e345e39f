/*
 * Stand-in for the Umeng social SDK's service (com.umeng.socialize.controller.UMSocialService):
 * a sign-in stand-in, written from the app's callers (LoginActivity), not the original code.
 *
 * doOauthVerify calls onStart at once, then, posted on the main looper, finishes as the system
 * property "stub.signin.result" says:
 * - "cancel": onCancel(platform);
 * - "error": onError(SocializeException, platform);
 * - anything else or unset: onComplete with a Bundle for the identity named by the system
 *   property "stub.signin.identity" (default "traveller"): "access_token" = "weibo-" + identity,
 *   "uid" = identity, "expires_in" = "2592000" (seconds, as a string).
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;

public class UMSocialService {

	public static final String IDENTITY_PROPERTY = "stub.signin.identity";
	public static final String RESULT_PROPERTY = "stub.signin.result";
	public static final String DEFAULT_IDENTITY = "traveller";
	private static final String EXPIRES_IN = "2592000";

	private final SocializeConfig mConfig = new SocializeConfig();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final UMAuthListener listener) {
		// The Sina handler set on getConfig() is never used here, where the SDK signs in through
		// it via the Weibo client.
		listener.onStart(platform);
		final String result = System.getProperty(RESULT_PROPERTY, "");
		final String identity = System.getProperty(IDENTITY_PROPERTY, DEFAULT_IDENTITY);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(result)) {
					listener.onCancel(platform);
				} else if ("error".equals(result)) {
					listener.onError(new SocializeException("sign-in failed"), platform);
				} else {
					Bundle value = new Bundle();
					value.putString("access_token", "weibo-" + identity);
					value.putString("uid", identity);
					value.putString("expires_in", EXPIRES_IN);
					listener.onComplete(value, platform);
				}
			}
		});
	}
}
