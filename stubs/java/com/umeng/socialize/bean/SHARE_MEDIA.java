/*
 * Stand-in for the Umeng social SDK's platform list (com.umeng.socialize.bean.SHARE_MEDIA). A
 * stand-in written from the app's callers, not the original code; the app signs in with Sina
 * Weibo only.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * The SDK lists more.
	 */
	SINA
}
