/*
 * Fetches one page of the current user's follow list, either followings or followers, and turns
 * the JSON reply into UserInfo entries on a NoMissUserInfoList. getFollowingsList builds the
 * signed URL and the query, and its response handler checks the reply with MessageCheck and passes
 * the data string to parseFollowingsList. Results reach the fragment's handler as SUCCEED,
 * LOAD_FAIL or FOLLOWINGS_JSON_PARSE_ERROR. Both methods share one static AccountPreference,
 * created on first use and kept for later calls.
 */
package com.miribex.station.base.http.message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.NoMissUserInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.NoMissFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoMissHttpUtils {
	
	private static String TAG = NoMissHttpUtils.class.getSimpleName();
	
	public static String FOLLOW_TYPE = "follow_type";
	public static String FOLLOWINGS = "followings";
	public static String FOLLOWERS = "followers";
	
	/**
	 * Static and lazily built, so the activity of whichever fragment calls in first backs it for
	 * every later call.
	 */
	private static AccountPreference pref = null;
	
	public static void getFollowingsList(final String followType,
			final NoMissFragment noMissFragment,
			final NoMissUserInfoList noMissInfoList, String token, final int offset,
			int limit) {
		if (pref == null) {
			pref = new AccountPreference(noMissFragment.getActivity());
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("offset", String.valueOf(offset));
		map.put("limit", String.valueOf(limit));

		// Followings is the default endpoint: a followType that is neither FOLLOWINGS nor
		// FOLLOWERS, null included, keeps this URL.
		String url = Utils.getSign(SystemConfig.getInstance().getFollowings(),
				map);
		
		if (FOLLOWINGS.equals(followType)) {
			url = Utils.getSign(SystemConfig.getInstance().getFollowings(),
					map);
		} else if (FOLLOWERS.equals(followType)) {
			url = Utils.getSign(SystemConfig.getInstance().getFollowers(),
					map);
		}

		// These repeat the keys and values of the signed map, so the query sent matches what the
		// signature was computed over.
		RequestParams requestParams = new RequestParams();
		requestParams.put("token", token);
		requestParams.put("offset", String.valueOf(offset));
		requestParams.put("limit", String.valueOf(limit));

		StationHttpClient.get(url, requestParams,
				new StationAsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						super.onSuccess(response);
						MessageInfo msgInfo = StationHttpClient
								.getHttpMessage(response);
						if (MessageCheck.isAvailabe(msgInfo,
								noMissFragment.getHandler())) {
							// The page offset is passed through so the parser knows whether this
							// page replaces the list or is appended to it.
							if (parseFollowingsList(noMissFragment, noMissInfoList,
									msgInfo.getData(), offset)) {
								noMissFragment.getHandler().sendEmptyMessage(
										NoMissFragment.SUCCEED);
							}
						}
						// Status and error are copied from the reply whether or not the
						// availability check or the parse succeeded.
						noMissInfoList.setStatus(msgInfo.getStatus());
						noMissInfoList.setErrorMessage(msgInfo
								.getError());
					}

					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						noMissInfoList.setStatus(-1);
						noMissInfoList.setErrorMessage(this.content);
						noMissFragment.getHandler().sendEmptyMessage(
								NoMissFragment.LOAD_FAIL);
					};
				});
	}
	
	public static boolean parseFollowingsList(NoMissFragment noMissFragment,
			NoMissUserInfoList noMissInfoList, String resultJson, int offset) {
		boolean ret = false;
		try {
			if (pref == null) {
				pref = new AccountPreference(noMissFragment.getActivity());
			}
			
			// An offset of zero or below starts a fresh list, while a positive offset appends this
			// page after earlier ones.
			if (offset <= 0) {
				noMissInfoList.clear();
			}
			JSONObject jobject = new JSONObject(resultJson);
			noMissInfoList.setTotal(jobject.getInt("total"));
			JSONArray dataArray = jobject.getJSONArray("users");
			// Required fields are read with get*, so one missing or mistyped key throws
			// JSONException and stops the page, leaving users already added in the list.
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject userInfoObject = dataArray.getJSONObject(i);
				UserInfo userInfo = new UserInfo();
				userInfo.setId(userInfoObject.getInt("id"));
				userInfo.setScreen_name(userInfoObject.getString("screen_name"));
				userInfo.setSex(userInfoObject.getString("sex"));
				userInfo.setAvatar_small(userInfoObject.getString("avatar_small"));
				userInfo.setAvatar_huge(userInfoObject.getString("avatar_huge"));
				userInfo.setAge(userInfoObject.getInt("age"));
				userInfo.setBirthday(userInfoObject.getString("birthday"));
				userInfo.setSignature(userInfoObject.getString("signature"));
				userInfo.setReg_completed(userInfoObject.getBoolean("reg_completed"));
				userInfo.setOther_meet_count(userInfoObject.getInt("meet_count"));
				
				// last_meet and is_star are optional, and when either is absent its UserInfo
				// fields are not set.
				if (userInfoObject.has("last_meet")) {
					JSONObject lastMeetObject = userInfoObject.getJSONObject("last_meet");
					
					userInfo.setMeet_time(lastMeetObject.getLong("meet_time"));
					userInfo.setMeet_time_tr(lastMeetObject.getString("meet_time_tr"));
					userInfo.setGroup_name(lastMeetObject.getString("group_name"));
				}
				
				userInfo.setFollow_time(userInfoObject.getLong("follow_time"));
				userInfo.setFollow_time_str(userInfoObject.getString("follow_time_str"));
				userInfo.setTags(userInfoObject.getString("tags"));
				if (userInfoObject.has("is_star")) {
					userInfo.setStar(userInfoObject.getBoolean("is_star"));
				}
				
				noMissInfoList.addNoMissUserInfos(userInfo);
			}
			
			// The total is stored as the followings count for either list type, and only the page
			// at offset exactly 0 is cached as raw JSON, so a negative offset clears the list
			// without caching.
			pref.setFollowings(jobject.getInt("total"));
			if (offset == 0) {
				pref.setFollowingsJson(resultJson);
			}
			
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
			
			// ret stays false here, so the caller sends no SUCCEED and the fragment sees only the
			// parse-error code.
			noMissInfoList.setStatus(-1);
			noMissInfoList.setErrorMessage("JSON 解析出错");
			noMissFragment.getHandler().sendEmptyMessage(
					NoMissFragment.FOLLOWINGS_JSON_PARSE_ERROR);
		}
		
		return ret;
	}

}
