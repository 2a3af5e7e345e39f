/*
 * Stand-in for the Umeng social SDK's SSO handler (com.umeng.socialize.controller.UMSsoHandler).
 * A stand-in written from the app's callers, not the original code. The stand-in sign-in never
 * leaves the app (see UMSocialService.doOauthVerify), so no activity result ever belongs to it
 * and authorizeCallBack has nothing to do.
 */
package com.umeng.socialize.controller;

import android.content.Intent;

public abstract class UMSsoHandler {

	/**
	 * In the SDK this finishes an SSO sign-in.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
