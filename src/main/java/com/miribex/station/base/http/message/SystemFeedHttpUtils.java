/*
 * Loads one page of system feed entries and turns the JSON array in the reply into SystemFeedVO
 * objects on a SystemFeedInfoList. getSystemFeedList sends the signed request, and its handler
 * checks the reply with MessageCheck and hands the data string to parseSystemFeedList. The
 * fragment's handler then gets SUCCEED, LOAD_FAIL or JSON_PARSE_ERROR. A static AccountPreference
 * is built lazily from whichever fragment calls in first.
 */
package com.miribex.station.base.http.message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.message.SystemFeedInfoList;
import com.miribex.station.bean.message.SystemFeedVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.SystemFeedFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemFeedHttpUtils {
	
	private static String TAG = SystemFeedHttpUtils.class.getSimpleName();

	/**
	 * Shared by both methods and created on first use from the calling fragment's activity.
	 */
	private static AccountPreference pref = null;
	
	public static void getSystemFeedList(final SystemFeedFragment systemFeedFragment,
			final SystemFeedInfoList feedInfoList, String token, final int offset,
			int limit) {
		if (pref == null) {
			pref = new AccountPreference(systemFeedFragment.getActivity());
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("offset", String.valueOf(offset));
		map.put("limit", String.valueOf(limit));
		// The signed map and the query parameters below carry the same token, offset and limit, so
		// the request matches its signature.
		String url = Utils.getSign(SystemConfig.getInstance().getSystemFeed(),
				map);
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
								systemFeedFragment.getHandler())) {
							if (parseSystemFeedList(systemFeedFragment,
									feedInfoList, msgInfo.getData(), offset)) {
								systemFeedFragment.getHandler().sendEmptyMessage(
										SystemFeedFragment.SUCCEED);
							}
						}
						// Status and error are taken from the reply even when the availability
						// check or the parse failed.
						feedInfoList.setStatus(msgInfo.getStatus());
						feedInfoList.setErrorMessage(msgInfo
								.getError());
					};

					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						feedInfoList.setStatus(-1);
						feedInfoList.setErrorMessage(this.content);
						systemFeedFragment.getHandler().sendEmptyMessage(
								SystemFeedFragment.LOAD_FAIL);
					}
				});
	}
	
	public static boolean parseSystemFeedList(SystemFeedFragment systemFeedFragment,
			SystemFeedInfoList feedInfoList, String resultJson, int offset) {
		
		boolean ret = false;
		
		try {
			if (pref == null) {
				pref = new AccountPreference(systemFeedFragment.getActivity());
			}
			
			// Zero or a negative offset replaces the list, while a positive one appends this page.
			if (offset <= 0) {
				feedInfoList.clear();
			}
			JSONArray jsonArray = new JSONArray(resultJson);
			// Each required field uses get*, so a missing or mistyped key throws JSONException and
			// ends the page, keeping entries already added.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				SystemFeedVO vo = new SystemFeedVO();
				vo.setId(jObject.getInt("id"));
				vo.setUser_id(jObject.getInt("user_id"));
				vo.setTarget_type(jObject.getString("target_type"));
				vo.setTarget_id(jObject.getInt("target_id"));
				vo.setContent(jObject.getString("content"));
				vo.setCreate_time(jObject.getLong("create_time"));
				vo.setCreate_time_str(jObject.getString("create_time_str"));
				
				// Only the first photo is read because the loop breaks after one pass: an array of
				// three photos sets fields from index 0 alone, and an empty array sets none. Each
				// photo field is set only when its key is present.
				if (jObject.has("photos")) {
					JSONArray jPhotosArray = jObject.getJSONArray("photos");
					for (int j = 0; j < jPhotosArray.length(); j++) {
						JSONObject jPhotos = jPhotosArray.getJSONObject(j);
						if (jPhotos.has("thumb_url"))
							vo.setThumb_url(jPhotos.getString("thumb_url"));
						if (jPhotos.has("thumb_width"))
							vo.setThumb_width(jPhotos.getInt("thumb_width"));
						if (jPhotos.has("thumb_height"))
							vo.setThumb_height(jPhotos.getInt("thumb_height"));
						if (jPhotos.has("image_url"))
							vo.setImage_url(jPhotos.getString("image_url"));
						if (jPhotos.has("image_width"))
							vo.setImage_width(jPhotos.getInt("image_width"));
						if (jPhotos.has("image_height"))
							vo.setImage_height(jPhotos.getInt("image_height"));
						break;
					}
				}
				
				feedInfoList.addSystemFeedInfo(vo);
			}
			
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
			
			// ret stays false, so the caller sends no SUCCEED and the fragment receives only
			// JSON_PARSE_ERROR.
			feedInfoList.setStatus(-1);
			feedInfoList.setErrorMessage("JSON 解析出错");
			systemFeedFragment.getHandler().sendEmptyMessage(
					SystemFeedFragment.JSON_PARSE_ERROR);
		}
		
		return ret;
	}
}
