/*
 * Stand-in for the Umeng social SDK's service configuration (UMSocialService.getConfig()). A
 * stand-in written from the app's callers, not the original code; it holds the Sina SSO handler.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

public class SocializeConfig {

	private SinaSsoHandler mSinaSsoHandler = null;

	public void setSinaSsoHandler(SinaSsoHandler handler) {
		mSinaSsoHandler = handler;
	}

	public UMSsoHandler getSinaSsoHandler() {
		return mSinaSsoHandler;
	}
}
