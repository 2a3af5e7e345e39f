package com.miribex.station.base.http.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.menu.AdvertiseEntity;
import com.miribex.station.bean.menu.MenuMsgFeed;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.menu.StationMenuFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed and advertisement requests. A static flag for each kind allows only one request of that
 * kind in flight, shared across the whole process.
 */
public class MenuFeedHttpUtils {
	/**
	 * feed type :: system
	 */
	public static final String feed_type_system = "System";
	/**
	 * feed type :: attitude
	 */
	public static final String feed_type_attitude = "Attitude";
	/**
	 * feed type :: chat
	 */
	public static final String feed_type_chat = "Chat";
	/**
	 * feed type :: visitor
	 */
	public static final String feed_type_visitor = "Visitor";
	/**
	 * feed type :: friend
	 */
	public static final String feed_type_friend = "Friend";

	private static String TAG = MenuFeedHttpUtils.class.getSimpleName();

	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private static boolean isLoading = false;
	private static boolean isAdLoading = false;

	private synchronized static void setLoading(boolean load) {
		isLoading = load;
	}

	private synchronized static boolean isLoading() {
		Logcat.d(TAG, "isLoading: " + isLoading);
		return isLoading;
	}

	private synchronized static void setAdLoading(boolean load) {
		isAdLoading = load;
	}

	private synchronized static boolean isAdLoading() {
		return isAdLoading;
	}

	/**
	 * 获取广告内容
	 * 
	 * @return 已有请求在进行时返回false
	 */
	public static boolean getAdvertise(final Context context,
			final StationMenuFragment menuFragment,
			final AdvertiseEntity advertise) {
		boolean flag = true;
		// While a request is pending this returns false without sending anything. The caller gets
		// no handler message in that case.
		if (isAdLoading()) {
			flag = false;
		} else {
			setAdLoading(true);
			final AccountPreference accountPreference = new AccountPreference(
					context);

			String token = accountPreference.getToken();
			Map<String, String> content = new HashMap<String, String>();
			content.put("token", token);
			String uri = Utils.getSign(SystemConfig.getInstance()
					.getAdvertise(), content);
			RequestParams requestParams = new RequestParams(content);
			StationHttpClient.get(uri, requestParams,
					new StationAsyncHttpResponseHandler() {

						@Override
						public void onFinish() {
							// onFinish clears the flag whichever callback ran. onSuccess and
							// onFailure also clear it, so the flag is reset even if only one of
							// them is reached.
							setAdLoading(false);
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);

							Logcat.i(TAG, "ad success : " + content);
							MessageInfo msgInfo = StationHttpClient
									.getHttpMessage(content);
							setAdLoading(false);
							if (MessageCheck.isAvailabe(msgInfo,
									menuFragment.getHandler())) {
								if (parseAdvertise(menuFragment, advertise,
										msgInfo.getData())) {
									menuFragment.getHandler().sendEmptyMessage(
											2002);
								}
							}
							advertise.setStatus(msgInfo.getStatus());
							advertise.setErrorMessage(msgInfo.getError());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							advertise.setStatus(-1);
							// this.content is the handler's own field, not the content argument of
							// this callback.
							advertise.setErrorMessage(this.content);
							menuFragment.getHandler().sendEmptyMessage(
									2001);
							setAdLoading(false);
						}

					});
		}
		return flag;
	}

	/**
	 * Every field is required. A missing one returns false, leaving advertise partly filled with
	 * the fields read before it. A null or empty input returns false.
	 */
	public static boolean parseAdvertise(StationMenuFragment menuFragment,
			AdvertiseEntity advertise, String resultJson) {
		if (!Utils.isEmpty(resultJson)) {
			try {
				JSONObject json = new JSONObject(resultJson);
				advertise.setId(json.getInt("advert_id"));
				advertise.setTitle(json.getString("title"));

				advertise.setStartTime(json.getLong("start_time"));
				advertise.setEndTime(json.getLong("end_time"));
				advertise.setCreateTime(json.getLong("create_time"));

				advertise.setUrl(json.getString("url"));
				advertise.setAdStatus(json.getInt("status"));
				advertise.setImageUrl(json.getString("image_url"));
				return true;
			} catch (JSONException e) {
				Logcat.e(TAG, e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 获取动态信息，用于填充首页动态列表
	 * 
	 * @param menuFragment
	 *            接收结果的fragment
	 * @param menuMessage
	 *            Menu message feed bean
	 * @param token
	 *            用户token
	 * @param totalMsgCount
	 *            已加载的消息数，作为offset
	 * @param limit
	 *            获取条数
	 * @return 已有请求在进行时返回false
	 */
	public static boolean getFeedList(final StationMenuFragment menuFragment,
			final MenuMsgFeed menuMessage, String token,
			final int totalMsgCount, int limit) {
		boolean flag = true;
		if (isLoading()) {
			flag = false;
		} else {
			setLoading(true);

			Logcat.i(TAG, "total message count:" + totalMsgCount);
			Map<String, String> content = new HashMap<String, String>();
			content.put("token", token);
			// The offset is the count already loaded. With 20 loaded and limit 10, the next 10
			// items are requested.
			content.put("offset", String.valueOf(totalMsgCount));
			content.put("limit", String.valueOf(limit));
			String uri = Utils
					.getSign(SystemConfig.getInstance().getFeedList(), content);
			// Built separately from content with the same three keys. Both must stay identical or
			// the sent parameters will not match the signature.
			RequestParams requestParams = new RequestParams();
			requestParams.put("token", token);
			requestParams.put("offset", String.valueOf(totalMsgCount));
			requestParams.put("limit", String.valueOf(limit));
			StationHttpClient.get(uri, requestParams,
					new StationAsyncHttpResponseHandler() {

						@Override
						public void onFinish() {
							setLoading(false);
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							// Only full 500-character chunks are logged. A 1200-character reply
							// logs 0–500 and 500–1000. The last 200 characters, and any reply
							// shorter than 500, are not logged.
							int splitLength = 500;
							for (int i = splitLength; i < content.length(); i += splitLength) {
								Logcat.i(TAG, content.substring(i - splitLength, i));
							}
							MessageInfo result = StationHttpClient
									.getHttpMessage(content);
							setLoading(false);
							if (!TextUtils.isEmpty(result.getData())) {
								// 数据与上次相同时不再解析
								if (MD5Transfer.MD5(result.getData()).equals(
										menuMessage.getMD5())) {
									menuFragment.getHandler().sendEmptyMessage(
											4000);
									return;
								}
								menuMessage.setMD5(MD5Transfer.MD5(result
										.getData()));
							}
							if (MessageCheck.isAvailabe(result,
									menuFragment.getHandler())) {
								parseFeedList(menuFragment, menuMessage,
										result.getData(), totalMsgCount);
							}
							menuMessage.setStatus(result.getStatus());
							menuMessage.setErrorMessage(result.getError());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							menuMessage.setStatus(-1);
							menuMessage.setErrorMessage(this.content);
							menuFragment.getHandler().sendEmptyMessage(
									2001);
							setLoading(false);
						}

					});
		}

		return flag;
	}

	public static boolean parseFeedList(StationMenuFragment menuFragment,
			MenuMsgFeed menuMessage, String resultJson, int totalMsgCount) {
		boolean status = false;
		// A null result returns false and sends no handler message.
		if (resultJson != null) {
			try {
				// An offset of 0 or less replaces the feed; a larger offset appends to it.
				if (totalMsgCount <= 0) {
					menuMessage.clear();
				}
				boolean isParsed = menuMessage
						.createMenuMsgFeedFromJson(resultJson);
				if (isParsed) {
					// NEWSCOUNT is a static field, so the badge count is shared by every
					// StationMenuFragment.
					StationMenuFragment.NEWSCOUNT = menuMessage.getBadges();
					menuFragment.getHandler().sendEmptyMessage(2000);
					Intent intent = new Intent("CCCCCCCCCC");
					// getActivity() is null while the fragment is detached; the broadcast is sent
					// only while it is attached.
					if (menuFragment.getActivity() != null) {
						menuFragment.getActivity().sendBroadcast(intent);// 将动作intent发送广播出去
					}
					status = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				menuMessage.setStatus(-1);
				menuMessage.setErrorMessage("JSON 解析出错");
				menuFragment.getHandler().sendEmptyMessage(3000);
			}

		}

		return status;
	}

	/**
	 * The reply is ignored, and failure is neither retried nor reported to the caller.
	 */
	public static void bindBaiduPush(String token, String userId,
			String channelId) {
		Map<String, String> childContent = new HashMap<String, String>();

		childContent.put("token", token);
		childContent.put("user_id", userId);
		childContent.put("channel_id", channelId);

		RequestParams param = new RequestParams(childContent);

		String uri = Utils.getSign(SystemConfig.getInstance()
				.bindBaiduPush()
				+ "?", childContent);

		StationHttpClient.post(uri, param,
				new StationAsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						super.onFailure(e, response);
					}

				});

	}
}
