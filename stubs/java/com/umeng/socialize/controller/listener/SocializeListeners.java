/*
 * Stand-in for the Umeng social SDK's listener interfaces
 * (com.umeng.socialize.controller.listener.SocializeListeners). A stand-in written from the
 * app's callers, not the original code.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

	private SocializeListeners() {
	}

	/** The outcome of UMSocialService.doOauthVerify. */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}
}
