/*
 * Requests one page of recent comments, logs the raw reply and fills a RecentCommentList with
 * RecentCommentItem objects. getRecentCommentList sends the signed request, and its handler checks
 * the reply with MessageCheck and passes the data to parseRecentCommentList. Outcomes reach the
 * fragment's handler as SUCCEED, LOAD_FAIL, NO_MORE_DATA or JSON_PARSE_ERROR.
 */
package com.miribex.station.base.http.message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.message.RecentCommentItem;
import com.miribex.station.bean.message.RecentCommentList;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.RecentCommentFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentCommentHttpUtils {
	
	private static String TAG = RecentCommentHttpUtils.class.getSimpleName();

	public static void getRecentCommentList(final RecentCommentFragment fragment,
			final RecentCommentList commentList, String token, final int offset, int limit) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("offset", String.valueOf(offset));
		map.put("limit", String.valueOf(limit));

		String url = Utils.getSign(SystemConfig.getInstance().getRecentComment(),
				map);

		RequestParams requestParams = new RequestParams();
		requestParams.put("token", token);
		requestParams.put("offset", String.valueOf(offset));
		requestParams.put("limit", String.valueOf(limit));

		StationHttpClient.get(url, requestParams,
				new StationAsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						super.onSuccess(response);
						
						// The reply is logged in 500-character slices and only whole slices print:
						// a 1200-character reply logs characters 0 to 499 and 500 to 999, and one
						// shorter than 500 logs nothing.
						int incre = 500;
						for (int i = incre; i < response.length(); i += incre) {
							Logcat.i(TAG, response.substring(i-incre, i));
						}
						
						MessageInfo msgInfo = StationHttpClient
								.getHttpMessage(response);
						if (MessageCheck.isAvailabe(msgInfo,
								fragment.getHandler())) {
							if (parseRecentCommentList(fragment, commentList,
									msgInfo.getData(), offset)) {
								fragment.getHandler().sendEmptyMessage(
										RecentCommentFragment.SUCCEED);
							}
						}
						// Status and error are copied from the reply whatever the check and parse
						// returned.
						commentList.setStatus(msgInfo.getStatus());
						commentList.setErrorMessage(msgInfo
								.getError());
					};
					
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						commentList.setStatus(-1);
						commentList.setErrorMessage(this.content);
						fragment.getHandler().sendEmptyMessage(
								RecentCommentFragment.LOAD_FAIL);
					}
				});
	}
	
	public static boolean parseRecentCommentList(RecentCommentFragment fragment, 
			RecentCommentList commentList, String resultJson, int offset) {
		boolean ret = false;
		
		try {
			// The list is cleared before parsing, so a first-page call whose reply is empty or
			// malformed still leaves it empty.
			if (offset <= 0) {
				commentList.clear();
			}
			JSONArray jsonArray = new JSONArray(resultJson);
			// An empty array means there are no more pages; returning false keeps the caller from
			// also sending SUCCEED.
			if (jsonArray.length() == 0) {
				fragment.getHandler().sendEmptyMessage(RecentCommentFragment.NO_MORE_DATA);
				return false;
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				RecentCommentItem item = new RecentCommentItem();
				// Each item fills its own fields from the JSON text of its element.
				item.createBeanFromJSON(jObject.toString());
				
				// Items whose post type fails Utils.isValidPostType are dropped, so a page can add
				// fewer items than the array holds.
				if (Utils.isValidPostType(item.getPost_type())) {
					commentList.addRecentComment2List(item);
				}
			}
			
			// 解析完成后，没有发生异常，则默认为OK
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
			
			// The failed list carries status -1 and a fixed error text, matching what the other
			// message lists use on bad JSON.
			commentList.setStatus(-1);
			commentList.setErrorMessage("JSON 解析出错");
			fragment.getHandler().sendEmptyMessage(
					RecentCommentFragment.JSON_PARSE_ERROR);
		}
		
		return ret;
	}
}
