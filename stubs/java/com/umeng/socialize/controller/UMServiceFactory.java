/*
 * Stand-in for the Umeng social SDK's service factory
 * (com.umeng.socialize.controller.UMServiceFactory). A stand-in written from the app's callers,
 * not the original code.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	private UMServiceFactory() {
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}
}
