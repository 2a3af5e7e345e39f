/*
 * Shows a user's profile page, either the signed-in user's own or another user's, and loads
 * everything it shows over HTTP. Each request callback only posts a Message to the inner handler,
 * which parses the JSON into a UserInfo and three lists (photos, posts, meet diaries), then
 * updates the views. The handler drops every message once the fragment is marked destroyed. Paging
 * uses the current list size as the offset and is started by a pull-up on the scroll view for
 * whichever tab list is visible. On the own profile, a camera or album pick goes through cropping
 * and a preview screen, then reloads the photos and broadcasts "dongtai_refresh", which the
 * registered receiver also answers by reloading photos.
 */
package com.miribex.station.views.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.CharmGuideActivity;
import com.miribex.station.activity.ShowPhotoActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.LastMeet;
import com.miribex.station.bean.MeetDiary;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.bean.QAinfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.message.NoMissFragment;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow;
import com.miribex.station.views.utils.AutoFitTextView;
import com.miribex.station.views.utils.LinearLayoutForListView;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression is needed because the constructors take arguments. When Android re-creates
 * a fragment it uses the no-argument constructor, so otherUserid stays -1 and the page then shows
 * the own profile.
 */
@SuppressLint("ValidFragment")
public class StationMyInfo extends BaseFragment implements View.OnClickListener,StationMainActivity.OnStationKeyListener,CameraOrAlbumPopupWindow.OnCameraSelectedListener,CameraOrAlbumPopupWindow.OnAlbumSelectedListener,CameraOrAlbumPopupWindow.OnCancelSelectedListener {
	/**
	 * Root of the inflated layout. setDataForView looks up llqianming and tvMyInfoEdit through it,
	 * so it must be set before any profile message is handled.
	 */
	private View view;
	private Context mContext;

	/**
	 * Static, so it is shared by every instance. When it is true, the next onResume of any
	 * instance clears it and reloads the profile.
	 */
	public static boolean isProfileChanged = false;
	private static final String TAG = StationMyInfo.class.getSimpleName();

	private TextView tvWillnotmiss, followTipTextView, tvStationRank, tvQianming, sexTextView ;
	private AutoFitTextView tvMyInfo;
	private TextView tvAge, tvStart, tvEnd;
	private RelativeLayout titleLayout = null;
	private PullToRefreshScrollView infoScrollView = null;
	private LinearLayout viewTag, personalCharmLayout = null;
	private View viewSelf;
	private ImageView ivMyHeader, followImageView, ivMyInfoEdit = null, stationStarImageView;
	private TextView emptyTextView = null;
	private TextView followTextView, sendMsgTextView, personalCharmTextView, publishTextView, infoEmptyTextView = null;
	private LinearLayout otherInfoBottomLayout;
	private ImageView  encounterBgImageView, photoBgImageView, postBgImageView, middleArrowImageView,leftArrowImageView,
			rightArrowImageView;
	private DisplayImageOptions options;
	private TextView encounterNumTextView, encounterTipTextView, postNumTextView, postTipTextView,
			photoNumTextView, photoTipTextView;
	private RelativeLayout encounterLayout;
	private LinearLayoutForListView lvQa, photoListView, encounterListView;
	
	/**
	 * -1 means "no user given" and makes init treat the page as the own profile.
	 */
	private int otherUserid = -1;
	
	private QaAdapter qaAdapter;
	private MeetAdapter meetDiaryAdapter;
	private InfoPhotoAdapter infoPhotoAdapter = null;
	private UserInfo userInfo = null;
	private StationMyInfoHandler handler;
	private List<QAinfo> qAinfos = null;
	private List<MeetDiary> diaries = null;
	private ArrayList<PhotoInfo> userPhotos = null;
	private boolean isMySelf = false;
	/**
	 * scaledDensity and the screen width in pixels (parentLength) are passed to Utils.initTag to
	 * lay out the tag words.
	 */
	private float scale;
	/**
	 * Tag words from the last render, split on single spaces.
	 */
	private String[] list;
	private int parentLength = 0;
	private AccountPreference preference;
	/**
	 * Fragment to switch back to on back. When it is null, or isFromMenu is true, back opens the
	 * side menu instead.
	 */
	private BaseFragment fragment;
	private ImageDialog imageDialog;
	private MyToast myToast;
	private boolean isFromMenu = false;
	/**
	 * Each flag is set just before its page request and cleared in both callbacks. Paging checks
	 * it so the same page is not requested twice while a request is in flight.
	 */
	private boolean isPhotoLoading = false;
	private boolean isQALoading = false;
	private boolean isMeetingLoading = false;
	private DetailChangeReceiver detailChangeReceiver = null;
	
	/**
	 * Set by a follow or unfollow click and by a confirmed block. It only matters when going back
	 * to an EncounterFragment, which then gets a refresh broadcast.
	 */
	private boolean isEncounterRefresh = false;
	private CameraOrAlbumPopupWindow choosePopupWindow = null;
	/**
	 * One fixed temp file, used as the camera's output and as the crop output. Each new pick
	 * overwrites it.
	 */
	private Uri imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
	private StationProgressDialog loadingProgressDialog = null;
	
	public StationMyInfo() {

	}
	/**
	 * Opens the profile of the given user id, with no fragment to return to.
	 */
	public StationMyInfo(int otherUserid) {
		this.otherUserid = otherUserid;
	}
	/**
	 * Also remembers the fragment that onBackFragment switches back to.
	 */
	public StationMyInfo(int otherUserid, BaseFragment fragment) {
		this.otherUserid = otherUserid;
		this.fragment = fragment;
	}
	/**
	 * With isFromMenu true, back opens the side menu even though a return fragment was given.
	 */
	public StationMyInfo(int otherUserid, BaseFragment fragment, boolean isFromMenu) {
		this(otherUserid, fragment);
		this.isFromMenu = isFromMenu;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	/**
	 * Runs in onCreate, before any view exists, so it only sets up state. The image options show
	 * default_myinfo as the stub, empty and failure image and draw the avatar as a circle. RGB_565
	 * uses 2 bytes per pixel instead of ARGB_8888's 4. Example: otherUserid 42 with a stored user
	 * id of 42 sets isMySelf to true, the same as -1 does.
	 */
	private void init() {
		mContext = getActivity();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.default_myinfo)
				.showImageForEmptyUri(R.drawable.default_myinfo).showImageOnFail(R.drawable.default_myinfo)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565);
		builder.displayer(new CircularBitmapDisplayer());
		options = builder.build();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		scale = metrics.scaledDensity;
		parentLength = metrics.widthPixels;

		preference = new AccountPreference(mContext);
		if (-1 == otherUserid) {
			isMySelf = true;
		} else {
			isMySelf = otherUserid == preference.getUserID() ? true : false;
		}

		handler = new StationMyInfoHandler(mContext);
		myToast = new MyToast(getActivity());

		// These lists are only cleared and refilled, never reassigned. The adapters are built from
		// these same objects, and the parse helpers append to them.
		userPhotos = new ArrayList<PhotoInfo>();
		qAinfos = new ArrayList<QAinfo>();
		diaries = new ArrayList<MeetDiary>();
		
	}
	/**
	 * Registered in onCreateView and unregistered in onDestroy. Listens for "dongtai_refresh",
	 * which onActivityResult also sends after a photo is posted.
	 */
	private void registerReceiver() {
		detailChangeReceiver = new DetailChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dongtai_refresh");
        getActivity().registerReceiver(detailChangeReceiver, filter );
	}
	
	/**
	 * Replays the cached own-profile JSON (written by getUserInfo) as a MYINFO message, so the
	 * page can render from the last saved response. It does nothing if nothing is cached or the
	 * cached message is not accepted.
	 */
	private void initStoreInfo() {
		String myInfoJson = preference.getMyInfoPreference();
		if (null != myInfoJson) {
			MessageInfo info = StationHttpClient.getHttpMessage(myInfoJson);
			if (MessageCheck.isAvailabe(info, handler)) {
				Message msg = handler.obtainMessage(StationMyInfoHandler.MYINFO, info.getData());
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Signed GET for one profile. The URL comes from Utils.getSign using the same map that is sent
	 * as request parameters. A network failure and a refused response both end as MYINFO_FAILER,
	 * which shows the "no info" tip.
	 */
	private void getUserInfo(String otherUserid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", otherUserid);
		params.put("token", preference.getToken());
		RequestParams requestparams = new RequestParams(params);
		String url = Utils.getSign(GlobalData.SETUSERPROFILE, params);

		StationHttpClient.get(url, requestparams, new StationAsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				handler.sendEmptyMessage(StationMyInfoHandler.MYINFO_FAILER);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				Log.i(TAG, "user info:" + content);
				MessageInfo info = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(info, handler)) {
					// Only the own profile's raw response is cached; other users' profiles are
					// never written to the preference.
					if (isMySelf) {
						StationMyInfo.this.preference.setMyInfoPreference(content);
					}
					Message msg = handler.obtainMessage(StationMyInfoHandler.MYINFO, info.getData());
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(StationMyInfoHandler.MYINFO_FAILER);
				}
			}
		});
	}

	/**
	 * The caller supplies the offset (locadQas passes the current post count), and each page asks
	 * for up to 20 posts. The result arrives on the handler as QA_SUCCESS or LOAD_FAILURE.
	 */
	private void getUserQa(String userId, String offset) {
		isQALoading = true;
		Map<String, String> map = new HashMap<String, String>();
		map.put("limit", "20");
		map.put("offset", offset);
		map.put("user_id", userId);
		map.put("token", preference.getToken());
		String url = Utils.getSign(GlobalData.USERQA, map);
		RequestParams params = new RequestParams(map);

		StationHttpClient.get(url, params, new StationAsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				isQALoading = false;
				handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				isQALoading = false;
				MessageInfo info = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(info, handler)) {
					Message message = handler.obtainMessage(StationMyInfoHandler.QA_SUCCESS, info.getData());
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
				}
			}
		});
	}

	/**
	 * Pages of 10, with the offset taken from the photos already loaded. Example: with 10 photos
	 * shown the offset is "10" and the next ten are requested. updatePhotos(true) empties the list
	 * first, so the request starts again at "0".
	 */
	private void getUserPhotos(String userId) {
		isPhotoLoading = true;
		Map<String, String> map = new HashMap<String, String>();
		map.put("limit", String.valueOf(10));
		map.put("offset", String.valueOf(userPhotos.size()));
		map.put("user_id", userId);
		map.put("token", preference.getToken());
		String url = Utils.getSign(GlobalData.USERPHOTO, map);
		RequestParams params = new RequestParams(map);

		StationHttpClient.get(url, params, new StationAsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				isPhotoLoading = false;
				handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				Log.i(TAG, "photo info:" + content);
				isPhotoLoading = false;
				MessageInfo info = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(info, handler)) {
					Message message = handler.obtainMessage(StationMyInfoHandler.PHOTO_SUCCESS, info.getData());
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
				}
			}
		});
	}

	/**
	 * Pages of 20 diaries, with the offset equal to diaries.size(). The pull-up handler calls it
	 * with otherUserid only, because the encounter tab is hidden on the own profile.
	 */
	private void getUserDiarys(String userId) {
		isMeetingLoading = true;
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", userId);
		map.put("offset", String.valueOf(diaries.size()));
		map.put("limit", String.valueOf(20));
		map.put("token", preference.getToken());
		String url = Utils.getSign(GlobalData.MEETDIARY, map);
		RequestParams params = new RequestParams(map);

		StationHttpClient.get(url, params, new StationAsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				isMeetingLoading = false;
				handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				isMeetingLoading = false;
				MessageInfo info = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(info, handler)) {
					Message message = handler.obtainMessage(StationMyInfoHandler.DIARY_SUCCESS, info.getData());
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
				}
			}
		});
	}

	/**
	 * true shows only the "no info" tip. false shows the scroll view (and the own profile's
	 * publish button) but leaves the bottom bar hidden; setDataForView shows it for other users.
	 */
	private void showEmptiTip(boolean isShowTip){
		if (isShowTip) {
			infoEmptyTextView.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.GONE);
			otherInfoBottomLayout.setVisibility(View.GONE);
			publishTextView.setVisibility(View.GONE);
		}else {
			infoEmptyTextView.setVisibility(View.GONE);
			infoScrollView.setVisibility(View.VISIBLE);
			otherInfoBottomLayout.setVisibility(View.GONE);
			publishTextView.setVisibility(isMySelf ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The own and other profile responses carry different fields, so the branch follows isMySelf.
	 * Each getX on a missing key throws JSONException, which is caught here, so every field after
	 * the missing one stays unset. Inline arrays are appended to the shared lists through the
	 * parse helpers, so the handler clears those lists before calling this.
	 */
	private void parseOtherInfo(UserInfo userInfo, String jsonString) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			if (isMySelf) {
				// myself
				userInfo.setId(jsonObject.getInt("id"));// id
				userInfo.setAvatar_small(jsonObject.getString("avatar_small"));
				userInfo.setSex(jsonObject.getString("sex"));
				userInfo.setAge(jsonObject.getInt("age"));
				userInfo.setTags(jsonObject.getString("tags"));
				userInfo.setSelf_followings(jsonObject.getInt("followings"));
				userInfo.setSelf_followers(jsonObject.getInt("followers"));
				userInfo.setScreen_name(jsonObject.getString("screen_name"));
				userInfo.setBirthday(jsonObject.getString("birthday"));
				userInfo.setSelf_join_days(jsonObject.getInt("join_days"));
				userInfo.setBeatAbsolute(jsonObject.getInt("beat_absolute"));
				userInfo.setScore(jsonObject.getInt("score"));
				userInfo.setSelf_footprints(jsonObject.getInt("footprints"));
				userInfo.setSignature(jsonObject.getString("signature"));
				userInfo.setStar(jsonObject.getBoolean("is_star"));
				userInfo.setRank(jsonObject.getInt("rank"));

				// base station
				CityStationInfo cityStationInfo = new CityStationInfo();
				cityStationInfo.setCity_name(jsonObject.getString("city_name"));
				cityStationInfo.setHome_station_name(jsonObject.getString("home_station_name"));
				cityStationInfo.setHome_station_time(jsonObject.getString("home_station_time"));
				cityStationInfo.setWork_station_name(jsonObject.getString("work_station_name"));
				cityStationInfo.setWork_station_time(jsonObject.getString("work_station_time"));
				userInfo.setCityStationInfo(cityStationInfo);
			} else {
				// other
				userInfo.setId(otherUserid);
				userInfo.setAvatar_small(jsonObject.getString("avatar_small"));
				userInfo.setSex(jsonObject.getString("sex"));
				userInfo.setAge(jsonObject.getInt("age"));
				// meet_count is optional; without it the UserInfo keeps its default count, which
				// setDataForView then shows.
				if (jsonObject.has("meet_count")) {
					userInfo.setOther_meet_count(jsonObject.getInt("meet_count"));
				}
				userInfo.setTags(jsonObject.getString("tags"));
				userInfo.setScreen_name(jsonObject.getString("screen_name"));
				userInfo.setSignature(jsonObject.getString("signature"));

				// base station
				CityStationInfo cityStationInfo = new CityStationInfo();
				cityStationInfo.setCity_name(jsonObject.getString("city_name"));
				cityStationInfo.setHome_station_name(jsonObject.getString("home_station_name"));
				cityStationInfo.setHome_station_time(jsonObject.getString("home_station_time"));
				cityStationInfo.setWork_station_name(jsonObject.getString("work_station_name"));
				cityStationInfo.setWork_station_time(jsonObject.getString("work_station_time"));
				userInfo.setCityStationInfo(cityStationInfo);

				// last meet
				if (jsonObject.has("last_meet")) {
					JSONObject lastMeetObject = jsonObject.getJSONObject("last_meet");
					LastMeet lastMeet = new LastMeet();
					lastMeet.setGroup_name(lastMeetObject.getString("group_name"));
					lastMeet.setMeet_time_tr(lastMeetObject.getString("meet_time_tr"));
					userInfo.setOher_lastMeet(lastMeet);
				}

				userInfo.setOther_following(jsonObject.getBoolean("following"));
				userInfo.setOther_blocked(jsonObject.getBoolean("blocked"));
				userInfo.setStar(jsonObject.getBoolean("is_star"));
				userInfo.setBeatAbsolute(jsonObject.getInt("beat_absolute"));
				userInfo.setScore(jsonObject.getInt("score"));
				userInfo.setSelf_followings(jsonObject.getInt("followings"));
				userInfo.setSelf_footprints(jsonObject.getInt("footprints"));
				userInfo.setRank(jsonObject.getInt("rank"));
				// meets
				if (jsonObject.has("meets")) {
					parseMeetDiary(jsonObject.getJSONArray("meets"));
				}
			}
			// photos
			userInfo.setPhotoCount(jsonObject.getInt("photo_count"));
			userInfo.setPostCount(jsonObject.getInt("post_count"));

			if (jsonObject.has("phtos")) {
				parsePhotos(jsonObject.getJSONArray("phtos"));
			}

			if (jsonObject.has("posts")) {
				parsePosts(jsonObject.getJSONArray("posts"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one QAinfo per post to qAinfos. Each post needs an "extra" object with type and
	 * question, and only the first photo's thumb_url is kept. A bad item ends the loop quietly,
	 * keeping the items already added.
	 */
	private void parsePosts(JSONArray jsonArray) {
		try {
			JSONObject QAObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				QAinfo qaInfo = new QAinfo();
				QAObject = jsonArray.getJSONObject(i);
				qaInfo.setContent(QAObject.getString("content"));
				qaInfo.setCreate_time_str(QAObject.getString("create_time_str"));
				qaInfo.setGroupName(QAObject.getString("group_name"));
				JSONObject extra = QAObject.getJSONObject("extra");
				qaInfo.setType(extra.getInt("type"));
				qaInfo.setQuestion(extra.getString("question"));
				JSONArray photos = QAObject.getJSONArray("photos");
				if (photos.length() > 0)
					qaInfo.setPhotos(((JSONObject) photos.get(0)).getString("thumb_url"));
				qAinfos.add(qaInfo);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Appends to userPhotos, which getUserPhotos also uses as its next offset. A JSONException
	 * stops the loop, and the photos already added stay in the list.
	 */
	private void parsePhotos(JSONArray photoArray) {
		try {
			JSONObject photoObject;
			PhotoInfo photoInfo;
			for (int i = 0; i < photoArray.length(); i++) {
				photoInfo = new PhotoInfo();
				photoObject = photoArray.getJSONObject(i);
				photoInfo.setThumbUrl(photoObject.getString("thumb_url"));
				photoInfo.setCreateTime(photoObject.getLong("create_time"));
				photoInfo.setCreateTimeStr(photoObject.getString("create_time_str"));
				photoInfo.setId(photoObject.getInt("id"));
				photoInfo.setImageUrl(photoObject.getString("image_url"));
				// org.json returns the text "null" for a JSON null, so this test skips photos
				// whose post field is present but null, as well as photos with no post field.
				if (photoObject.has("post") && !photoObject.getString("post").toLowerCase().equals("null")) {
					JSONObject postObject = photoObject.getJSONObject("post");
					DongTaiInfo dongTaiInfo = new DongTaiInfo();
					// MyStationHttpUtils fills the DongTaiInfo from the post object.
					MyStationHttpUtils.parseDongTaiData(handler, dongTaiInfo, postObject);
					photoInfo.setDongTaiInfo(dongTaiInfo);
				}
				userPhotos.add(photoInfo);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to diaries. total, index and type are required and description is optional; a bad
	 * item stops the loop and keeps what was parsed so far.
	 */
	private void parseMeetDiary(JSONArray meetDiaryArray) {
		try {
			JSONObject meetDiaryObject;
			for (int i = 0; i < meetDiaryArray.length(); i++) {
				MeetDiary diary = new MeetDiary();
				meetDiaryObject = (JSONObject) meetDiaryArray.get(i);
				Logcat.d(TAG, "my info : " + meetDiaryObject.toString());
				diary.setMeet_time_str(meetDiaryObject.getString("meet_time_str"));
				diary.setGroup_name(meetDiaryObject.getString("group_name"));
				diary.setIndex_str(meetDiaryObject.getString("index_str"));
				diary.setTotal(meetDiaryObject.getInt("total"));
				diary.setIndex(meetDiaryObject.getInt("index"));
				diary.setType(meetDiaryObject.getInt("type"));
				if (meetDiaryObject.has("description")) {
					diary.setDescription(meetDiaryObject.getString("description"));
				}
				diaries.add(diary);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Wires the views and starts the refreshing indicator, which the handler hides on its first
	 * message. The profile request is not started here; loadProfile runs from loadBaseData and
	 * from onResume when isProfileChanged is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.myinfo, null);
		view.findViewById(R.id.ivMyInfoBack).setOnClickListener(this);
		initView(view);
		showRefreshingView();
		registerReceiver();
		
		// The analytics event is sent only when opening someone else's profile.
		if (!isMySelf) {
			UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.EnterOthersProfileViewController);
		}
		
		return view;
	}
	@Override
	public void onResume() {
		// Clears the static flag before reloading, so one change causes one reload.
		if (isProfileChanged) {
			isProfileChanged = false;
			loadProfile();
		}
		super.onResume();
	}
	@Override
	public void loadBaseData() {
		super.loadBaseData();
		loadProfile();
	}
	
	@Override
    public void onDestroy() {
		Log.i(TAG, "on destroy");
		// Empties the memory cache of the shared ImageLoader, which drops decoded bitmaps for
		// every screen that uses it.
		ImageLoader.getInstance().clearMemoryCache();
        // Unregistering twice would throw, so the field is cleared after the first unregister.
        if(detailChangeReceiver != null){
        	getActivity().unregisterReceiver(detailChangeReceiver);
        	detailChangeReceiver = null;
        }
        super.onDestroy();
    }
	@Override
	public void onStop() {
		Log.i(TAG, "on stop");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "on pause");
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "on destroy view");
		super.onDestroyView();
	}
	
	@Override
    public void onDetach() {
		Log.i(TAG, "on detach");
        super.onDetach();
    }
	
	/**
	 * With no network it shows the "no info" tip and stops the refreshing indicator without
	 * sending a request. Otherwise it hides the tip and requests the own id or otherUserid, and
	 * the result arrives later on the handler.
	 */
	private void loadProfile() {
		if (!HttpUtils.getNetworkState(getActivity())){
			showEmptiTip(true);
			hideRefreshingView();
		}else {
			showEmptiTip(false);
			if (isMySelf) {
				getUserInfo(preference.getUserID() + "");
			} else {
				getUserInfo(otherUserid + "");
			}
		}
	} 
	
	/**
	 * Reloads only while the "no info" tip is showing, that is after an offline start or a failed
	 * load. Otherwise a loaded page is left as it is.
	 */
	public void checkInfoLoad() {
		if (infoEmptyTextView.getVisibility() == View.VISIBLE) {
			loadProfile();
		}
	}
	
	/**
	 * Needs userInfo from parseOtherInfo and the views from initView. It also shows the bottom bar
	 * for other users, after showEmptiTip(false) hid it. Example for the name size: old text "Amy"
	 * and new name "Alexandra" calls setBig(false); an empty old text, as on the first fill, calls
	 * setBig(true).
	 */
	private void setDataForView() {
		String oldText = tvMyInfo.getText().toString();
		String name = userInfo.getScreen_name();
		if (oldText != null && !oldText.equals("") && (oldText.length() < name.length())) {// 从大字体变为小字体需要
			tvMyInfo.setBig(false);
		} else {
			tvMyInfo.setBig(true);
		}
		tvMyInfo.setText(name);

		sexTextView.setVisibility(View.VISIBLE);
		// An empty sex shows the male label, and any value other than "male" shows the female
		// label and female star icon.
		String sex = userInfo.getSex();
		if (Utils.isEmpty(sex)) {
			sexTextView.setText(R.string.male);
		} else {
			if (sex.equals("male")) {
				sexTextView.setText(R.string.male);
			}else{
				sexTextView.setText(R.string.female);
				stationStarImageView.setBackgroundResource(R.drawable.star_female_icon);
			}
		}
		if (userInfo.isStar()) {
			stationStarImageView.setVisibility(View.VISIBLE);
		}

		tvAge.setText(String.valueOf(userInfo.getAge()));
		CityStationInfo info = userInfo.getCityStationInfo();
		// The home station reads "name time" and the work station reads "time name". Example: home
		// "A" at "08:00" shows "A 08:00", and work "B" at "18:00" shows "18:00 B". A missing name
		// hides its line, and a missing time shows the name alone.
		if (info == null) {
			tvStart.setVisibility(View.GONE);
			tvEnd.setVisibility(View.GONE);
		} else {
			String start = info.getHome_station_name();
			if (Utils.isEmpty(start)) {
				tvStart.setVisibility(View.GONE);
			} else {
				tvStart.setVisibility(View.VISIBLE);
				String startTime = info.getHome_station_time();
				if (Utils.isEmpty(startTime)) {
					tvStart.setText(start);
				} else {
					tvStart.setText(start + " " + startTime);
				}
			} 
			String end = info.getWork_station_name();
			if (Utils.isEmpty(end)) {
				tvEnd.setVisibility(View.GONE);
			} else {
				tvEnd.setVisibility(View.VISIBLE);
				String endTime = info.getWork_station_time();
				if (Utils.isEmpty(endTime)) {
					tvEnd.setText(end);
				} else {
					tvEnd.setText(endTime + " " + end);
				}
			}
		}

		ImageLoader.getInstance().displayImage(userInfo.getAvatar_small(), ivMyHeader, options,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The listener can run after the fragment has let go of its context, so the toast
				// is skipped when mContext is null.
				if (mContext != null) {
					Toast.makeText(mContext, "头像加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
				} 
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

		photoNumTextView.setText(String.valueOf(userInfo.getPhotoCount()));
		photoTipTextView.setVisibility(View.VISIBLE);
		postNumTextView.setText(String.valueOf(userInfo.getPostCount()));
		postTipTextView.setVisibility(View.VISIBLE);
		personalCharmTextView.setText(String.valueOf(userInfo.getScore()));
		tvWillnotmiss.setText(String.valueOf(userInfo.getSelf_followings()));
		tvStationRank.setText(String.valueOf(userInfo.getRank()));
		// On the own profile the follow icon is hidden and the counter is labelled "followed by
		// you". For others, the edit button turns into a block button and the follow button text
		// uses a pronoun picked by sex. Only for others is the diary list bound.
		if (isMySelf) {
			followImageView.setVisibility(View.GONE);
			ivMyHeader.setOnClickListener(this);
			followTipTextView.setText(R.string.followed_by_you);
		} else {
			otherInfoBottomLayout.setVisibility(View.VISIBLE);
			followTextView.setOnClickListener(this);
			sendMsgTextView.setOnClickListener(this);
			ivMyHeader.setOnClickListener(this);
			ivMyInfoEdit.setBackgroundResource(R.drawable.add_block_selector);
			((TextView) view.findViewById(R.id.tvMyInfoEdit)).setText(R.string.word_block);
			followTipTextView.setText(R.string.fans);
			if (userInfo.isOther_following()) {
				followImageView.setVisibility(View.VISIBLE);
			}else {
				followImageView.setVisibility(View.GONE);
			}

			encounterNumTextView.setText(String.valueOf(userInfo.getOther_meet_count()));
			encounterTipTextView.setVisibility(View.VISIBLE);
			// The follow label and the "cancel" test in onClick both rely on these format strings.
			// The cancel_follow text must contain the cancle string for a later click to be read
			// as an unfollow.
			if (userInfo.isOther_following()) {
				String cancelTitle = mContext.getResources().getString(R.string.cancel_follow);
				if (userInfo.getSex().equals("male")) {
					followTextView.setText(String.format(cancelTitle, "他"));
				} else {
					followTextView.setText(String.format(cancelTitle, "她"));
				}
			} else {
				String followTitle = mContext.getResources().getString(R.string.follow_her);
				if (userInfo.getSex().equals("male")) {
					followTextView.setText(String.format(followTitle, "他"));
				} else {
					followTextView.setText(String.format(followTitle, "她"));
				}
			}
			loadMeetDiaryInfo();
		}

		String qianming = userInfo.getSignature();
		String tags = userInfo.getTags();

		// qianming
		if (Utils.isEmpty(qianming) && Utils.isEmpty(tags)) {
			view.findViewById(R.id.llqianming).setVisibility(View.GONE);
			tvQianming.setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.llqianming).setVisibility(View.VISIBLE);
			tvQianming.setVisibility(View.VISIBLE);
			SpannableString text = new SpannableString(qianming + "   ");
			text.setSpan(new ImageSpan(mContext, R.drawable.rightmark), text.length() - 1, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvQianming.setText(text);
		}

		// tag
		if (Utils.isEmpty(tags)) {
			viewTag.setVisibility(View.GONE);
		} else {
			viewTag.setVisibility(View.VISIBLE);
			// Tags are split on single spaces, so "a b" gives two tags and "a  b" gives an empty
			// middle entry.
			list = tags.split(" ");
			Utils.initTag(viewTag, parentLength, scale, list, mContext);
		}

		// lvQa
		loadQaInfo();

		// photoInfo
		loadPhotoInfo();
	}

	/**
	 * The adapter is built once and reused across reloads. With no posts, the own profile still
	 * attaches the adapter so later pages have a target, and the "no posts" tip is chosen by whose
	 * profile it is. bindLinearLayout is called only when there are items.
	 */
	private void loadQaInfo() {
		if (qaAdapter == null) {
			qaAdapter = new QaAdapter(mContext, qAinfos);
		}
		if (qAinfos.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			if (isMySelf) {
				lvQa.setAdapter(qaAdapter);
				lvQa.setFocusable(false);
				emptyTextView.setText(R.string.my_qa_null);
			}else {
				emptyTextView.setText(R.string.her_qa_null);
			}
		} else {
			lvQa.setAdapter(qaAdapter);
			lvQa.setFocusable(false);
			lvQa.bindLinearLayout();
		}
	}
	
	/**
	 * Called only for other users. With no diaries it shows the tip and leaves the list without an
	 * adapter.
	 */
	private void loadMeetDiaryInfo() {
		if (meetDiaryAdapter == null) {
			meetDiaryAdapter = new MeetAdapter(getActivity(), diaries);
		}
		if (diaries.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(R.string.her_diary_null);
		} else {
			encounterListView.setAdapter(meetDiaryAdapter);
			encounterListView.setFocusable(false);
			encounterListView.bindLinearLayout();
		}
	}
	
	/**
	 * infoPhotoAdapter is built in initView. After a reload the photo tab is selected again unless
	 * the post tab's list is showing, so a reload keeps the post tab if the user had chosen it.
	 * performClick runs onClick for im_photo.
	 */
	private void loadPhotoInfo() {
		
		if (userPhotos.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			if (isMySelf) {
				photoListView.setAdapter(infoPhotoAdapter);
				photoListView.setFocusable(false);
				emptyTextView.setText(R.string.my_photo_null);
			}else {
				emptyTextView.setText(R.string.her_photo_null);
			}
		} else {
			photoListView.setAdapter(infoPhotoAdapter);
			photoListView.setFocusable(false);
		}

		if (lvQa.getVisibility() != View.VISIBLE) {
			photoBgImageView.performClick();
		} 
		
	}

	private void initView(View view) {
		loadingProgressDialog = new StationProgressDialog(getActivity());
		loadingProgressDialog.setMessage(getResources().getString(R.string.message_loading));
		
		titleLayout = (RelativeLayout) view.findViewById(R.id.lvHead);
		titleLayout.setOnClickListener(this);
		infoScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sview_info);
		// Only pull-up is enabled, so the empty pull-down callback never does work. Pull-up means
		// "load the next page".
		infoScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		infoScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {  
			  
            @Override  
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }  
  
            @Override  
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	// The visible list decides which page is fetched. When the empty tip shows, the
            	// indicator is just stopped because there is nothing to page. The loading check
            	// for posts and photos is inside locadQas and updatePhotos; the diary check is
            	// here.
            	if (emptyTextView.getVisibility() == View.VISIBLE) {
					infoScrollView.onRefreshComplete();
				}else if (lvQa.getVisibility() == View.VISIBLE) {
					locadQas();
				}else if (photoListView.getVisibility() == View.VISIBLE) {
					updatePhotos(false);
				}else if (encounterListView.getVisibility() == View.VISIBLE) {
					if (!isMeetingLoading) {
						getUserDiarys(String.valueOf(otherUserid));
					}
				}
            }  
         });  
		ivMyInfoEdit = (ImageView) view.findViewById(R.id.ivMyInfoEdit);
		ivMyInfoEdit.setOnClickListener(this);

		tvMyInfo = (AutoFitTextView) view.findViewById(R.id.tvMyInfo);
		sexTextView = (TextView) view.findViewById(R.id.tv_sex);
		sexTextView.setVisibility(View.GONE);
		tvAge = (TextView) view.findViewById(R.id.tvAge);
		tvStart = (TextView) view.findViewById(R.id.tvStart);
		tvEnd = (TextView) view.findViewById(R.id.tvEnd);
		ivMyHeader = (ImageView) view.findViewById(R.id.ivMyHeader);
		followImageView = (ImageView) view.findViewById(R.id.im_follow);
		stationStarImageView = (ImageView) view.findViewById(R.id.im_station_star);
		viewSelf = view.findViewById(R.id.ll1);
		
		tvQianming = (TextView) view.findViewById(R.id.tvQianming);
		viewTag = (LinearLayout) view.findViewById(R.id.lvTag);

		personalCharmLayout = (LinearLayout) viewSelf.findViewById(R.id.lv_personal_charm);
		personalCharmLayout.setOnClickListener(this);
		personalCharmTextView = (TextView) viewSelf.findViewById(R.id.tv_personal_charm);
		tvWillnotmiss = (TextView) viewSelf.findViewById(R.id.tvWillnotmiss);
		followTipTextView = (TextView) viewSelf.findViewById(R.id.tv_follow_tip);
		tvStationRank = (TextView) viewSelf.findViewById(R.id.tv_station_rank);
		otherInfoBottomLayout = (LinearLayout) view.findViewById(R.id.lv_bottom_otherinfo);
		followTextView = (TextView) view.findViewById(R.id.tv_follow);
		sendMsgTextView = (TextView) view.findViewById(R.id.tv_send_msg);
		publishTextView = (TextView) view.findViewById(R.id.tv_myinfo_publish);
		publishTextView.setOnClickListener(this);

		lvQa = (LinearLayoutForListView) view.findViewById(R.id.lvQa);
		
		postBgImageView = (ImageView) view.findViewById(R.id.im_post);
		postBgImageView.setOnClickListener(this);
		rightArrowImageView = (ImageView) view.findViewById(R.id.im_right_arrow);
		postNumTextView = (TextView) view.findViewById(R.id.tv_post_num);
		postTipTextView = (TextView) view.findViewById(R.id.tv_post_tip);

		emptyTextView = (TextView) view.findViewById(R.id.tv_empty_tip);

		photoListView = (LinearLayoutForListView) view.findViewById(R.id.list_photo);
		infoPhotoAdapter = new InfoPhotoAdapter(getActivity(), userPhotos);
		
		photoBgImageView = (ImageView) view.findViewById(R.id.im_photo);
		photoBgImageView.setOnClickListener(this); 
		leftArrowImageView = (ImageView) view.findViewById(R.id.im_left_arrow);
		photoNumTextView = (TextView) view.findViewById(R.id.tv_phone_num);
		photoTipTextView = (TextView) view.findViewById(R.id.tv_phone_tip);

		encounterLayout = (RelativeLayout) view.findViewById(R.id.lv_encounter);
		encounterListView = (LinearLayoutForListView) view.findViewById(R.id.list_encounter);
		
		encounterBgImageView = (ImageView) view.findViewById(R.id.im_encounter);
		encounterBgImageView.setOnClickListener(this);
		middleArrowImageView = (ImageView) view.findViewById(R.id.im_middle_arrow);
		encounterNumTextView = (TextView) view.findViewById(R.id.tv_encounter_num);
		encounterTipTextView = (TextView) view.findViewById(R.id.tv_encounter_tip);
		

		infoEmptyTextView = (TextView)view.findViewById(R.id.tv_info_empty_tip);
		

		// The own profile has no encounter tab and shows the publish-photo button.
		if (isMySelf) {
			encounterLayout.setVisibility(View.GONE);
			publishTextView.setVisibility(View.VISIBLE);
		}
		
		//init choose view
		choosePopupWindow = new CameraOrAlbumPopupWindow(getActivity(), view, this, this, this);
	}

	/**
	 * The progress dialog shown here is dismissed in the handler on BLOCK_SUCESS, or on
	 * LOAD_FAILURE when the request fails or is refused.
	 */
	private void block() {
		// Blocking posts the current user's id and leaves the page open. The outcome only shows as
		// a toast or the dismissed dialog.
		loadingProgressDialog.show();
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", userInfo.getId() + "");
		map.put("token", preference.getToken());
		String url = Utils.getSign(GlobalData.BLOCKUSER, map);
		RequestParams params = new RequestParams(map);

		StationHttpClient.post(url, params, new StationAsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);

				MessageInfo info = StationHttpClient.getHttpMessage(content);
				if (MessageCheck.isAvailabe(info, handler)) {
					handler.sendEmptyMessage(StationMyInfoHandler.BLOCK_SUCESS);
				} else {
					handler.sendEmptyMessage(StationMyInfoHandler.LOAD_FAILURE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab case restyles all three tabs, so exactly one is highlighted and only its list
		// is visible. The empty tip is then worked out again from that tab's list alone.
		case R.id.im_photo:
			photoBgImageView.setBackgroundResource(R.drawable.info_left_pressed);
			leftArrowImageView.setVisibility(View.VISIBLE);
			photoNumTextView.setTextColor(Color.WHITE);
			photoTipTextView.setTextColor(Color.WHITE);
			
			encounterBgImageView.setBackgroundResource(R.drawable.info_middle);
			middleArrowImageView.setVisibility(View.GONE);
			encounterNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			encounterTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			encounterListView.setVisibility(View.GONE);
			
			postBgImageView.setBackgroundResource(R.drawable.info_right);
			rightArrowImageView.setVisibility(View.GONE);
			postNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			postTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			lvQa.setVisibility(View.GONE);
			
			emptyTextView.setVisibility(View.GONE);
			if (userPhotos.size() == 0) {
				emptyTextView.setVisibility(View.VISIBLE);
				if (isMySelf) {
					emptyTextView.setText(R.string.my_photo_null);
				}else {
					emptyTextView.setText(R.string.her_photo_null);
				}
			}
			
			photoListView.setVisibility(View.VISIBLE);
			photoBgImageView.requestFocus();
			photoBgImageView.requestFocusFromTouch();
			break;
		case R.id.ivMyHeader:
			// The previous avatar dialog is cancelled before a new one is made, so at most one is
			// open.
			if (imageDialog != null) {
				imageDialog.cancel();
				imageDialog = null;
			}
			imageDialog = new ImageDialog(mContext, userInfo.getAvatar_small());
			imageDialog.show();
			break;

		case R.id.im_encounter:
			photoBgImageView.setBackgroundResource(R.drawable.info_left);
			leftArrowImageView.setVisibility(View.GONE);
			photoNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			photoTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			photoListView.setVisibility(View.GONE);
			
			encounterBgImageView.setBackgroundResource(R.drawable.info_middle_pressed);
			middleArrowImageView.setVisibility(View.VISIBLE);
			encounterNumTextView.setTextColor(Color.WHITE);
			encounterTipTextView.setTextColor(Color.WHITE);
			encounterListView.setVisibility(View.VISIBLE);
			
			postBgImageView.setBackgroundResource(R.drawable.info_right);
			rightArrowImageView.setVisibility(View.GONE);
			postNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			postTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			lvQa.setVisibility(View.GONE);
			
			emptyTextView.setVisibility(View.GONE);
			if (diaries.size() == 0) {
				emptyTextView.setVisibility(View.VISIBLE);
				emptyTextView.setText(R.string.her_diary_null);
			}
			
			break;
		case R.id.im_post:
			photoBgImageView.setBackgroundResource(R.drawable.info_left);
			photoNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			leftArrowImageView.setVisibility(View.GONE);
			photoTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			photoListView.setVisibility(View.GONE);
			
			encounterBgImageView.setBackgroundResource(R.drawable.info_middle);
			middleArrowImageView.setVisibility(View.GONE);
			encounterNumTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			encounterTipTextView.setTextColor(getResources().getColor(R.color.normal_text_color));
			encounterListView.setVisibility(View.GONE);
			
			postBgImageView.setBackgroundResource(R.drawable.info_right_pressed);
			rightArrowImageView.setVisibility(View.VISIBLE);
			postNumTextView.setTextColor(Color.WHITE);
			postTipTextView.setTextColor(Color.WHITE);
			lvQa.setVisibility(View.VISIBLE);

			emptyTextView.setVisibility(View.GONE);
			if (qAinfos.size() == 0) {
				emptyTextView.setVisibility(View.VISIBLE);
				if (isMySelf) {
					emptyTextView.setText(R.string.my_qa_null);
				}else {
					emptyTextView.setText(R.string.her_qa_null);
				}
			}
			break;

		// The direction is read from the button's current text. If it contains the cancle string,
		// this is an unfollow, which first asks for confirmation. Both paths post with no response
		// handler and update the button and follow icon without waiting for a reply.
		case R.id.tv_follow:
			isEncounterRefresh = true;
			if (followTextView.getText().toString().contains(mContext.getResources().getString(R.string.cancle))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.remain);
				builder.setMessage(R.string.is_cancel_follow);
				builder.setPositiveButton(R.string.quding, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String followTitle = mContext.getResources().getString(R.string.follow_her);
						if (userInfo.getSex().equals("male")) {
							followTextView.setText(String.format(followTitle, "他"));
						} else {
							followTextView.setText(String.format(followTitle, "她"));
						}

						Map<String, String> mapFocus = new HashMap<String, String>();
						mapFocus.put("uid", "" + userInfo.getId() + "");
						mapFocus.put("token", preference.getToken());
						String urlFocs = Utils.getSign(GlobalData.UNFOCUSUSER, mapFocus);
						RequestParams paramsFocus = new RequestParams(mapFocus);
						StationHttpClient.post(urlFocs, paramsFocus, null);
						followImageView.setVisibility(View.GONE);
						
						UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickCancelAttentionButton);
					}
				});
				builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();

			} else {
				String cancelTitle = mContext.getResources().getString(R.string.cancel_follow);
				String taString = userInfo.getSex().equals("male") ? "他" : "她";
				followTextView.setText(String.format(cancelTitle, taString));
				Map<String, String> mapFocusn = new HashMap<String, String>();
				mapFocusn.put("uid", "" + userInfo.getId() + "");
				mapFocusn.put("token", preference.getToken());
				String urlFocsN = Utils.getSign(GlobalData.FOCUSUSER, mapFocusn);
				RequestParams paramsFocusN = new RequestParams(mapFocusn);
				StationHttpClient.post(urlFocsN, paramsFocusN, null);
				followImageView.setVisibility(View.VISIBLE);
				myToast.showMsg(String.format(mContext.getResources().getString(R.string.following_success), taString));
				
				UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickAttentionButton);
			}
			
			
			break;
		case R.id.tv_send_msg:
			// Chat opens only inside StationMainActivity. The chat fragment gets the activity's
			// current fragment as its return target, plus the token, both user ids and the other
			// user's name.
			if (mContext instanceof StationMainActivity) {
				StationMainActivity stationMainActivity = (StationMainActivity) mContext;
				ChatFragment chatFragment = new ChatFragment(stationMainActivity.getCurrentFragment());
				Bundle chatArgs = new Bundle();
				chatArgs.putString("token", preference.getToken());
				chatArgs.putInt("host_user_id", preference.getUserID());
				chatArgs.putString("user_name", userInfo.getScreen_name());
				chatArgs.putInt("user_id", userInfo.getId());
				chatFragment.setArguments(chatArgs);
				stationMainActivity.switchContent(this, chatFragment);
				
				
				UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickChatButton);
			}
			
			break; 
			
		case R.id.tv_myinfo_publish:
			choosePopupWindow.showPopupWindow();
			
			UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickPostPhoto);
			break;
			
		case R.id.ivMyInfoBack:
			onBackFragment();
			break;
		// On the own profile this opens the edit screen; for another user it blocks. The block
		// needs a network connection and a confirmation, and sets isEncounterRefresh before
		// sending.
		case R.id.ivMyInfoEdit:
			if (isMySelf) {
				Intent intent = new Intent(mContext, StationMyInfoEdit.class);
				startActivity(intent);
			} else {
				if (!HttpUtils.getNetworkState(getActivity())) {
					myToast.show(R.string.cannotconnectnet); 
					break;
				}
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.tip)
						.setMessage(R.string.block_tip)
						.setPositiveButton(getResources().getString(R.string.quding), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								isEncounterRefresh = true;
								block();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				alertDialog.show();
			}
			break;
		case R.id.lv_personal_charm:
			startActivity(new Intent(getActivity(), CharmGuideActivity.class));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackFragment() {
		super.onBackFragment();
		if (fragment != null && !isFromMenu) {
			if (mContext instanceof StationMainActivity) {
				setDestroy(true);
				((StationMainActivity) mContext).switchBackContent(StationMyInfo.this, fragment);
				if (fragment instanceof EncounterFragment) {
					if (isEncounterRefresh) {
						Intent intent = new Intent("encounterefrash");
						mContext.sendBroadcast(intent);
					}
				} else if (fragment instanceof  NoMissFragment) {
					Intent intent = new Intent("nomissitemt");
					mContext.sendBroadcast(intent);
				}
			}

		} else {
			// Reached with no return fragment or when opened from the menu; the back action then
			// opens the activity's static side menu.
			StationMainActivity.sm.showMenu();
		}
	}

	/**
	 * Requests the next page of posts, using the current count as the offset. Nothing is sent
	 * while a post request is still running.
	 */
	private void locadQas() {
		if (!isQALoading) {
			if (isMySelf) {
				getUserQa(String.valueOf(preference.getUserID()), String.valueOf(qAinfos.size()));
			} else {
				getUserQa(String.valueOf(otherUserid), String.valueOf(qAinfos.size()));
			}
		}
	}

	/**
	 * With isRefresh true the list is emptied first, so the offset becomes 0 and the handler
	 * treats the reply as a first page (bindLinearLayout instead of appendViews). The list is
	 * emptied even when a photo request is already running, but no second request is sent then.
	 */
	public void updatePhotos(boolean isRefresh) {
		Logcat.i(InfoPhotoAdapter.class.getSimpleName(), "update photos:"+isRefresh);
		if (isRefresh) {
			userPhotos.clear();
		}
		if (!isPhotoLoading) {
			if (isMySelf) {
				getUserPhotos(String.valueOf(preference.getUserID()));
			} else {
				getUserPhotos(String.valueOf(otherUserid));
			}
		}
	}

	/**
	 * Every response from this fragment's requests comes through here, so all view changes happen
	 * on this handler and not in the HTTP callbacks.
	 */
	@SuppressLint("HandlerLeak") 
	private class StationMyInfoHandler extends StationHandler {
		/**
		 * Message codes. MYINFO, QA_SUCCESS, PHOTO_SUCCESS and DIARY_SUCCESS carry the response
		 * data as msg.obj; the others carry nothing.
		 */
		private static final int LOAD_FAILURE = 7000;
		private static final int DIARY_SUCCESS = 6000;
		private static final int QA_SUCCESS = 2000;
		private static final int PHOTO_SUCCESS = 3000;
		private static final int BLOCK_SUCESS = 5000;
		private static final int MYINFO = 1000;
		private static final int MYINFO_FAILER = 1001;

		public StationMyInfoHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Set by onBackFragment. Responses that arrive after leaving the page are ignored, so
			// they cannot touch views that are gone.
			if (StationMyInfo.this.isDestroy()) {
				return;
			}
			try {
				// The refreshing indicator and empty tip are reset for every message. Each case
				// shows the tip again if its list turns out empty.
				StationMyInfo.this.hideRefreshingView();
				emptyTextView.setVisibility(View.GONE);
				switch (msg.what) {
				// A new UserInfo and emptied lists come first, because parseOtherInfo appends
				// inline photos, posts and diaries. Without the clears a reload would show every
				// item twice.
				case MYINFO:
					if (userInfo != null) {
						userInfo = null;
					}
					userInfo = new UserInfo();
					qAinfos.clear();
					userPhotos.clear();
					diaries.clear();
					parseOtherInfo(userInfo, msg.obj.toString());
					setDataForView();
					break;
				case MYINFO_FAILER:
					showEmptiTip(true);
					break;
				case QA_SUCCESS:
					infoScrollView.onRefreshComplete();
					// Worked out before parsing: an empty list means this is the first page, so
					// the rows are built with bindLinearLayout. Otherwise appendViews adds only
					// the new rows. Example: 20 posts shown and 5 more arrive gives appendViews.
					boolean isQaRefresh = false;
					if (qAinfos.size() == 0) {
						isQaRefresh = true;
					}else {
						isQaRefresh = false;
					}
					JSONArray jsonArray = new JSONArray(msg.obj.toString());
					// An empty page shows the tip only when no posts were loaded before; an empty
					// later page changes nothing.
					if (jsonArray.length() == 0) {
						if (qAinfos.size() == 0) {
							emptyTextView.setVisibility(View.VISIBLE);
							if (isMySelf) {
								emptyTextView.setText(R.string.my_qa_null);
							}else {
								emptyTextView.setText(R.string.her_qa_null);
							}
						}
						
						break;
					}
					parsePosts(jsonArray);
					qaAdapter.notifyDataSetChanged();
					if (isQaRefresh) {
						lvQa.bindLinearLayout();
					}else {
						lvQa.appendViews();
					}
					break;

				case PHOTO_SUCCESS:
					infoScrollView.onRefreshComplete();
					boolean isRefresh = false;
					if (userPhotos.size() == 0) {
						isRefresh = true;
					}else {
						isRefresh = false;
					}
					// Photo data is an object with an optional "count", which updates the tab
					// header, and an "items" array holding the page.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.has("count")) {
						userInfo.setPhotoCount(jsonObject.getInt("count"));
						photoNumTextView.setText(String.valueOf(userInfo.getPhotoCount()));
					}
					JSONArray photoJsonArray = jsonObject.getJSONArray("items");
					if (photoJsonArray.length() == 0) {
						if (userPhotos.size() == 0) {
							emptyTextView.setVisibility(View.VISIBLE);
							if (isMySelf) {
								emptyTextView.setText(R.string.my_photo_null);
							}else {
								emptyTextView.setText(R.string.her_photo_null);
							}
						}
						
						break;
					}
					parsePhotos(photoJsonArray);
					infoPhotoAdapter.notifyDataSetChanged();
					if (isRefresh) {
						photoListView.bindLinearLayout();
					}else {
						photoListView.appendViews();
					}
					break;
				case LOAD_FAILURE:
					// A page or the block failed: stop the pull-up indicator and the block's dialog.
					infoScrollView.onRefreshComplete();
					loadingProgressDialog.dismiss();
					break;
				case DIARY_SUCCESS:
					infoScrollView.onRefreshComplete();
					boolean isMeetRefresh = false;
					if (diaries.size() == 0) {
						isMeetRefresh = true;
					}else {
						isMeetRefresh = false;
					}
					JSONArray diaryJsonArray = new JSONArray(msg.obj.toString());
					// An empty diary page with diaries already shown means the end was reached,
					// and a "no more data" toast is shown. The post and photo pages give no such
					// toast.
					if (diaryJsonArray.length() == 0) {
						if (diaries.size() == 0) {
							emptyTextView.setVisibility(View.VISIBLE);
							emptyTextView.setVisibility(View.VISIBLE);
							emptyTextView.setText(R.string.her_diary_null);
						}else {
							myToast.show(R.string.nomoredata);
						}
						
						break;
					}
					// Diary pages are parsed here instead of in parseMeetDiary; only the time,
					// group name and index text are required.
					for (int i = 0; i < diaryJsonArray.length(); i++) {
						MeetDiary diary = new MeetDiary();
						JSONObject diaryJsonObject = (JSONObject) diaryJsonArray.get(i);
						diary.setMeet_time_str(diaryJsonObject.getString("meet_time_str"));
						diary.setGroup_name(diaryJsonObject.getString("group_name"));
						diary.setIndex_str(diaryJsonObject.getString("index_str"));
						if (diaryJsonObject.has("description")) {
							diary.setDescription(diaryJsonObject.getString("description"));
						}
						diaries.add(diary);
					}
					meetDiaryAdapter.notifyDataSetChanged();
					if (isMeetRefresh) {
						encounterListView.bindLinearLayout();
					}else{
						encounterListView.appendViews();
					}
					break;
				// Ends the block started by block(). The dialog shown there is closed here or on
				// LOAD_FAILURE.
				case BLOCK_SUCESS:
					loadingProgressDialog.dismiss();
					myToast.show(R.string.block_success);

					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 

		}
	}

	@Override
	public void OnCancelSelected() {
		
	}
	@Override
	public void OnAlbumSelected() {
		// The popup's album choice continues in onActivityResult with request code 1.
		chooseFromAlbum();
	}
	@Override
	public void OnCameraSelected() {
		chooseFromCamera();
	}

	/**
	 * Request code 0. The camera writes its picture to imageUri, so the result intent carries no
	 * data that is used.
	 */
	private void chooseFromCamera() {
		if (imageUri == null) {
			imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));			
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Request code 1. The picked image's URI comes back in the result intent.
	 */
	private void chooseFromAlbum() {
		if (imageUri == null) {
			imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));			
		}
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
		intent.setType("image/*");   
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Request code 2. The crop result is written to imageUri's path with a square 1:1 aspect. A
	 * source path is given only for album picks; for the camera the source is null.
	 */
	private void startCropImage(Uri srcImageUri) {
		Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra("image-path", imageUri.getPath());
		if (srcImageUri != null) {
			intent.putExtra("src_image_path", Utils.getUriActualPath(getActivity(), srcImageUri));
		}
		
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Request code 3. Shows the cropped image at the given URI before it is posted.
	 */
	private void jump2ShowPhotoActivity(Uri uri) {
		Intent intent = new Intent(getActivity(), ShowPhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("imageuri", uri);
		intent.putExtras(bundle);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Chains the steps by request code: camera (0) and album (1) lead to crop (2), which leads to
	 * preview (3). Any result other than RESULT_OK, such as a cancel, stops the chain at that
	 * step. After cropping, a media-scanner broadcast makes the new file visible. After the
	 * preview, the photos reload from offset 0 and "dongtai_refresh" is sent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				startCropImage(null);
				break;
			case 1:
				startCropImage(data.getData());
				break;
			case 2:
				jump2ShowPhotoActivity(imageUri);
				getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				break;
			case 3:
				updatePhotos(true);
				getActivity().sendBroadcast(new Intent("dongtai_refresh"));
				break;
			default:
				break;
			}
		}
	}
	public StationHandler getHandler() {
		return handler;
	}
	/**
	 * Any "dongtai_refresh" broadcast reloads the photo list from the start through
	 * updatePhotos(true).
	 */
	private class DetailChangeReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      if (intent.getAction().equals("dongtai_refresh")) {
	    	  StationMyInfo.this.updatePhotos(true);
	      }
	    }
	}
}
