/*
 * Stand-in for the Umeng social SDK's Sina Weibo SSO handler (com.umeng.socialize.sso). A
 * stand-in written from the app's callers, not the original code.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
