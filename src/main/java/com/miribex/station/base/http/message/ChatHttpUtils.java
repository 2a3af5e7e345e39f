/*
 * Fetches, sends and parses chat messages for a ChatFragment, storing them in a ChatDetail and
 * signalling the fragment's handler with message codes. getChatDetailInfo and getNewMessage send
 * the same kind of GET request and both pass the reply to parseChatDetail, which appends to the
 * ChatDetail's parallel lists. addNewChatMessage posts one message, and parseAddNewChat appends
 * the returned message to those same lists. Nothing here clears the shared ChatDetail, so each
 * reply grows it, and the fragment reads it after the handler message arrives. Replies come
 * through the response handler's callbacks, after the calling method has already returned.
 */
package com.miribex.station.base.http.message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.ChatDetail;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.ChatFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHttpUtils {
	private static String TAG = ChatHttpUtils.class.getSimpleName();

	/**
	 * Requests a page of chat history with one user. The fragment gets HTTP_CHAT_DETAIL_FLAG when
	 * the reply parses, and HTTP_CHAT_DETAIL_ERROR on a parse error or a failed request.
	 */
	public static void getChatDetailInfo(final ChatFragment chatFragment,
			final ChatDetail chatDetail, String token, String time, String uid,
			String limit) {
		Map<String, String> content = new HashMap<String, String>();

		content.put("token", token);
		// time is optional: when it is null, the key is left out of both the request parameters
		// and the map given to getSign.
		if (time != null) {
			content.put("time", time);
		}
		content.put("uid", uid);
		content.put("limit", limit);

		RequestParams param = new RequestParams(content);

		// The URI comes from Utils.getSign over the base URL plus "?" and the same map that became
		// the request parameters.
		String uri = Utils.getSign(SystemConfig.getInstance()
				.getChatDetailUrl() + "?", content);

		StationHttpClient.get(uri, param,
				new StationAsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Logcat.d(TAG, "接受success : " + content);
						// Parsing finishes before the handler message is sent, so the fragment
						// already sees the appended entries when it handles the flag.
						boolean parseOk = parseChatDetail(chatFragment,
								chatDetail, content);
						if (parseOk) {
							chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_CHAT_DETAIL_FLAG);
						} else {
							chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_CHAT_DETAIL_ERROR);
						}

						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Logcat.d(TAG, "接受onFailure : " + content);
						chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_CHAT_DETAIL_ERROR);
						super.onFailure(error, content);
					}
				});

	}

	/**
	 * Each entry adds one element to every list: id, userId, contentType, createTime,
	 * createTimeStr, content, image and userInfo. Index i across the lists is therefore the same
	 * message. Any JSONException returns false; whole entries added before it stay in the lists,
	 * and the entry it stopped in is dropped.
	 */
	public static boolean parseChatDetail(final ChatFragment chatFragment,
			final ChatDetail chatDetail, String resultJson) {
		boolean parseOk = false;
		try {
			JSONObject resultObject = new JSONObject(resultJson);
			// error_message is stored when present, but parsing still goes on to "data"; a body
			// without that array throws and returns false.
			if (resultObject.has("error_message")) {
				chatDetail.setErrorMessage(resultObject
						.getString("error_message"));
			}
			JSONArray jsonArray = resultObject.getJSONArray("data");
			JSONObject jsonObject;
			// 倒序取出jsonArray的信息
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				// The loop runs from the last array element to the first, so data [A, B, C] is
				// appended as C, B, A after whatever the lists already hold.
				jsonObject = jsonArray.getJSONObject(i);
				chatDetail.id.add(jsonObject.getString("id"));
				chatDetail.userId.add(jsonObject.getString("user_id"));
				chatDetail.contentType.add(jsonObject.getString("content_type"));
				chatDetail.createTime.add(jsonObject.getString("create_time"));
				chatDetail.createTimeStr.add(jsonObject
						.getString("create_time_str"));
				chatDetail.content.add(jsonObject.getString("content"));

				// 从jsonObject中取出image信息保存到Map中，加入到
				// chatDetail.image集合
				if (jsonObject.has("image")) {
					JSONObject imageObject = jsonObject
							.getJSONObject("image");

					Map<String, String> image = new HashMap<String, String>();
					image.put("small", imageObject.getString("small"));
					image.put("small_width",
							imageObject.getString("small_width"));
					image.put("small_height",
							imageObject.getString("small_height"));
					image.put("large", imageObject.getString("large"));
					chatDetail.image.add(image);
				} else {
					// The empty map keeps the image list the same length as the other lists for
					// messages without a picture.
					chatDetail.image.add(new HashMap<String, String>());
				}

				// 将userInfo信息转成jsonObject
				JSONObject userObject = jsonObject.getJSONObject("user");
				UserInfo userInfo = new UserInfo();
				// Every user field except is_star is required, including the avatar object below.
				// A missing or mistyped one throws and ends the whole parse.
				userInfo.setId(userObject.getInt("id"));
				userInfo.setUserName(userObject.getString("username"));
				userInfo.setScreen_name(userObject.getString("screen_name"));
				userInfo.setSex(userObject.getString("sex"));
				userInfo.setBirthday(userObject.getString("birthday"));
				userInfo.setLat(userObject.getDouble("lat"));
				userInfo.setLng(userObject.getDouble("lng"));
				userInfo.setRegisterTime(userObject.getString("register_time"));
				userInfo.setRegisterTimeStr(userObject
						.getString("register_time_str"));
				userInfo.setLastActionTime(userObject
						.getString("last_action_time"));
				userInfo.setSignature(userObject.getString("signature"));
				userInfo.setEnabled(userObject.getString("enabled"));
				userInfo.setAge(userObject.getInt("age"));
				// 判断是否有"is_star"，如有就保存为布尔值
				if (userObject.has("is_star")) {
					userInfo.setStar(userObject.getBoolean("is_star"));
				}
				// 得到头像信息，取出userInfo.setAvatar_small和userInfo.setAvatar_huge属性
				JSONObject avatarObject = userObject
						.getJSONObject("avatar");
				userInfo.setAvatar_small(avatarObject.getString("small"));
				userInfo.setAvatar_huge(avatarObject.getString("huge"));

				chatDetail.userInfo.add(userInfo);
			}
			parseOk = true;
		} catch (JSONException e) {
			chatDetail.dropPartialEntry();
			parseOk = false;
		}

		return parseOk;
	}

	/**
	 * Posts one message of type text, location or image. Only the fields for that type are added,
	 * so content goes only with "text" and lat/lng only with "location".
	 */
	public static void addNewChatMessage(final ChatFragment chatFragment,
			final ChatDetail chatDetail, String token, String userId,
			String type, String content, String imageUrl, String lat, String lng) {
		Map<String, String> param = new HashMap<String, String>();

		param.put("token", token);
		param.put("uid", userId);
		param.put("content_type", type);

		// type must not be null, because equals is called on it.
		if (type.equals("text")) {
			param.put("content", content);
		}
		if (type.equals("location")) {
			param.put("lat", lat);
			param.put("lng", lng);
		}

		RequestParams params = new RequestParams(param);

		// The image file is put into params only, not into the map that getSign receives.
		if (type.equals("image")) {
			// When Utils.isEmpty reports the path empty, no file is attached to the image-type
			// message.
			if (!Utils.isEmpty(imageUrl)) {
				try {
					params.put("image", new File(imageUrl));
				} catch (FileNotFoundException e) {
					chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_ADD_CHAT_ERROR);
				}
			}

		}

		String uri = Utils.getSign(SystemConfig.getInstance().getAddChatUrl()
				+ "?", param);

		StationHttpClient.post(uri, params,
				new StationAsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Logcat.d(TAG, "发送success : " + content);
						// The reply is parsed into chatDetail before HTTP_ADD_CHAT_FLAG is sent.
						parseAddNewChat(chatFragment, chatDetail, content);
						chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_ADD_CHAT_FLAG);

						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Logcat.d(TAG, "发送onFailure : " + content);
						chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_ADD_CHAT_ERROR);
						super.onFailure(error, content);
					}
				});
	}

	/**
	 * Adds the returned message to chatDetail when status is 0 and data holds an object; for any
	 * other status it stores error_message instead.
	 */
	public static void parseAddNewChat(final ChatFragment chatFragment,
			final ChatDetail chatDetail, String resultJson) {
		try {
			JSONObject jsonObject = new JSONObject(resultJson);

			int status = jsonObject.getInt("status");

			// The status is stored first, so it is set even when later keys are missing.
			chatDetail.setStatus(status);
			if (status == 0) {
				// getString returns the raw text of data, so "{}" or "[]" (length 2) skip parsing
				// and leave the lists unchanged.
				if (jsonObject.getString("data").length() > 3) {

					JSONObject dataObject = jsonObject.getJSONObject("data");

					// An id already present in chatDetail.id returns before anything is added, so
					// a repeated reply does not add the message twice.
					if (chatDetail.id.contains(dataObject.getString("id"))) {
						return;
					}
					chatDetail.id.add(dataObject.getString("id"));
					chatDetail.userId.add(dataObject.getString("user_id"));
					chatDetail.contentType.add(dataObject
							.getString("content_type"));
					chatDetail.createTime.add(dataObject
							.getString("create_time"));
					chatDetail.createTimeStr.add(dataObject
							.getString("create_time_str"));
					chatDetail.content.add(dataObject.getString("content"));

					if (dataObject.has("image")) {
						JSONObject imageObject = dataObject
								.getJSONObject("image");
						Map<String, String> image = new HashMap<String, String>();
						image.put("small", imageObject.getString("small"));
						image.put("small_width",
								imageObject.getString("small_width"));
						image.put("small_height",
								imageObject.getString("small_height"));
						image.put("large", imageObject.getString("large"));
						chatDetail.image.add(image);
					} else {
						// Here a message without an image adds null rather than an empty map. This
						// still keeps the lists aligned by index, so readers of image must handle
						// both forms.
						chatDetail.image.add(null);
					}
					// 将userInfo信息转成jsonObject
					JSONObject userObject = dataObject.getJSONObject("user");
					UserInfo userInfo = new UserInfo();
					userInfo.setId(userObject.getInt("id"));
					userInfo.setUserName(userObject.getString("username"));
					userInfo.setScreen_name(userObject.getString("screen_name"));
					userInfo.setSex(userObject.getString("sex"));
					userInfo.setBirthday(userObject.getString("birthday"));
					userInfo.setLat(userObject.getDouble("lat"));
					userInfo.setLng(userObject.getDouble("lng"));
					userInfo.setRegisterTime(userObject
							.getString("register_time"));
					userInfo.setRegisterTimeStr(userObject
							.getString("register_time_str"));
					userInfo.setLastActionTime(userObject
							.getString("last_action_time"));
					userInfo.setSignature(userObject.getString("signature"));
					userInfo.setEnabled(userObject.getString("enabled"));
					userInfo.setAge(userObject.getInt("age"));
					// 判断是否有"is_star"，如有就保存为布尔值
					if (userObject.has("is_star")) {
						userInfo.setStar(userObject.getBoolean("is_star"));
					}
					// 得到头像信息，取出userInfo.setAvatar_small和userInfo.setAvatar_huge属性
					JSONObject avatarObject = userObject
							.getJSONObject("avatar");
					userInfo.setAvatar_small(avatarObject.getString("small"));
					userInfo.setAvatar_huge(avatarObject.getString("huge"));

					chatDetail.userInfo.add(userInfo);
				}
			} else {
				// Parses the body again to read error_message; if that key is missing, control
				// goes to the catch below.
				JSONObject errorMsg = new JSONObject(resultJson);
				chatDetail.setErrorMessage(errorMsg.getString("error_message"));
			}
		} catch (JSONException e) {
			// On any parse error the fragment gets HTTP_ADD_CHAT_ERROR from here.
			chatDetail.dropPartialEntry();
			chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_ADD_CHAT_ERROR);
		}
	}

	/**
	 * Polls for newer messages with the same parameters as getChatDetailInfo and appends them
	 * through parseChatDetail. Only a successful parse signals the fragment, with
	 * HTTP_NEW_MESSAGE_FLAG.
	 */
	public static void getNewMessage(final ChatFragment chatFragment,
			final ChatDetail chatDetail, String token, String time, String uid,
			String limit) {
		Map<String, String> content = new HashMap<String, String>();

		content.put("token", token);
		if (time != null) {
			content.put("time", time);
		}
		content.put("uid", uid);
		content.put("limit", limit);

		RequestParams param = new RequestParams(content);

		String uri = Utils.getSign(SystemConfig.getInstance()
				.getNewMessaheUrl() + "?", content);

		StationHttpClient.get(uri, param,
				new StationAsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Logcat.d(TAG, "new message success : " + content);
						boolean parseOk = parseChatDetail(chatFragment,
								chatDetail, content);
						if (parseOk) {
							chatFragment.getHandler().sendEmptyMessage(ChatFragment.HTTP_NEW_MESSAGE_FLAG);
						}

						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// A failed poll is only logged; the fragment gets no message.
						Logcat.d(TAG, "new message onFailure : " + content);
						super.onFailure(error, content);
					}
				});

	}
}
