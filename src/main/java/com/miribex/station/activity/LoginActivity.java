/*
 * Runs the sign-in screen. A tap on the Weibo or QQ image starts that platform's OAuth flow, and
 * weiboSign posts the access token it returns to the matching server login endpoint. Server
 * replies become messages on the shared static loginHandler, which stores the session token and
 * user details in AccountPreference, opens either the profile editor or InterlocutionActivity, and
 * finishes this screen. onResume skips the flow when a stored session token has not expired, or
 * replays weiboSign with a saved access token. A station count is fetched at creation and shown in
 * the online numbers label.
 */
package com.miribex.station.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.miribex.station.R;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfoEdit;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();

	MyToast myToast;
	AccountPreference pref;

	private Context mContext = null;

	private ImageView weiboLoginImageView = null;
	private ImageView qqLoginImageView = null;

	/**
	 * Time of the last Weibo tap in milliseconds. Every tap updates it, whether or not the tap is
	 * accepted.
	 */
	private long lastWeiboTapTime = 0;

	/**
	 * Static because the static getStationNum reaches the handler only through this field.
	 * onCreate must assign it before getStationNum runs.
	 */
	static LoginHandler loginHandler = null;
	/**
	 * Created lazily in weiboLogin and reset to null after each Weibo outcome, so the next attempt
	 * builds a fresh service. onActivityResult needs it non-null to forward the SSO result.
	 */
	UMSocialService controller = null;
	/**
	 * At most one progress dialog is kept. Each new login attempt cancels the previous dialog
	 * before showing its own.
	 */
	StationProgressDialog loginDialog = null;

	private static Tencent mTencent;
	/**
	 * Result of saveUserInfo. It decides whether the station cache is cleared when a registered
	 * user moves on to InterlocutionActivity.
	 */
	private boolean isUserChanged;
	/**
	 * Set on each tap, or restored from preferences in onResume. weiboSign, onActivityResult and
	 * LOGIN_SUCCEED all branch on it.
	 */
	private int loginType;
	private MyStationPreference myStationPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		weiboLoginImageView = (ImageView) findViewById(R.id.im_weibo_login);
		weiboLoginImageView.setOnClickListener(this);
		qqLoginImageView = (ImageView) findViewById(R.id.im_qq_login);
		qqLoginImageView.setOnClickListener(this);
		myToast = new MyToast(this);
		mContext = this;
		loginHandler = new LoginHandler(mContext);
		pref = new AccountPreference(mContext);
		// Stores the four-letter text "null", not a null reference.
		pref.setStationMenu("null");
		myStationPreference = new MyStationPreference(mContext);
		// Runs after loginHandler is assigned, because its callbacks post to that handler.
		getStationNum();
	}

	@Override
	public void onClick(View v) {
		if (!HttpUtils.getNetworkState(mContext)) {
			new MyToast(mContext).show(R.string.network_error);
		} else {
			switch (v.getId()) {
			case R.id.im_weibo_login:
				loginType = AccountPreference.WEIBO_LOGIN;
				// Example: a first tap at t is accepted. A tap at t+1500 is ignored but moves the
				// mark to t+1500. A tap at t+3600 is accepted, since 2100 > 1980.
				if ((System.currentTimeMillis() - lastWeiboTapTime) > 1980) {
					lastWeiboTapTime = System.currentTimeMillis();
					weiboLogin();
				} else {
					lastWeiboTapTime = System.currentTimeMillis();
				}
				break;
			case R.id.im_qq_login:
				loginType = AccountPreference.QQ_LOGIN;
				if (loginDialog != null) {
					loginDialog.cancel();
					loginDialog = null;
				}
				loginDialog = new StationProgressDialog(this);
				loginDialog.setMessage(getResources().getString(R.string.login_loading));
				loginDialog.show();
				// A new Tencent instance is created on every QQ tap. Its result reaches
				// BaseUiListener once onActivityResult forwards the activity result to it.
				mTencent = Tencent.createInstance(GlobalData.QQ_APP_ID, getApplicationContext());
				mTencent.login(this, "all", new BaseUiListener());
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty session token whose expiry is not earlier than Utils.getTimestamp() bypasses
		// login. The user goes straight to StationMyInfoEdit with the registration flag, and the
		// station cache is cleared.
		if (!Utils.isEmpty(pref.getToken()) && pref.getTokenExpires() >= Utils.getTimestamp()
				&& !pref.isRegCompleted()) {
			Intent intent = new Intent(mContext, StationMyInfoEdit.class);
			intent.putExtra("reg_completed", pref.isRegCompleted());
			startActivity(LoginActivity.this, intent, true);
		} else if (!Utils.isEmpty(pref.getToken()) && pref.getTokenExpires() >= Utils.getTimestamp()
				&& pref.isRegCompleted()) {
			Intent intent = new Intent(mContext, StationMyInfoEdit.class);
			intent.putExtra("reg_completed", pref.isRegCompleted());
			startActivity(LoginActivity.this, intent, true);
		} else if (!Utils.isEmpty(pref.getAccessToken())) {
			loginType = pref.getLoginType();
			weiboSign(pref.getAccessToken());
		}
	}

	/**
	 * 实现新浪微博OAuth验证的登录
	 */
	private void weiboLogin() {
		if (loginDialog != null) {
			loginDialog.cancel();
			loginDialog = null;
		}
		loginDialog = new StationProgressDialog(this);
		loginDialog.setMessage(getResources().getString(R.string.login_loading));
		loginDialog.show();
		// Cancelling the dialog re-enables the Weibo image, which is made unclickable while OAuth
		// runs.
		loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (weiboLoginImageView != null) {
					weiboLoginImageView.setClickable(true);
				}
			}
		});
		// The network is checked again here. On failure the stored account is wiped and the UI is
		// restored before anything is sent.
		if (!HttpUtils.getNetworkState(mContext)) {
			pref.cleanAccount();
			if (loginDialog != null) {
				loginDialog.cancel();
				loginDialog = null;
			}
			if (weiboLoginImageView != null) {
				weiboLoginImageView.setClickable(true);
			}
			new MyToast(mContext).show(R.string.network_error);
		} else {
			if (controller == null) {
				controller = UMServiceFactory.getUMSocialService("ubox", RequestType.SOCIAL);
			}

			// 设置新浪SSO handler
			controller.getConfig().setSinaSsoHandler(new SinaSsoHandler());
			if (weiboLoginImageView != null) {
				// Blocks repeated OAuth starts. Each failure or cancel path below makes the image
				// clickable again.
				weiboLoginImageView.setClickable(false);
			}

			controller.doOauthVerify(mContext, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

				@Override
				public void onStart(SHARE_MEDIA platform) {

				}

				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					Logcat.d(TAG, "发生错误：" + e.toString());
					pref.cleanAccount();
					if (loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					if (controller != null) {
						controller = null;
					}
					if (weiboLoginImageView != null) {
						weiboLoginImageView.setClickable(true);
					}
				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					// The token key depends on expires_in. If it is empty, access_secret is used;
					// otherwise access_token is used. If the chosen value is empty, the account is
					// wiped and the UI restored. A null bundle changes nothing, and the dialog
					// stays open.
					if (value != null) {
						String expiresIn = value.getString("expires_in");
						if (Utils.isEmpty(expiresIn)) {
							String access_secret = value.getString("access_secret");
							if (Utils.isEmpty(access_secret)) {
								Logcat.d(TAG, "发生错误W："+ "null");
								pref.cleanAccount();
								if (loginDialog != null) {
									loginDialog.cancel();
									loginDialog = null;
								}
								if (controller != null) {
									controller = null;
								}
								if (weiboLoginImageView != null) {
									weiboLoginImageView.setClickable(true);
								}
							} else {
								if (weiboLoginImageView != null) {
									weiboLoginImageView.setEnabled(false);
									weiboLoginImageView.setClickable(false);
								}
								// The token is saved before the server call, so onResume can retry
								// with it if this screen is shown again.
								pref.setAccessToken(access_secret);
								pref.setLoginType(loginType);
								weiboSign(access_secret);
							}
						} else {
							String access_token = value.getString("access_token");
							if (Utils.isEmpty(access_token)) {
								Logcat.d(TAG, "发生错误："+ "null");
								pref.cleanAccount();
								if (loginDialog != null) {
									loginDialog.cancel();
									loginDialog = null;
								}
								if (controller != null) {
									controller = null;
								}
								if (weiboLoginImageView != null) {
									weiboLoginImageView.setClickable(true);
								}
							} else {
								if (weiboLoginImageView != null) {
									weiboLoginImageView.setEnabled(false);
									weiboLoginImageView.setClickable(false);
								}
								pref.setAccessToken(access_token);
								pref.setLoginType(loginType);
								weiboSign(access_token);
							}
						}
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
					if (loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					if (controller != null) {
						controller = null;
					}
					if (weiboLoginImageView != null) {
						weiboLoginImageView.setClickable(true);
					}
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void weiboSign(String access_token) {
		String url;
		Map<String, String> map = new HashMap<String, String>();
		// The channel comes from manifest meta-data. It is sent both as a POST parameter and in
		// the map that Utils.getSign turns into the URL.
		String umeng_channel = Utils.getApplicationMetaData(this, "UMENG_CHANNEL");
		final RequestParams reqParams = new RequestParams();
		reqParams.put("access_token", access_token);
		reqParams.put("channelID", umeng_channel);
		map.put("access_token", access_token);
		map.put("channelID", umeng_channel);
		// loginType picks the server endpoint: Weibo, or else QQ.
		if (loginType == AccountPreference.WEIBO_LOGIN) {
			url = Utils.getSign(SystemConfig.getInstance().getWeiboLogin() + "?", map);
		} else {
			url = Utils.getSign(SystemConfig.getInstance().getQQLogin() + "?", map);
		}
		StationHttpClient.post(url, reqParams, new StationAsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// The response carries the session token, so it is not logged
				Logcat.d(TAG, "login response received");
				MessageInfo msgInfo = StationHttpClient.getHttpMessage(response);
				// Valid replies hand their data to the handler as LOGIN_SUCCEED. Any other reply
				// wipes the account and re-enables the Weibo image.
				if (MessageCheck.isAvailabe(msgInfo, loginHandler)) {
					Message msg = loginHandler.obtainMessage(LoginHandler.LOGIN_SUCCEED);
					msg.obj = msgInfo.getData();
					loginHandler.sendMessage(msg);
				} else {
					pref.cleanAccount();
					if (loginDialog != null) {
						loginDialog.cancel();
						loginDialog = null;
					}
					if (controller != null) {
						controller = null;
					}
					if (weiboLoginImageView != null) {
						weiboLoginImageView.setEnabled(true);
						weiboLoginImageView.setClickable(true);
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				// A transport failure gets the same cleanup as a rejected reply.
				pref.cleanAccount();
				if (loginDialog != null) {
					loginDialog.cancel();
					loginDialog = null;
				}
				if (controller != null) {
					controller = null;
				}
				if (weiboLoginImageView != null) {
					weiboLoginImageView.setEnabled(true);
					weiboLoginImageView.setClickable(true);
				}
			}
		});
	}

	/**
	 * Optionally clears the cached station JSON, then starts the target and finishes this
	 * activity, so Back does not return to the login screen.
	 */
	private void startActivity(Activity context, Intent intent, boolean isClearCache) {
		if (isClearCache) {
			myStationPreference.clearStationJson();
		}
		context.startActivity(intent);
		context.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by the platform chosen last. Only request code 64132 goes to the Sina
		// SSO handler, while QQ receives every result.
		if (loginType == AccountPreference.WEIBO_LOGIN) {
			if (controller != null) {
				UMSsoHandler ssoHandler = controller.getConfig().getSinaSsoHandler();
				if (ssoHandler != null) {
					if (requestCode == 64132) {
						ssoHandler.authorizeCallBack(requestCode, resultCode, data);
					}
				}
			}
		} else if (loginType == AccountPreference.QQ_LOGIN) {
			if (mTencent != null) {
				mTencent.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Static, and reports only through loginHandler. A reply that fails MessageCheck sends
	 * nothing. A transport failure sends STATION_NUM_SUCCEED with obj left null, so the handler
	 * decides what count to show. Exceptions thrown while building or posting the request are
	 * swallowed.
	 */
	public static void getStationNum() {
		try {
			String url;
			url = Utils.getSign(SystemConfig.getInstance().getStationNum() + "?", null);

			StationHttpClient.post(url, null, new StationAsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					Logcat.d(TAG, "getStationNum: "+ response);
					MessageInfo msgInfo = StationHttpClient.getHttpMessage(response);
					if (MessageCheck.isAvailabe(msgInfo, loginHandler)) {
						Message msg = loginHandler.obtainMessage(LoginHandler.STATION_NUM_SUCCEED);
						msg.obj = msgInfo.getData();
						loginHandler.sendMessage(msg);
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					Message msg = loginHandler.obtainMessage(LoginHandler.STATION_NUM_SUCCEED);
					loginHandler.sendMessage(msg);
				}
			});

		} catch (Exception e) {
		}

	}

	/**
	 * Receives the QQ login outcome. A result holding access_token goes to weiboSign, which posts
	 * to the QQ endpoint because loginType is QQ_LOGIN. A result without that key does nothing and
	 * leaves the dialog showing.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			loginDialog.dismiss();
		}

		@Override
		public void onComplete(JSONObject values) {
			try {
				if (values.has("access_token")) {
					String access_token = values.getString("access_token");
					weiboSign(access_token);
				}
			} catch (JSONException e) {
				loginDialog.dismiss();
				e.printStackTrace();
			}

		}

		@Override
		public void onError(UiError e) {
			loginDialog.dismiss();
			myToast.showMsg(e.errorMessage);
		}
	}

	/**
	 * Runs on the thread that created it in onCreate, so it can touch views and preferences
	 * directly.
	 */
	private class LoginHandler extends StationHandler {
		private Context context;

		public LoginHandler(Context context) {
			super(context);
			this.context = context;
		}

		public static final int LOGIN_SUCCEED = 2000;
		public static final int STATION_NUM_SUCCEED = 2001;

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The expected shape is {"token":{"token":...,"expires":...},"user":...}. The inner
			// token is read via getString and parsed again, so it may be an object or a JSON
			// string. A parse error skips the remaining fields, but navigation below still
			// happens.
			case LOGIN_SUCCEED: {
				if (weiboLoginImageView != null) {
					weiboLoginImageView.setClickable(false);
				}
				try {
					// The image stays unclickable while the next screen is opened.
					JSONObject jObject = new JSONObject(msg.obj.toString());
					if (jObject.has("token")) {
						JSONObject jToken = new JSONObject(jObject.getString("token"));
						if (jToken.has("token")) {
							pref.setToken(jToken.getString("token"));
						}
						if (jToken.has("expires")) {
							pref.setTokenExpires(jToken.getLong("expires"));
						}
					}
					if (jObject.has("user")) {
						pref.setUserDetail(jObject.getString("user"));
						isUserChanged = pref.saveUserInfo(jObject.getString("user"));
					}
					pref.setLoginType(loginType);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				boolean reg_completed = pref.isRegCompleted();
				if (controller != null) {
					controller = null;
				}

				// An unregistered user goes to the profile editor with the login type, always
				// clearing the cache. A registered user goes to InterlocutionActivity, which
				// clears the cache only if saveUserInfo reported a changed user.
				if (!reg_completed) {
					Intent intent = new Intent(mContext, StationMyInfoEdit.class);
					intent.putExtra("reg_completed", reg_completed);
					intent.putExtra("login_type", loginType);
					startActivity(LoginActivity.this, intent, true);
				} else {
					Intent intent = new Intent(mContext, InterlocutionActivity.class);
					startActivity(LoginActivity.this, intent, isUserChanged);
				}
				if (loginDialog != null) {
					loginDialog.cancel();
					loginDialog = null;
				}
				break;
			}
			case STATION_NUM_SUCCEED:
				try {
					String num = (String) msg.obj;
					// If the reply is empty or "0" and the stored count is also "0", the
					// default_num resource is stored and shown. A non-zero reply is stored as it
					// is.
					if (Utils.isEmpty(num) || num.equals("0")) {
						if (myStationPreference.getStationNum().equals("0")) {
							num = getResources().getString(R.string.default_num);
							myStationPreference.setStationNum(num);
						}
					} else {
						myStationPreference.setStationNum(num);
					}
					String resString = context.getResources().getString(R.string.online_numbers);
					String onlineNumbersText = String.format(resString, num);
					TextView online_num = (TextView) findViewById(R.id.online_numbers);
					SpannableString spannableString = new SpannableString(onlineNumbersText);
					// The size span runs from num.length() to the end of the text. Example: num
					// "120" and text "120 online" give a span over characters 3 to 10, which
					// enlarges the words after the number when the format string puts the number
					// first.
					spannableString.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(
							R.dimen.login_meeting_textsz)), num.length(), onlineNumbersText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					online_num.setText(spannableString);
					Logcat.v(TAG, "STATION_NUM_SUCCEED: "+ num);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
