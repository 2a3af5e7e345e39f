/*
 * Sends the app's post-feed, people-list, like, comment, block, delete, report and post-deleted
 * requests, and parses the JSON replies into caller-supplied bean objects. Each request method
 * puts its parameters in one map, passes that map to both RequestParams and Utils.getSign for the
 * URL, and sends the request through StationHttpClient. The callback fills the beans and then
 * sends an empty message to the caller's Handler with one of the result codes declared below, so
 * the handler can read the beans when the code arrives. The feed and people-list calls share one
 * static MyStationPreference, which caches the raw JSON of each first page (offset "0"). The
 * parsers catch their own JSONException and send an error code themselves, so after a parse
 * failure the caller's success code can still follow.
 */
package com.miribex.station.base.http.mystation;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.CommentInfo;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.bean.RenhaiInfoList;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.MyDynamicFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStationHttpUtils {
	
	/**
	 * These codes are the `what` values passed to Handler.sendEmptyMessage; all fifteen are
	 * distinct (0 to 14), so one handler can switch on all of them. Only HTTP_POST_DELETED_FLAG
	 * has no matching error code.
	 */
	public static final int HTTP_DONGTAI_FLAG = 0;   //动态请求成功码
	public static final int HTTP_DONGTAI_ERROR = 1;  //动态请求失败码
	public static final int HTTP_RENHAI_FLAG = 2;    //人海请求成功码
	public static final int HTTP_RENHAI_ERROR = 3;   //人海请求失败码
	public static final int HTTP_COMMENT_FLAG = 4;   //喜欢请求成功码
	public static final int HTTP_COMMENT_ERROR = 5;  //喜欢请求失败码
	public static final int HTTP_BLOCK_FLAG = 6;     //屏蔽用户成功
	public static final int HTTP_BLOCK_ERROR = 7;    //屏蔽用户失败
	public static final int HTTP_POST_DETELE_FLAG = 8;//删除动态成功码
	public static final int HTTP_POST_DELETE_ERROR = 9;//删除动态失败码
	public static final int HTTP_POST_REPORT_FLAG = 10;//举报动态成功码
	public static final int HTTP_POST_REPORT_ERROR = 11;//举报动态失败码
	public static final int HTTP_ADD_COMMENT_FLAG = 12;//评论成功码
	public static final int HTTP_ADD_COMMENT_ERROR = 13;//评论失败码
	public static final int HTTP_POST_DELETED_FLAG = 14;//询问动态是否被删除
	private static String TAG = MyStationHttpUtils.class.getSimpleName();
	
	//动态的分页请求记录条数
	public static final int DONGTAI_LIMIT = 20;
	//动态的评论分页请求记录条数
	public static final int DONGTAI_COMMENTLIMIT = 10;
	
	/**
	 * getDongTaiList and getRenHaiList share this instance; it is built from the Context of
	 * whichever of them runs first, and later Contexts are ignored.
	 */
	private static MyStationPreference myStationPreference = null;
	
	/**
	 * 获取动态列表
	 * @param handler
	 * @param dongtaiInfoList
	 * @param token
	 * @param groupId
	 * @param offset
	 */
	public static void getDongTaiList(Context context, final Handler handler, final DongTaiInfoList dongtaiInfoList, String token, final String groupId, final String offset, final String limit, final boolean isRefresh) {
		// Created lazily, once; every later call reuses the first instance.
		if (myStationPreference == null) {
			myStationPreference = new MyStationPreference(context);
		}
		
		// The same map is passed to RequestParams and to Utils.getSign, so any key added to it is
		// both sent and handed to the signer.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		// group_id is added only for a non-null groupId; a null groupId selects the all-city URL
		// variant and, on success, the array-shaped parse path (isAllCity true).
		if (groupId != null) {
			params.put("group_id", groupId);
		}
		// offset and limit are sent as strings; the success callback calls offset.equals, so
		// offset must not be null.
		params.put("offset", offset);
		params.put("limit", limit);
		RequestParams requestParams = new RequestParams(params);
		// "?" is appended to the base URL before signing, and Utils.getSign receives that URL
		// together with the parameter map.
		String url = Utils.getSign(SystemConfig.getInstance().getDongTaiUrl(groupId != null) + "?", params);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "dongtai success : " + result);
				// An empty body sends no code at all, so a caller waiting on HTTP_DONGTAI_FLAG or
				// HTTP_DONGTAI_ERROR gets neither.
				if(!Utils.isEmpty(result)) {
					// With a group the reply's "data" is an object holding a "post" array; without
					// one, "data" is the array itself, hence the different isAllCity flag.
					if (groupId != null) {
						parseDongTaiList(handler, dongtaiInfoList, result, isRefresh, false);
						// Only the first page is cached, each scope under its own key, so loading
						// page two (for example offset "20" with DONGTAI_LIMIT 20) never
						// overwrites the cached first page.
						if (offset.equals("0")) {
							myStationPreference.setFreshDongTaiJson(result);
						}
					} else {
						parseDongTaiList(handler, dongtaiInfoList, result, isRefresh, true);
						if (offset.equals("0")) {
							myStationPreference.setAllCityDongTaiJson(result);
						}
					}
					// Sent after parsing, so the list is already filled when the handler runs.
					handler.sendEmptyMessage(HTTP_DONGTAI_FLAG);
					super.onSuccess(result);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// Transport failures report HTTP_DONGTAI_ERROR; nothing is parsed and the list
				// keeps its current contents.
				handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 获取我的动态列表（MyDynamicFragment），结果写入dongtaiInfoList后通知fragment的handler
	 * @param fragment 结果发往fragment.getHandler()，消息码为MyDynamicFragment的HTTP_DONGTAI_FLAG/HTTP_DONGTAI_ERROR
	 * @param dongtaiInfoList
	 * @param token
	 * @param groupId 不作为请求参数，/post/mine只按token取当前用户的动态
	 * @param offset
	 * @param limit
	 * @param isRefresh
	 */
	public static void getMyDongTaiList(MyDynamicFragment fragment, final DongTaiInfoList dongtaiInfoList, String token, String groupId, final String offset, String limit, final boolean isRefresh) {
		// The handler is read once, before the request, and the reply goes to that instance.
		final Handler handler = fragment.getHandler();
		// Created before the request, while the fragment is still attached; the first page is
		// cached in it for MyDynamicFragment's next start.
		final MyStationPreference preference = new MyStationPreference(fragment.getActivity());
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("offset", offset);
		params.put("limit", limit);
		RequestParams requestParams = new RequestParams(params);
		// No group_id is sent here; the request carries only token, offset and limit.
		String url = Utils.getSign(SystemConfig.getInstance().getMyDongTaiUrl() + "?", params);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "my dongtai success : " + result);
				if(!Utils.isEmpty(result)) {
					// "data" is an object holding a "post" array, as for a group's list.
					parseDongTaiList(handler, dongtaiInfoList, result, isRefresh, false);
					// As in getDongTaiList, only offset "0" is cached, here under the my-posts
					// key.
					if (offset.equals("0")) {
						preference.setMyDongTaiJson(result);
					}
					// These codes come from MyDynamicFragment, not from this class, so the
					// fragment's handler switches on its own constants.
					handler.sendEmptyMessage(MyDynamicFragment.HTTP_DONGTAI_FLAG);
					super.onSuccess(result);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(MyDynamicFragment.HTTP_DONGTAI_ERROR);
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 获取动态的详细信息 和 评论列表
	 * 当 commentId == null 时，获取动态的评论列表；当 commentId != null 时获取动态的详情
	 * @param dongTaiInfo
	 * @param token
	 * @param postId
	 * @param commentId
	 * @param offset
	 * @param limit
	 */
	public static void getDongTaiDetail(final Context context,  final Handler handler, final DongTaiInfo dongTaiInfo, String token, String postId, final String commentId, String offset, String limit) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		// comment_id is sent only when commentId is non-null; the same flag decides below how the
		// reply is parsed.
		if (commentId != null) {
			params.put("comment_id", commentId);
		}
		params.put("offset", offset);
		params.put("limit", limit);
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().getDongTaiDetailUrl() + "?", params);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				if(!Utils.isEmpty(result)) {
					// Without a commentId the reply's "data" is read as an array of comments, each
					// appended to dongTaiInfo; with one, "data" is a single post object parsed
					// into dongTaiInfo's own fields.
					if (commentId == null) {
						parseDongTaiCommentList(handler, dongTaiInfo, result, false);
					} else {
						parseDongTaiDetail(handler, dongTaiInfo, result);
					}
					// Both branches report HTTP_DONGTAI_FLAG, so the handler cannot tell from the
					// code alone which kind of reply was parsed.
					handler.sendEmptyMessage(HTTP_DONGTAI_FLAG);
					super.onSuccess(result);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	/**
	 * 解析json数据
	 * @param handler
	 * @param dongTaiInfoList
	 * @param parseArray
	 */
	private static void parseArray(Handler handler, DongTaiInfoList dongTaiInfoList, JSONArray parseArray){
		// A JSONException here stops the loop: posts already added stay in the list, the rest are
		// dropped, and HTTP_DONGTAI_ERROR is sent.
		try {
			for (int i = 0; i < parseArray.length(); i++) {
				JSONObject dongTaiObject = parseArray.getJSONObject(i);
				DongTaiInfo dongtaiInfo = new DongTaiInfo();
				int type = 0;
				// The type is read first so the item can be filtered before any other field is
				// parsed; a missing "type" throws and ends the whole loop.
				type = dongTaiObject.getInt("type");
				//过滤掉无效的图文
				if (!Utils.isValidPostType(type)) {
					// Posts whose type fails Utils.isValidPostType are skipped entirely and never
					// reach the list.
					continue;
				}
				// parseDongTaiData catches its own exceptions, so a post with a bad field is still
				// added, with only the fields read before the failure set.
				parseDongTaiData(handler, dongtaiInfo, dongTaiObject);
				dongTaiInfoList.getDongTaiInfos().add(dongtaiInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	/**
	 * 解析动态主界面
	 * @param handler
	 * @param dongTaiInfoList
	 * @param result
	 * @param isRefresh
	 * @param isAllCity
	 */
	public static void parseDongTaiList(Handler handler, DongTaiInfoList dongTaiInfoList, String result, boolean isRefresh, boolean isAllCity) {
		// On refresh the list is emptied before parsing, even if parsing then fails; otherwise new
		// posts are appended after the existing ones, which is how later pages accumulate.
		if (isRefresh) {
			dongTaiInfoList.clear();
		}
		try {
			JSONObject dongtaiObject = new JSONObject(result);
			// A missing or non-integer "status" throws and sends HTTP_DONGTAI_ERROR before any
			// list state changes, apart from the refresh clear.
			int status = dongtaiObject.getInt("status");
			dongTaiInfoList.setStatus(status);
			// Status 0 means success; a non-zero status, or status 0 without "data", takes the
			// error_message branch, where an absent "error_message" also throws into the catch.
			if (status == 0 && dongtaiObject.has("data")) {
				if(isAllCity) {
					JSONArray jsonArray = dongtaiObject.getJSONArray("data");
					parseArray(handler, dongTaiInfoList, jsonArray);
				}else {
					JSONObject data = dongtaiObject.getJSONObject("data");
					// Without a "post" key nothing is added and no error is sent, so a refresh can
					// end with an empty list and a success status.
					if(data.has("post")){
						JSONArray jsonArray = data.getJSONArray("post");
						parseArray(handler, dongTaiInfoList, jsonArray);
					}
				}
			} else {
				// The server's message is stored on the list for the caller to show; the caller
				// still sends its success code afterwards.
				dongTaiInfoList.setErrorMessage(dongtaiObject.getString("error_message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}

	}
	
	/**
	 * 解析动态详细信息
	 * @param handler
	 * @param dongTaiInfo
	 * @param result
	 */
	private static void parseDongTaiDetail(Handler handler, DongTaiInfo dongTaiInfo, String result) {
		try {
			JSONObject dongtaiObject = new JSONObject(result);
			int status = dongtaiObject.getInt("status");
			// The status is stored on the post itself, and parseDongTaiData fills the same object
			// with the post's fields.
			dongTaiInfo.setStatus(status);
			if (status == 0 && dongtaiObject.has("data")) {
				JSONObject data = dongtaiObject.getJSONObject("data");
				parseDongTaiData(handler, dongTaiInfo, data);
			} else {
				dongTaiInfo.setErrorMessage(dongtaiObject.getString("error_message"));
			}
		} catch (JSONException e) {
			// Unlike the list parsers, this one sends HTTP_DONGTAI_ERROR without printing the
			// stack trace.
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	
	/**
	 * 解析动态详细信息的评论列表
	 * @param handler
	 * @param dongTaiInfo
	 * @param result
	 * @param isComment 是否是用户评论后的提示
	 */
	private static void parseDongTaiCommentList(Handler handler, DongTaiInfo dongTaiInfo, String result, boolean isComment) {
		try {
			JSONObject dongtaiObject = new JSONObject(result);
			int status = dongtaiObject.getInt("status");
			dongTaiInfo.setStatus(status);
			if (status == 0 && dongtaiObject.has("data")) {
				// isComment false (detail paging) reads "data" as an array appended at the end;
				// isComment true (after postAddComment) reads it as one object inserted at the
				// head of the comment list.
				if (!isComment) {
					JSONArray jsonArray = dongtaiObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject data = jsonArray.getJSONObject(i);
						parseCommentList(handler, dongTaiInfo, data, false);
					}
				} else {
					JSONObject data = dongtaiObject.getJSONObject("data");
					parseCommentList(handler, dongTaiInfo, data, true);
				}
				
			} else {
				dongTaiInfo.setErrorMessage(dongtaiObject.getString("error_message"));
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	
	/**
	 * 解析动态信息
	 * @param dongTaiInfo
	 * @param data
	 */
	public static void parseDongTaiData(Handler handler, DongTaiInfo dongTaiInfo, JSONObject data) {
		try {
			// Keys read with get* must be present, or the JSONException stops parsing here; keys
			// guarded by has() are optional. Setters that already ran keep their values. type is
			// kept in a local so the "extra" block below can branch on it.
			int type = data.getInt("type");
			dongTaiInfo.setId(data.getInt("id"));
			dongTaiInfo.setType(type);
			dongTaiInfo.setUserId(data.getInt("user_id"));
			dongTaiInfo.setUserAvatar(data.getString("user_avatar"));
			dongTaiInfo.setUserName(data.getString("user_name"));
			dongTaiInfo.setUserAge(data.getInt("user_age"));
			dongTaiInfo.setUserSex(data.getString("user_sex"));
			dongTaiInfo.setUserTags(data.getString("user_tags"));
			dongTaiInfo.setGroupName(data.getString("group_name"));
			if (data.has("home_group_name")) {
				dongTaiInfo.setHomeGroupName(data.getString("home_group_name"));
			}
			if (data.has("work_group_name")) {
				dongTaiInfo.setWorkGroupName(data.getString("work_group_name"));
			}
			dongTaiInfo.setTitle(data.getString("title"));
			dongTaiInfo.setContent(data.getString("content"));
			// getString returns the value's text, and the array is parsed only when that text is
			// longer than 3 characters; for example an empty array, text "[]" of length 2, is
			// skipped.
			if (data.has("photos") && data.getString("photos").length() > 3) {
				JSONArray photoJsonArray = data.getJSONArray("photos");
				for (int i = 0; i < photoJsonArray.length(); i++) {
					JSONObject photoJsonObject = photoJsonArray.getJSONObject(i);
					PhotoInfo photoInfo = new PhotoInfo();
					// In each photo, id, height, width and the thumbnail sizes are optional, while
					// image_url and thumb_url must be present.
					if (photoJsonObject.has("id")) {
						photoInfo.setId(photoJsonObject.getInt("id"));
					}
					photoInfo.setImageUrl(photoJsonObject.getString("image_url"));
					if (photoJsonObject.has("height")) {
						photoInfo.setHeight(photoJsonObject.getInt("height"));
					}
					if (photoJsonObject.has("width")) {
						photoInfo.setWidth(photoJsonObject.getInt("width"));
					}
					photoInfo.setThumbUrl(photoJsonObject.getString("thumb_url"));
					if (photoJsonObject.has("thumb_height")) {
						photoInfo.setThumbHeight(photoJsonObject.getInt("thumb_height"));
					}
					if (photoJsonObject.has("thumb_width")) {
						photoInfo.setThumbWidth(photoJsonObject.getInt("thumb_width"));
					}
					dongTaiInfo.addPhotoInfos(photoInfo);
				}
			}
			// Uses the same text-length check as photos; each viewer keeps only user_id, attitude
			// and the "image" URL, stored as the small avatar.
			if (data.has("views") && data.getString("views").length() > 3) {
				JSONArray viewsJsonArray = data.getJSONArray("views");
				for (int i = 0; i < viewsJsonArray.length(); i++) {
					JSONObject viewJsonObject = viewsJsonArray.getJSONObject(i);
					UserInfo userInfo = new UserInfo();
					userInfo.setId(viewJsonObject.getInt("user_id"));
					userInfo.setAttitude(viewJsonObject.getInt("attitude"));
					userInfo.setAvatar_small(viewJsonObject.getString("image"));
					dongTaiInfo.addViewInfos(userInfo);
				}
			}
			
			// Each embedded comment may carry "comments_count". It overwrites the post's count,
			// and the value set below is applied afterwards.
			if (data.has("comments")) {
				JSONArray commentJsonArray = data.getJSONArray("comments");
				for (int i = 0; i < commentJsonArray.length(); i++) {
					JSONObject commentJsonObject = commentJsonArray.getJSONObject(i);
					// Embedded comments are appended in array order, each to the end of the post's
					// comment list.
					parseCommentList(handler, dongTaiInfo, commentJsonObject, false);
				}
			}
			
			dongTaiInfo.setViewsCount(data.getInt("views_count"));
			dongTaiInfo.setCommentsCount(data.getInt("comments_count"));
			// create_time is read as a long, and create_time_str holds the text form shown to the
			// user.
			dongTaiInfo.setCreateTime(data.getLong("create_time"));
			dongTaiInfo.setCreateTimeStr(data.getString("create_time_str"));
			
			// "extra" is parsed only for types 2, 3 and 4; for any other type the map built here
			// is discarded and the post's extra map is left as it was.
			if(data.has("extra")) {
				JSONObject jsonObject = data.getJSONObject("extra");
				HashMap<String, Object> extraMap = new HashMap<String, Object>();
				if (type == 2) {
					extraMap.put("station_name", jsonObject.getString("station_name"));
					// For type 2 the nested "type" is read as a string, while for type 4 it is
					// read as an int, so the two values in the map have different classes.
					extraMap.put("type", jsonObject.getString("type"));
					dongTaiInfo.setExtraMap(extraMap);
				} else if(type == 3) {
					extraMap.put("count", jsonObject.getInt("count"));
					dongTaiInfo.setExtraMap(extraMap);
					
					// For type 3 the extra map holds only "count"; the users themselves go to the
					// post's separate extra user list, one UserInfo per array entry.
					JSONArray userInfoArray = jsonObject.getJSONArray("users");
					for (int j = 0; j < userInfoArray.length(); j++) {
						JSONObject userInfoObject = userInfoArray.getJSONObject(j);
						UserInfo userInfo = new UserInfo();
						userInfo.setId(userInfoObject.getInt("id"));
						userInfo.setScreen_name(userInfoObject.getString("screen_name"));
						userInfo.setSex(userInfoObject.getString("sex"));
						userInfo.setStar(userInfoObject.getBoolean("is_star"));
						userInfo.setAvatar_small(userInfoObject.getString("avatar_small"));
						userInfo.setAvatar_huge(userInfoObject.getString("avatar_huge"));
						userInfo.setAge(userInfoObject.getInt("age"));

						userInfo.setBirthday(userInfoObject.getString("birthday"));
						userInfo.setSignature(userInfoObject.getString("signature"));
						userInfo.setReg_completed(userInfoObject.getBoolean("reg_completed"));
						dongTaiInfo.addExtraUserInfos(userInfo);;
					}
					
				} else if(type == 4) {
					extraMap.put("question", jsonObject.getString("question"));
					extraMap.put("type", jsonObject.getInt("type"));
					dongTaiInfo.setExtraMap(extraMap);
				}
			}
			

			// is_star is optional; when it is absent the post's star flag keeps its previous
			// value.
			if (data.has("is_star")) {
				dongTaiInfo.setStar(data.getBoolean("is_star"));
			}
			
		} catch (JSONException e) {
			// A failure anywhere above leaves the post partly filled; callers such as parseArray
			// still add it to their list.
			e.printStackTrace();
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	
	/**
	 * 解析评论列表
	 * @param handler
	 * @param dongTaiInfo 包含评论列表的动态详情
	 * @param data 动态的评论信息
	 * @param isAddFirst 是否在评论列表首个结点插入评论信息
	 */
	private static void parseCommentList(Handler handler, DongTaiInfo dongTaiInfo, JSONObject data, boolean isAddFirst) {
		try {
			CommentInfo commentInfo = new CommentInfo();
			// parseComment catches its own errors, so a comment with a bad field is still added
			// with partial data.
			parseComment(handler, dongTaiInfo, commentInfo, data);
			// The parent is parsed only when its text form is longer than 10 characters; for
			// example an empty object, text "{}" of length 2, is skipped and the comment gets no
			// parent.
			if (data.has("parent") && data.getString("parent").length() > 10) {
				JSONObject parentJsonObject = data.getJSONObject("parent");
				if (parentJsonObject != null) {
					CommentInfo parentCommentInfo = new CommentInfo();
					// The parent goes through the same parseComment, so a "comments_count" inside
					// the parent also overwrites the post's count.
					parseComment(handler, dongTaiInfo, parentCommentInfo, parentJsonObject);
					commentInfo.setParentInfo(parentCommentInfo);
				}
				
			}
			// isAddFirst chooses the head, used for a comment just posted, or the tail, used for
			// paged lists.
			if (!isAddFirst) {
				dongTaiInfo.addCommentInfos(commentInfo);
			} else {
				dongTaiInfo.addFirstCommentInfos(commentInfo);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	
	/**
	 * 解析评论信息
	 * @param handler
	 * @param dongTaiInfo
	 * @param commentInfo
	 * @param data
	 */
	private static void parseComment(Handler handler, DongTaiInfo dongTaiInfo, CommentInfo commentInfo, JSONObject data) {
		try {
			// id, post_id, parent_id, user_id, content, create_time, enabled, is_star, city,
			// station and create_time_str are required; only floor, comments_count and user are
			// optional here.
			commentInfo.setId(data.getInt("id"));
			commentInfo.setPostId(data.getInt("post_id"));
			commentInfo.setParentId(data.getInt("parent_id"));
			commentInfo.setUserId(data.getInt("user_id"));
			commentInfo.setContent(data.getString("content"));
			commentInfo.setCreateTime(data.getLong("create_time"));
			commentInfo.setEnabled(data.getString("enabled"));
			if (data.has("floor")) {
				commentInfo.setFloor(data.getInt("floor"));
			}
			commentInfo.setStar(data.getBoolean("is_star"));
			commentInfo.setCity(data.getString("city"));
			commentInfo.setStation(data.getString("station"));
			commentInfo.setCreateTimeStr(data.getString("create_time_str"));
			// Each comment carrying "comments_count" replaces the post's count, so the last one
			// parsed wins; for example counts 5 then 6 leave the post at 6.
			if (data.has("comments_count")) {
				dongTaiInfo.setCommentsCount(data.getInt("comments_count"));
			}
			
			// The user object needs every key read without a has() check; notify_time and the
			// nested avatar (small and huge) are optional.
			if (data.has("user")) {
				JSONObject userJsonObject = data.getJSONObject("user");
				if (userJsonObject != null) {
					UserInfo user = new UserInfo();
					user.setId(userJsonObject.getInt("id"));
					user.setScreen_name(userJsonObject.getString("screen_name"));
					user.setUserName(userJsonObject.getString("username"));
					user.setSex(userJsonObject.getString("sex"));
					user.setBirthday(userJsonObject.getString("birthday"));
					user.setLat(userJsonObject.getDouble("lat"));
					user.setLng(userJsonObject.getDouble("lng"));
					user.setRegisterTime(userJsonObject.getString("register_time"));
					user.setLastActionTime(userJsonObject.getString("last_action_time"));
					user.setFollowers(userJsonObject.getString("followers"));
					user.setSignature(userJsonObject.getString("signature"));
					user.setReg_completed(userJsonObject.getBoolean("reg_completed"));
					user.setSource(userJsonObject.getString("source"));
					user.setEnabled(userJsonObject.getString("enabled"));
					if (userJsonObject.has("notify_time")) {
						user.setNotifyTime(userJsonObject.getString("notify_time"));
					}
					user.setAge(userJsonObject.getInt("age"));
					if (userJsonObject.has("avatar")) {
						JSONObject avatarJsonObject = userJsonObject.getJSONObject("avatar");
						user.setAvatar_small(avatarJsonObject.getString("small"));
						user.setAvatar_huge(avatarJsonObject.getString("huge"));;
					}
					commentInfo.setUserInfo(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(HTTP_DONGTAI_ERROR);
		}
	}
	
	/**
	 * 获取人海列表
	 * @param handler
	 * @param renhaiInfoList
	 * @param token
	 * @param groupId
	 * @param offset
	 * @param limit 返回的条数
	 */
	public static void getRenHaiList(Context context, final Handler handler, final RenhaiInfoList renhaiInfoList, String token, final String groupId, final String offset, String limit, final boolean isRefresh) {
		// Shares the same lazily created preference as getDongTaiList.
		if (myStationPreference == null) {
			myStationPreference = new MyStationPreference(context);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		if (groupId != null) {
			params.put("group_id", groupId);
		}
		params.put("offset", offset);
		params.put("limit", limit);
		RequestParams requestParams = new RequestParams(params);
		// The URL variant depends on whether groupId is null, in the same way as getDongTaiList.
		String url = Utils.getSign(SystemConfig.getInstance().getRenHaiUrl(groupId != null) + "?", params);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				// There is no empty-body check here: parseRenHaiList sends HTTP_RENHAI_ERROR for
				// an empty body, and the code below still runs and sends HTTP_RENHAI_FLAG.
				parseRenHaiList(handler, renhaiInfoList, result, isRefresh);
				// Both branches send the same success code; groupId only selects the cache key for
				// the first page.
				if (groupId != null) {
					if (offset.equals("0")) {
						myStationPreference.setFreshRenHaiJson(result);
					}
					handler.sendEmptyMessage(HTTP_RENHAI_FLAG);
				} else {
					if (offset.equals("0")) {
						myStationPreference.setAllCityRenHaiJson(result);
					}
					handler.sendEmptyMessage(HTTP_RENHAI_FLAG);
				}
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_RENHAI_ERROR);
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 解析人海列表
	 * @param handler
	 * @param renhaiInfoList
	 * @param result
	 * @param isRefresh
	 */
	public static void parseRenHaiList(Handler handler, RenhaiInfoList renhaiInfoList, String result, boolean isRefresh) {
		// The refresh clear happens before the empty check, so an empty reply to a refresh leaves
		// the list empty.
		if (isRefresh) {
			renhaiInfoList.clear();
		}
		if(Utils.isEmpty(result)) {
			handler.sendEmptyMessage(HTTP_RENHAI_ERROR);
		}else {
			try {
				JSONObject renhaiObject = new JSONObject(result);
				int status = renhaiObject.getInt("status");
				renhaiInfoList.setStatus(status);
				if (status == 0 && renhaiObject.has("data")) {
					// "data" is an array of users, each appended in order; a JSONException drops
					// the remaining entries and keeps those already added.
					JSONArray renhaiJsonArray = renhaiObject.getJSONArray("data");
					for (int i = 0; i < renhaiJsonArray.length(); i++) {
						JSONObject renInfoJsonObject = renhaiJsonArray.getJSONObject(i);
						UserInfo userInfo = new UserInfo();
						userInfo.setId(renInfoJsonObject.getInt("id"));
						userInfo.setScreen_name(renInfoJsonObject.getString("screen_name"));
						userInfo.setSex(renInfoJsonObject.getString("sex"));

						userInfo.setAvatar_small(renInfoJsonObject.getString("avatar_small"));
						userInfo.setAvatar_huge(renInfoJsonObject.getString("avatar_huge"));
						userInfo.setAge(renInfoJsonObject.getInt("age"));
						userInfo.setBirthday(renInfoJsonObject.getString("birthday"));
						userInfo.setSignature(renInfoJsonObject.getString("signature"));
						userInfo.setReg_completed(renInfoJsonObject.getBoolean("reg_completed"));
						// The server's meet_count is stored as other_meet_count, and
						// last_sign_time is read as a long next to its display string.
						userInfo.setOther_meet_count(renInfoJsonObject.getInt("meet_count"));
						userInfo.setLastSignTime(renInfoJsonObject.getLong("last_sign_time"));
						userInfo.setLastSignTimeStr(renInfoJsonObject.getString("last_sign_time_str"));
						userInfo.setStar(renInfoJsonObject.getBoolean("is_star"));
						renhaiInfoList.addRenhaiInfos(userInfo);
					}
				} else {
					renhaiInfoList.setErrorMessage(renhaiObject.getString("error_message"));
				}
			} catch (JSONException e) {
				// Sends the error code without a stack trace; the caller's success code still
				// follows.
				handler.sendEmptyMessage(HTTP_RENHAI_ERROR);
			}
		}

	}
	
	
	/**
	 * 对动态点赞
	 * @param handler
	 * @param dongTaiInfo
	 * @param token
	 * @param postId
	 * @param attitude
	 */
	public static void postComment(final Handler handler, final DongTaiInfo dongTaiInfo, String token, String postId, String attitude) {
		// The request carries token, post_id and attitude and is sent by POST, not GET.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		params.put("attitude", attitude);
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().getPostCommentUrl() + "?", params);
		StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				// Passing the reply String selects the public three-argument parseComment, which
				// updates the post's viewer list and views count, not the private comment parser.
				parseComment(handler, dongTaiInfo, result);
				handler.sendEmptyMessage(HTTP_COMMENT_FLAG);
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_COMMENT_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 忽略用户
	 * @param handler
	 * @param token
	 * @param id
	 */
	public static void addUserBlock(final StationHandler handler, String token, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("id", id);
		RequestParams requestParams = new RequestParams(params);
		// The signed URL starts from GlobalData.BLOCKUSER with no "?" appended, unlike the other
		// requests in this class.
		String url = Utils.getSign(GlobalData.BLOCKUSER, params);
		StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				MessageInfo messageInfo = StationHttpClient.getHttpMessage(result);
				// HTTP_BLOCK_FLAG is sent only when MessageCheck.isAvailabe returns true;
				// otherwise this callback sends nothing itself.
				if (MessageCheck.isAvailabe(messageInfo, handler)) {
					handler.sendEmptyMessage(HTTP_BLOCK_FLAG);
				}
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_BLOCK_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 删除动态
	 * @param handler
	 * @param token
	 * @param postId
	 */
	public static void postDelete(final StationHandler handler, String token, String postId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().getPostDeleteUrl() + "?", params);
		StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				MessageInfo messageInfo = StationHttpClient.getHttpMessage(result);
				// Follows the same pattern as addUserBlock: parse the reply into a MessageInfo and
				// report success only if MessageCheck.isAvailabe returns true.
				if (MessageCheck.isAvailabe(messageInfo, handler)) {
					handler.sendEmptyMessage(HTTP_POST_DETELE_FLAG);
				}
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_POST_DELETE_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 举报某条动态
	 * @param handler
	 * @param token
	 * @param postId
	 */
	public static void postReport(final StationHandler handler, String token, String postId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().getPostReportUrl() + "?", params);
		StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				MessageInfo messageInfo = StationHttpClient.getHttpMessage(result);
				// Success is reported only when MessageCheck.isAvailabe returns true; transport
				// failures report HTTP_POST_REPORT_ERROR.
				if (MessageCheck.isAvailabe(messageInfo, handler)) {
					handler.sendEmptyMessage(HTTP_POST_REPORT_FLAG);
				}
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_POST_REPORT_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 添加评论
	 * @param handler
	 * @param dongTaiInfo
	 * @param token
	 * @param postId
	 * @param content
	 * @param parentId
	 */
	public static void postAddComment(final StationHandler handler, final DongTaiInfo dongTaiInfo, String token, String postId, String content, String parentId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		params.put("content", content);
		// parent_id is sent only for a reply to another comment; a top-level comment omits it.
		if (parentId != null) {
			params.put("parent_id", parentId);
		}
		
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().getAddCommentUrl() + "?", params);
		StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Logcat.d(TAG, "success : " + result);
				// isComment true reads "data" as the single new comment and inserts it at the head
				// of the post's comment list, so it appears first without a reload.
				parseDongTaiCommentList(handler, dongTaiInfo, result, true);
				handler.sendEmptyMessage(HTTP_ADD_COMMENT_FLAG);
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(HTTP_ADD_COMMENT_ERROR);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 解析对动态点赞
	 * @param handler
	 * @param dongTaiInfo
	 * @param result
	 */
	public static void parseComment(Handler handler, DongTaiInfo dongTaiInfo, String result) {
		try {
			JSONObject dongtaiObject = new JSONObject(result);
			int status = dongtaiObject.getInt("status");
			dongTaiInfo.setStatus(status);
			if (status == 0 && dongtaiObject.has("data")) {
				JSONObject data = dongtaiObject.getJSONObject("data");
				if (data.has("views") && data.getString("views").length() > 3) {
					// The old viewer list is cleared only when a new non-trivial list arrived, so
					// viewers are replaced rather than duplicated; an absent or empty "views"
					// keeps the old list.
					dongTaiInfo.getViewInfos().clear();
					JSONArray viewsJsonArray = data.getJSONArray("views");
					for (int i = 0; i < viewsJsonArray.length(); i++) {
						JSONObject viewJsonObject = viewsJsonArray.getJSONObject(i);
						UserInfo viewInfo = new UserInfo();
						viewInfo.setId(viewJsonObject.getInt("user_id"));
						viewInfo.setAttitude(viewJsonObject.getInt("attitude"));
						viewInfo.setAvatar_small(viewJsonObject.getString("image"));
						dongTaiInfo.addViewInfos(viewInfo);
					}
				}
				// views_count is required; when it is missing, HTTP_COMMENT_ERROR is sent, and the
				// caller then sends HTTP_COMMENT_FLAG.
				dongTaiInfo.setViewsCount(data.getInt("views_count"));
			} else {
				dongTaiInfo.setErrorMessage(dongtaiObject.getString("error_message"));
			}
		} catch (JSONException e) {
			// This parser reports HTTP_COMMENT_ERROR, not the post-list error code used by the
			// other parsers.
			handler.sendEmptyMessage(HTTP_COMMENT_ERROR);
		}
	}
	/**
	 * 查询动态是否已被删除
	 * @param context
	 * @param handler
	 * @param token
	 * @param postId
	 */
	public static void isPostDeleted(final Context context,  final Handler handler, String token, String postId) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("post_id", postId);
		Log.i(TAG, postId);
		RequestParams requestParams = new RequestParams(params);
		String url = Utils.getSign(SystemConfig.getInstance().isPostDeletedlUrl() + "?", params);
		StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "delete success:" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A code is sent only when "data" is true; false, a missing key, a parse error
					// or a transport failure all send nothing, so the caller can act only on a
					// positive answer.
					if (jsonObject.has("data")) {
						boolean data = jsonObject.getBoolean("data");
						if (data) {
							handler.sendEmptyMessage(HTTP_POST_DELETED_FLAG);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}
	
}
