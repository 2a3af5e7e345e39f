/*
 * Loads the side menu's advertisement and message feed with GET requests whose URIs come from
 * Utils.getSign, and posts a push channel binding. Two static flags, read and set through
 * synchronized accessors, allow one advert request and one feed request at a time. A call made
 * while one is in flight returns false and sends nothing, and the flag is cleared in the success,
 * failure and finish callbacks. Both getFeedList overloads share requestFeedList through the
 * FeedListTarget adapter, which skips parsing when the data's MD5 matches the one last stored in
 * the feed bean. Each parseFeedList overload then fills its own bean, updates that fragment's
 * static NEWSCOUNT and messages the fragment's handler.
 */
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
import com.miribex.station.bean.message.MessageCenterExtraVO;
import com.miribex.station.bean.message.MessageMenuFeed;
import com.miribex.station.bean.message.MessageMenuVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.menu.StationMenuFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed_type constants are matched against an item's type with equals, so the match is
 * case-sensitive. Only Friend and Visitor change how an item is stored.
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
	 * Set while a feed request is outstanding. It is accessed only through the synchronized
	 * methods below, so callers on different threads see the same value.
	 */
	private static boolean isLoading = false;
	/**
	 * A separate guard for advert requests, independent of isLoading, so one advert request and
	 * one feed request can run at the same time.
	 */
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
		if (isAdLoading()) {
			flag = false;
		} else {
			// The flag is set before sending, so a second call that arrives before the reply is
			// refused.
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
							setAdLoading(false);
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);

							Logcat.i(TAG, "ad success : " + content);
							MessageInfo msgInfo = StationHttpClient
									.getHttpMessage(content);
							// The flag is cleared here as well as in onFinish, so it is already
							// false while the reply is being parsed.
							setAdLoading(false);
							// parseAdvertise runs only when MessageCheck.isAvailabe accepts the
							// reply, and ADVERTISE_SUCCEED is sent only when every advert field
							// parsed.
							if (MessageCheck.isAvailabe(msgInfo,
									menuFragment.getHandler())) {
								if (parseAdvertise(menuFragment, advertise,
										msgInfo.getData())) {
									menuFragment.getHandler().sendEmptyMessage(
											StationMenuFragment.ADVERTISE_SUCCEED);
								}
							}
							// Status and error are copied whether or not the advert parsed.
							advertise.setStatus(msgInfo.getStatus());
							advertise.setErrorMessage(msgInfo.getError());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							advertise.setStatus(-1);
							// this.content is a field of the response handler, not the content
							// parameter of this method.
							advertise.setErrorMessage(this.content);
							menuFragment.getHandler().sendEmptyMessage(
									StationMenuFragment.LOAD_FAIL);
							setAdLoading(false);
						}

					});
		}
		return flag;
	}

	/**
	 * Fills advertise from a JSON object. A missing or mistyped key is logged and returns false,
	 * and the fields set before it keep their new values. Empty input returns false without
	 * touching advertise.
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
		// The adapter points the shared request at this fragment and its MenuMsgFeed.
		// totalMsgCount is also passed to the parser, so an offset of 0 clears the feed first.
		return requestFeedList(token, totalMsgCount, limit, new FeedListTarget() {

			@Override
			public StationHandler getHandler() {
				return menuFragment.getHandler();
			}

			@Override
			public String getMD5() {
				return menuMessage.getMD5();
			}

			@Override
			public void setMD5(String md5) {
				menuMessage.setMD5(md5);
			}

			@Override
			public void setResult(int status, String errorMessage) {
				menuMessage.setStatus(status);
				menuMessage.setErrorMessage(errorMessage);
			}

			@Override
			public void parse(String resultJson) {
				parseFeedList(menuFragment, menuMessage, resultJson, totalMsgCount);
			}
		});
	}

	/**
	 * Same request for the older menu (views/StationMenuFragment and its MessageMenuFeed).
	 */
	public static boolean getFeedList(
			final com.miribex.station.views.StationMenuFragment menuFragment,
			final MessageMenuFeed menuMessage, String token,
			final int totalMsgCount, int limit) {
		// The same adapter for the older fragment and its MessageMenuFeed, which selects the other
		// parseFeedList overload.
		return requestFeedList(token, totalMsgCount, limit, new FeedListTarget() {

			@Override
			public StationHandler getHandler() {
				return menuFragment.getHandler();
			}

			@Override
			public String getMD5() {
				return menuMessage.getMD5();
			}

			@Override
			public void setMD5(String md5) {
				menuMessage.setMD5(md5);
			}

			@Override
			public void setResult(int status, String errorMessage) {
				menuMessage.setStatus(status);
				menuMessage.setErrorMessage(errorMessage);
			}

			@Override
			public void parse(String resultJson) {
				parseFeedList(menuFragment, menuMessage, resultJson, totalMsgCount);
			}
		});
	}

	/**
	 * What the shared /feed/list request needs from a menu and its feed bean. getHandler is asked
	 * only when the reply arrives, so a handler created after the request is the one used.
	 */
	private interface FeedListTarget {
		StationHandler getHandler();

		String getMD5();

		void setMD5(String md5);

		void setResult(int status, String errorMessage);

		void parse(String resultJson);
	}

	/**
	 * Shared body of both getFeedList overloads. It returns false without sending while another
	 * feed request is in flight.
	 */
	private static boolean requestFeedList(String token,
			final int totalMsgCount, int limit, final FeedListTarget target) {
		boolean flag = true;
		if (isLoading()) {
			flag = false;
		} else {
			setLoading(true);

			Logcat.i(TAG, "total message count:" + totalMsgCount);
			Map<String, String> content = new HashMap<String, String>();
			content.put("token", token);
			// offset is the number of messages already loaded; 0 asks for the first page, which
			// both parsers treat as a full refresh.
			content.put("offset", String.valueOf(totalMsgCount));
			content.put("limit", String.valueOf(limit));
			String uri = Utils
					.getSign(SystemConfig.getInstance().getFeedList(), content);
			// The request parameters are filled key by key with the same three values that were
			// given to getSign.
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
							int splitLength = 500;
							// Logs the body as consecutive 500-character slices.
							for (int i = splitLength; i < content.length(); i += splitLength) {
								Logcat.i(TAG, content.substring(i - splitLength, i));
							}
							MessageInfo result = StationHttpClient
									.getHttpMessage(content);
							setLoading(false);
							// The MD5 check runs only when data is non-empty. A match sends
							// NO_DATA_CHANGEED and returns before setResult, so the bean keeps its
							// previous status and error.
							if (!TextUtils.isEmpty(result.getData())) {
								// 数据与上次相同时不再解析
								if (MD5Transfer.MD5(result.getData()).equals(
										target.getMD5())) {
									target.getHandler().sendEmptyMessage(
											StationMenuFragment.NO_DATA_CHANGEED);
									return;
								}
								// The new MD5 is stored before MessageCheck runs, so it is kept
								// even when the reply is then not parsed.
								target.setMD5(MD5Transfer.MD5(result
										.getData()));
							}
							if (MessageCheck.isAvailabe(result,
									target.getHandler())) {
								target.parse(result.getData());
							}
							// Status and error are recorded after parsing, for every reply that
							// gets past the MD5 check.
							target.setResult(result.getStatus(), result.getError());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							// As above, this.content is the handler's own field, not the
							// parameter.
							target.setResult(-1, this.content);
							target.getHandler().sendEmptyMessage(
									StationMenuFragment.LOAD_FAIL);
							setLoading(false);
						}

					});
		}

		return flag;
	}

	/**
	 * Fills the newer menu's feed through MenuMsgFeed.createMenuMsgFeedFromJson. NEWSCOUNT,
	 * SUCCEED and the broadcast follow only when that call returns true, and a null body returns
	 * false with no message sent.
	 */
	public static boolean parseFeedList(StationMenuFragment menuFragment,
			MenuMsgFeed menuMessage, String resultJson, int totalMsgCount) {
		boolean status = false;
		if (resultJson != null) {
			try {
				if (totalMsgCount <= 0) {
					menuMessage.clear();
				}
				boolean isParsed = menuMessage
						.createMenuMsgFeedFromJson(resultJson);
				if (isParsed) {
					// NEWSCOUNT takes the bean's badge total, replacing its earlier value.
					StationMenuFragment.NEWSCOUNT = menuMessage.getBadges();
					menuFragment.getHandler().sendEmptyMessage(StationMenuFragment.SUCCEED);
					Intent intent = new Intent("CCCCCCCCCC");
					// The broadcast is skipped when the fragment has no activity, but the handler
					// message above has already been sent.
					if (menuFragment.getActivity() != null) {
						menuFragment.getActivity().sendBroadcast(intent);// 将动作intent发送广播出去
					}
					status = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error marks the feed with status -1 and a fixed error text, then tells
				// the fragment.
				menuMessage.setStatus(-1);
				menuMessage.setErrorMessage("JSON 解析出错");
				menuFragment.getHandler().sendEmptyMessage(StationMenuFragment.FEED_LIST_JSON_PARSE_ERROR);
			}

		}

		return status;
	}

	/**
	 * Fills the older menu's feed from the /feed/list array. Friend and Visitor items, with their
	 * users from extra, take the feed's own slots, a later one replacing an earlier one; every other
	 * item is appended to the menu list. An offset of 0 or less replaces the feed.
	 */
	public static boolean parseFeedList(
			com.miribex.station.views.StationMenuFragment menuFragment,
			MessageMenuFeed menuMessage, String resultJson, int totalMsgCount) {
		boolean status = false;
		if (resultJson != null) {
			try {
				if (totalMsgCount <= 0) {
					menuMessage.clear();
				}
				// badges sums the badge values of this page only. For example, 2 + 0 + 1 = 3: on a
				// first page NEWSCOUNT becomes 3, and on a later page with NEWSCOUNT at 1 it
				// becomes 4.
				int badges = 0;
				JSONArray jsonFeed = new JSONArray(resultJson);
				for (int i = 0; i < jsonFeed.length(); i++) {
					JSONObject json = jsonFeed.getJSONObject(i);
					MessageMenuVO item = new MessageMenuVO();
					item.setType(json.getString("type"));
					// type, target_id, title, content, image, timestamp_str and badge are
					// required. sex and is_star fall back to "" and false when absent.
					item.setTarget_id(json.getInt("target_id"));
					item.setTitle(json.getString("title"));
					item.setContent(json.getString("content"));
					item.setImage(json.getString("image"));
					item.setTimestamp_str(json.getString("timestamp_str"));
					item.setBadge(json.getInt("badge"));
					item.setSex(json.optString("sex"));
					item.setStar(json.optBoolean("is_star"));
					badges += item.getBadge();
					if (feed_type_friend.equals(item.getType())
							|| feed_type_visitor.equals(item.getType())) {
						JSONArray users = json.optJSONArray("extra");
						// A missing extra array leaves the item's extra list empty; within the
						// array, every user key is required.
						for (int j = 0; users != null && j < users.length(); j++) {
							JSONObject user = users.getJSONObject(j);
							MessageCenterExtraVO extraVO = new MessageCenterExtraVO();
							extraVO.setId(user.getInt("id"));
							extraVO.setThumb(user.getString("thumb"));
							extraVO.setSex(user.getString("sex"));
							extraVO.setStar(user.getBoolean("is_star"));
							item.getExtraList().add(extraVO);
						}
						if (feed_type_friend.equals(item.getType())) {
							menuMessage.setFriend(item);
						} else {
							menuMessage.setVisitor(item);
						}
					} else {
						// Comment extra: the reacting user's avatar and name, the face of an
						// attitude and the feed text.
						JSONObject extra = json.optJSONObject("extra");
						if (extra != null) {
							// Missing keys in this extra object default to "" or 0 instead of
							// throwing.
							item.setExtra_image(extra.optString("image"));
							item.setExtra_attitude(extra.optInt("face"));
							item.setExtra_screen_name(extra.optString("screen_name"));
							item.setExtra_post_content(extra.optString("feed_content"));
						}
						menuMessage.addMenuItem(item);
					}
				}
				// A later page adds its badges to the count left after earlier taps.
				com.miribex.station.views.StationMenuFragment.NEWSCOUNT = badges
						+ (totalMsgCount <= 0 ? 0
								: com.miribex.station.views.StationMenuFragment.NEWSCOUNT);
				menuFragment.getHandler().sendEmptyMessage(
						com.miribex.station.views.StationMenuFragment.SUCCEED);
				if (menuFragment.getActivity() != null) {
					menuFragment.getActivity().sendBroadcast(new Intent("CCCCCCCCCC"));
				}
				status = true;
			} catch (JSONException e) {
				e.printStackTrace();
				// An error in any item stops the loop. Items stored before it stay in the bean,
				// and NEWSCOUNT is not updated.
				menuMessage.setStatus(-1);
				menuMessage.setErrorMessage("JSON 解析出错");
				menuFragment.getHandler().sendEmptyMessage(
						com.miribex.station.views.StationMenuFragment.FEED_LIST_JSON_PARSE_ERROR);
			}
		}
		return status;
	}

	/**
	 * Sends the token, user id and channel id to the bindBaiduPush URL. Both callbacks only pass
	 * through to the base handler, so the caller learns nothing of the outcome.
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
