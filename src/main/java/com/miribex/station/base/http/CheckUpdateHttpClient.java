/*
 * Asks the server two things asynchronously: whether an app build newer than the running one
 * exists, and whether the current city's station data has changed. Both requests go through
 * StationHttpClient, unwrap the shared status/data envelope and pass it through MessageCheck
 * before parsing. The version check reports only through the given handler, using message codes 0,
 * 1, 2 or NETWORK_TIMEOUT. The station check passes the handler only to MessageCheck and stores
 * new data straight into CityStationInfoPreference instead of posting a result.
 */
package com.miribex.station.base.http;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.NewVersionVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.CityStationInfoPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateHttpClient {

	private static String TAG = CheckUpdateHttpClient.class.getSimpleName();

	private static final int STATION_INFO_FAIL = 5908;
	private static final int STATION_INFO_NONEED = 5907;
	private static final int STATION_INFO_UPDATE_SUCCESS = 5909;

	/**
	 * 新版本号检测
	 * 
	 */
	public static void checkVersionNew(final Context context, final StationHandler handler) {
		// The version URL is signed with a null parameter map, and the GET carries no query
		// parameters.
		String url = Utils.getSign(SystemConfig.getInstance().getVersinNew() + "?", null);
		StationHttpClient.get(url, null, new StationAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				MessageInfo msg = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(msg, handler)) {
					NewVersionVO versionvo = new NewVersionVO();
					// A JSON error sends message 1 from the parser and stops here.
					if (!parseVersionNew(handler, versionvo, msg.getData())) {
						return;
					}
					// Only a strictly greater build counts as new. With SOFTWARE_CODE 11, build 12
					// sends message 0, while 11 or 10 falls through to message 2; both messages
					// carry the parsed VO in obj.
					if (versionvo.getBuild() > StationApplication.SOFTWARE_CODE) {
						//检测到新版本，执行回调函数
						// The flag is set before message 0 is sent, so the handler can already
						// read it.
						StationApplication.isHasNewVersion = true;
						Message msgSuccess = handler.obtainMessage(0);
						msgSuccess.obj = versionvo;
						handler.sendMessage(msgSuccess);
					} else {
						Message postSuccessMsg = handler.obtainMessage(2);
						postSuccessMsg.obj = versionvo;
						handler.sendMessage(postSuccessMsg);
					}

				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Any transport failure, not only a timeout, is reported as NETWORK_TIMEOUT.
				handler.sendEmptyMessage(StationHandler.NETWORK_TIMEOUT);
			}

		});
	}

	/**
	 * 解析json数据填充本地versionNew实体
	 * 
	 * @param result
	 */
	private static boolean parseVersionNew(StationHandler handler, NewVersionVO versionNew, String result) {

		try {

			// Every key except "sign" is required. A missing or mistyped key throws, so the caller
			// drops the partly filled VO and the handler gets message 1.
			JSONObject jobject = new JSONObject(result);
			versionNew.setNew(jobject.getBoolean("new"));
			versionNew.setChangelog(jobject.getString("changelog"));
			versionNew.setForce(jobject.getBoolean("force"));
			versionNew.setBuild(jobject.getInt("build"));
			versionNew.setUrl(jobject.getString("url"));
			versionNew.setVersion(jobject.getString("version"));
			versionNew.setDeprecatedBuild(jobject.getString("deprecated_build"));
			versionNew.setDeprecatedVersion(jobject.getString("deprecated_version"));
			if (jobject.has("sign")) {
				versionNew.setSignMd5(jobject.getString("sign"));
			}
			return true;

		} catch (JSONException e) {
			handler.sendEmptyMessage(1);
			return false;

		}
	}

	/**
	 * 获取车站信息
	 * 
	 */
	public static void checkStationInfoUpdate(final Context context, final StationHandler handler) {
		// 1. get city_id, token, version version如果检测到有更新返回城市版本号version
		final AccountPreference preference = new AccountPreference(context);
		final int cityId = preference.getCityID();
		final String token = preference.getToken();
		final CityStationInfoPreference infoPreference = new CityStationInfoPreference(
			context);
		// The stored version is looked up for this city and sent as "version" together with
		// city_id and token.
		int version = infoPreference.getCityStationInfoVersion(cityId);

		Map<String, String> map = new HashMap<String, String>();
		map.put("city_id", String.valueOf(cityId));
		map.put("version", String.valueOf(version));
		map.put("token", token);
		// The same map feeds both the query parameters and the signature, so the signed values
		// match what is sent.
		RequestParams requestParams = new RequestParams(map);
		String url = Utils.getSign(SystemConfig.getInstance().getLineInfoOfCity() + "?", map);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logcat.d(TAG, "success : " + content);
				// An empty body is skipped entirely, including the base class's success logging.
				if (!Utils.isEmpty(content)) {
					MessageInfo msg = StationHttpClient.getHttpMessage(content);

					if (MessageCheck.isAvailabe(msg, handler)) {
						parseStationInfo(msg.getData(), cityId, infoPreference,
							context);
					}
					super.onSuccess(content);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Failure is only logged, and no message reaches the handler from here.
				Logcat.e(TAG, error.getMessage());
			}
		});

	}

	/**
	 * 更新车站信息
	 * 
	 * @param cityId
	 */
	private static void parseStationInfo(String data, int cityId,
		CityStationInfoPreference preference, final Context context) {
		// Example: data "7" parses, so nothing is stored. A non-numeric body such as a JSON array
		// throws, and the catch hands it to updateLineStationInfo.
		try {

			// a plain number means there is no new station data
			Integer.valueOf(data);

		} catch (Exception e) {

			// When the preference store returns false, a short toast shows the server-error
			// string, and nothing is sent to the handler.
			if (!preference.updateLineStationInfo(cityId, data)) {
				Toast.makeText(context, R.string.server_error_not_data, Toast.LENGTH_SHORT)
					.show();
			}

		}
	}

}
