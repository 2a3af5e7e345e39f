/*
 * Fetches one page of the users who visited the current account and builds a VisitorsUserInfoList
 * of VisitorsUserVO entries. getVisitorsUserList adds the stored user id to the signed request,
 * and its handler checks the reply with MessageCheck and passes the data to parseVisitorsUserList.
 * The fragment's handler then gets SUCCEED, LOAD_FAIL or JSON_PARSE_ERROR. Both methods share one
 * static AccountPreference, created lazily from the calling fragment's activity.
 */
package com.miribex.station.base.http.message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.message.VisitorsUserInfoList;
import com.miribex.station.bean.message.VisitorsUserVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.VisitorsUserFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorsUserHttpUtils {
	
	private static String TAG = VisitorsUserHttpUtils.class.getSimpleName();
	
	/**
	 * Static, so the first fragment's activity backs every later call.
	 */
	private static AccountPreference pref = null;
	
	public static void getVisitorsUserList(final VisitorsUserFragment userFragment,
			final VisitorsUserInfoList userInfoList, String token, final int offset,
			int limit) {
		if (pref == null) {
			pref = new AccountPreference(userFragment.getActivity());
		}
		Map<String, String> map = new HashMap<String, String>();
		// The id comes from the shared preference, which the null check above guarantees exists
		// before this read.
		map.put("id", String.valueOf(pref.getUserID()));
		map.put("token", token);
		map.put("offset", String.valueOf(offset));
		map.put("limit", String.valueOf(limit));

		String url = Utils.getSign(SystemConfig.getInstance()
				.getVisitorsUser(), map);

		RequestParams requestParams = new RequestParams();
		// The query repeats the signed map exactly, id included, so what is sent matches what was
		// signed.
		requestParams.put("id", String.valueOf(pref.getUserID()));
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
								userFragment.getHandler())) {
							if (parseVisitorsUserList(userFragment,
									userInfoList, msgInfo.getData(), offset)) {
								userFragment.getHandler().sendEmptyMessage(
										VisitorsUserFragment.SUCCEED);
							}
						}
						// Status and error are copied from the reply whether or not the check and
						// the parse passed.
						userInfoList.setStatus(msgInfo.getStatus());
						userInfoList.setErrorMessage(msgInfo
								.getError());
					};
					
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						userInfoList.setStatus(-1);
						userInfoList.setErrorMessage(this.content);
						userFragment.getHandler().sendEmptyMessage(
								VisitorsUserFragment.LOAD_FAIL);
					}
				});
	}
	
	public static boolean parseVisitorsUserList(VisitorsUserFragment userFragment,
			VisitorsUserInfoList userInfoList, String resultJson, int offset) {
		boolean ret = false;
		
		try {
			if (pref == null) {
				pref = new AccountPreference(userFragment.getActivity());
			}
			
			// An offset of zero or below empties the list first; a positive offset appends this
			// page.
			if (offset <= 0) {
				userInfoList.clear();
			}
			JSONArray jsonArray = new JSONArray(resultJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				VisitorsUserVO vo = new VisitorsUserVO();
				vo.setId(jObject.getInt("id"));
				vo.setScreen_name(jObject.getString("screen_name"));
				vo.setSex(jObject.getString("sex"));
				// is_star is required here, so an entry without it throws JSONException like any
				// other missing field and stops the page.
				vo.setStar(jObject.getBoolean("is_star"));
				// The avatar_small value goes into the setter exactly as it is named.
				vo.setAvatar_samll(jObject.getString("avatar_small"));
				vo.setAvatar_huge(jObject.getString("avatar_huge"));
				vo.setAge(jObject.getInt("age"));
				vo.setBirthday(jObject.getString("birthday"));
				vo.setSignature(jObject.getString("signature"));
				vo.setReg_completed(jObject.getBoolean("reg_completed"));
				vo.setVisit_time(jObject.getLong("visit_time"));
				vo.setVisit_time_str(jObject.getString("visit_time_str"));
				
				userInfoList.addVisitorsUserInfo(vo);
			}
			
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
			
			// ret stays false, so no SUCCEED follows and the fragment sees only JSON_PARSE_ERROR
			// with the list's status set to -1.
			userInfoList.setStatus(-1);
			userInfoList.setErrorMessage("JSON 解析出错");
			userFragment.getHandler().sendEmptyMessage(
					VisitorsUserFragment.JSON_PARSE_ERROR);
		}
		
		return ret;
	}
}
