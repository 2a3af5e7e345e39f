/*
 * Base response handler for the app's requests. It logs each body and, on failure, keeps the text
 * in the content field, swapping a host-resolution error for a friendly network message while the
 * superclass still gets the original text.
 */
package com.miribex.station.base.http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.Utils;

public class StationAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	protected String content;

	@Override
	public void onSuccess(String content) {
		Logcat.d("HttpResponseSuccess", content);
		super.onSuccess(content);
	}

	@Override
	public void onFailure(Throwable e, String content) {
		Logcat.e("HttpResponseFail", content);
		this.content = content;
		if(!Utils.isEmpty(content)) {
			if (content.contains("resolve host")) {
				this.content = "亲，网络好像不给力呢，休息~休息一会儿~";
			} 
		}
		super.onFailure(e, content);
	}

}
