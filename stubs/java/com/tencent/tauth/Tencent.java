/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent): a sign-in stand-in, written from
 * the app's callers (LoginActivity), not the original code.
 *
 * login finishes, posted on the main looper, as the system property "stub.signin.result" says:
 * - "cancel": onCancel();
 * - "error": onError(UiError with errorCode -1, errorMessage "sign-in failed", errorDetail the
 *   identity);
 * - anything else or unset: onComplete with a JSONObject for the identity named by the system
 *   property "stub.signin.identity" (default "traveller"): "access_token" = "qq-" + identity,
 *   "openid" = identity, "expires_in" = "7776000" (seconds, as a string).
 * The sign-in never leaves the app, so onActivityResult has no result of its own to handle.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	public static final String IDENTITY_PROPERTY = "stub.signin.identity";
	public static final String RESULT_PROPERTY = "stub.signin.result";
	public static final String DEFAULT_IDENTITY = "traveller";
	private static final String EXPIRES_IN = "7776000";

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		// The activity and scope are ignored here; the library opens the QQ login and asks for the
		// permissions named in scope.
		final String result = System.getProperty(RESULT_PROPERTY, "");
		final String identity = System.getProperty(IDENTITY_PROPERTY, DEFAULT_IDENTITY);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(result)) {
					listener.onCancel();
				} else if ("error".equals(result)) {
					listener.onError(new UiError(-1, "sign-in failed", identity));
				} else {
					JSONObject values = new JSONObject();
					try {
						values.put("access_token", "qq-" + identity);
						values.put("openid", identity);
						values.put("expires_in", EXPIRES_IN);
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					listener.onComplete(values);
				}
			}
		});
	}

	/**
	 * In the library this call hands the QQ login's result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
