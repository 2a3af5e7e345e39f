/*
 * Wraps one shared AsyncHttpClient for GET and POST calls and parses the server's common reply
 * envelope into a MessageInfo. Each call reapplies the timeout and user agent from GlobalData
 * before sending, so changes to those values take effect on the next request. Parameters are
 * logged only when they are non-null.
 */
package com.miribex.station.base.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;

import org.json.JSONObject;

public class StationHttpClient {

	private static AsyncHttpClient client = new AsyncHttpClient();

	private final static String TAG = StationHttpClient.class.getSimpleName();

	public static void get(final String urlString,
			final RequestParams requestParams,
			final AsyncHttpResponseHandler responseHandler) {
		setHttpClientParams();
		if (requestParams != null) {
			Logcat.d(TAG, "get URL: " + urlString + ", params: "
					+ requestParams.toString());
		}
		client.get(urlString, requestParams, responseHandler);
	}

	public static void post(final String urlString,
			final RequestParams requestParams,
			final AsyncHttpResponseHandler responseHandler) {
		setHttpClientParams();
		if (requestParams != null) {
			Logcat.d(TAG, "Post URL: " + urlString + ", params: "
					+ requestParams.toString());
		}
		client.post(urlString, requestParams, responseHandler);
	}

	/**
	 * 设置超时时间，useragent
	 */
	private static void setHttpClientParams() {
		client.setTimeout(GlobalData.TIMEOUT);
		client.setUserAgent(GlobalData.USER_AGENT);
		Logcat.d(TAG, "useragent: " + GlobalData.USER_AGENT);
	}

	/**
	 * Status is read first. Status 0 yields data, and any other status yields error_message; for
	 * example {"status":3,"error_message":"x"} gives status 3 and error "x". A parse failure is
	 * printed, and the partly filled object is still returned, never null.
	 */
	public static synchronized MessageInfo getHttpMessage(String result) {
		MessageInfo msg = new MessageInfo();
		try {
			JSONObject jObject = new JSONObject(result);
			if(jObject.has("status")) {
				msg.setStatus(jObject.getInt("status"));
			}
			if (msg.getStatus() == 0) {
				if (jObject.has("data")) {
					msg.setData(jObject.getString("data"));
				}
			} else {
				if (jObject.has("error_message"))
					msg.setError(jObject.getString("error_message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

}
