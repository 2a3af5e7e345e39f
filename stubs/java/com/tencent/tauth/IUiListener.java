/*
 * Stand-in for the Tencent QQ SDK's listener (com.tencent.tauth.IUiListener). A stand-in written
 * from the app's callers (LoginActivity), not the original code.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject values);

	void onError(UiError e);

	void onCancel();
}
