/*
 * Reads build settings once from a bundled properties file and derives from them the server base
 * address and every API endpoint. HOST_TYPE chooses one of three base addresses and drives the
 * debug and dev checks. BUILD_ID is exposed for crash reports. Every endpoint getter goes through
 * getHostUrl, which reads HOST_TYPE again on each call, so all addresses follow one host type.
 * getExternStorage picks a writable directory without using the properties.
 */
package com.miribex.station.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.miribex.station.StationApplication;

import java.io.IOException;
import java.util.Properties;

public class SystemConfig {
    
	private final static String devHostUrl="https://api.dev.stationapp.example";
	
	private final static String onlineHostUrl="https://api.stationapp.example";
	
	private final static String sandboxHostUrl="https://api.sandbox.stationapp.example";
	
	
	public final static String host_type_dev="dev";
	
	public final static String host_type_online="online";
	
	public final static String host_type_sandbox="sandbox";
	
	/**
	 * Created eagerly when the class loads, so the file is read once and every caller shares the
	 * result.
	 */
	private static SystemConfig instance = new SystemConfig();

	private Properties properties = null;

	private SystemConfig() {
		try {
			properties = new Properties();
			// An IOException while reading leaves properties null.
			properties.load(SystemConfig.class
					.getResourceAsStream("/assets/config.properties"));
		} catch (IOException e) {
			e.printStackTrace();
			properties = null;
		}

	}
	public static SystemConfig getInstance() {
		return instance;
	}

	
	public String getHOST_TYPE() {
		if (properties == null)
			getInstance();
		String hostType = properties.getProperty("HOST_TYPE");
		// A missing or blank HOST_TYPE falls back to online. The value is trimmed and lower-cased,
		// so " Dev " becomes "dev".
		if (TextUtils.isEmpty(hostType)) {
			hostType = "online";
		}
		return hostType.trim().toLowerCase();
	}
	
	public boolean isDebugModel(){
		// True for sandbox or dev; online or any unrecognised value counts as non-debug.
		return getHOST_TYPE().equals(host_type_sandbox) || getHOST_TYPE().equals(host_type_dev);
	}
	
	
	public boolean isDevModel(){
		return getHOST_TYPE().equals(host_type_dev);
	}
	
    public  String getHostUrl() {
    	String hostUrlString ="";
    	// Each branch calls getHOST_TYPE again. An unrecognised type such as "staging" matches no
    	// branch, so the base stays "" and endpoints come out as bare paths like /user/count.
    	if (getHOST_TYPE().equals(host_type_online)) {
			hostUrlString = onlineHostUrl;
		} else if (getHOST_TYPE().equals(host_type_sandbox)) {
			hostUrlString = sandboxHostUrl;
		} else if (getHOST_TYPE().equals(host_type_dev)) {
			hostUrlString = devHostUrl;
		}
    	return hostUrlString;
    }

	
	
	public String getBUILD_ID() {
		if (properties == null)
			getInstance();
		// BUILD_ID falls back to the string "0" when absent or empty, and is returned without
		// trimming.
		String defaultBuild = String.valueOf(0);
		String buildId = properties.getProperty("BUILD_ID");
		if (TextUtils.isEmpty(buildId)) {
			buildId = defaultBuild;
		}
		return buildId;
	}

	
	
	
	private final static String default_ubox_directory = "/ubox/";
	
   /**
    * Prefers /ubox/ under external storage when it is mounted, otherwise /ubox/ inside the app
    * cache directory, which needs StationApplication to exist. The path always ends in a slash,
    * and the directory is not created here.
    */
   public String getExternStorage() 
   {
		 String filePath = null;
		 
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			 filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + default_ubox_directory;
		}
		 
		if (TextUtils.isEmpty(filePath)) {
			 StationApplication app = StationApplication.getInstance();
			 filePath = app.getApplicationContext().getCacheDir().getAbsolutePath() + default_ubox_directory;
		}
		 
		 return filePath;
	}
    
    
	/**
	 * Endpoint getters append a fixed path to the base. Paths ending in "?" expect the caller to
	 * append the query string directly.
	 */
	public  String getWeiboLogin() {
		return getHostUrl() + "/auth/weibo";
	}
	
	public  String getQQLogin() {
		return getHostUrl() + "/auth/qq";
	}
	
	public  String getUSERQA() {
		return getHostUrl() + "/post/userqa?";
	}
	
	public  String getUserPhoto() {
		return getHostUrl() + "/user/photos?";
	}
	public  String uploadPhoto() {
		return getHostUrl() + "/photo/upload?";
	}
	
	public  String getStationNum() {
		return getHostUrl() + "/user/count";
	}
	
	
	public  String getCitySubWay() {
		return getHostUrl() + "/subway/lines?";
	}
	
	public  String getStaionSubWay() {
		return getHostUrl() + "/subway/stations?";
	}
	
	public  String getUsrAvatar() {
		return getHostUrl() + "/user/avatar?";
	}
	
	public  String getUsrProfile() {
		return getHostUrl() + "/user/detail?";
	}
	/**
	 * 途遇
	 */
	public  String getQuestionUrl() {
		return getHostUrl() + "/question/get?";
	}
	/**
	 * 途遇
	 */
	public  String skipQuestionUrl() {
		return getHostUrl() + "/question/ignore?";
	}
	/**
	 * 途遇提交答案
	 */
	public  String getSendAnawerUrl() {
		return getHostUrl() + "/question/answer";
	}
	
	/**
	 * 动态
	 */
	public String getDongTaiUrl(boolean isFresh) {
		// isFresh chooses the listing by group; false chooses the listing by city.
		String url;
		if (isFresh) {
			url = getHostUrl() + "/post/094_listbygroup";
		} else {
			url = getHostUrl() + "/post/094_listbycity";
		}
		return url;
	}
	
	public String getDongTaiDetailUrl() {
		return getHostUrl() + "/post/comments";
	}
	
	public String isPostDeletedlUrl() {
		return getHostUrl() + "/post/is_deleted";
	}
	public String getMyDongTaiUrl() {
		return getHostUrl() + "/post/mine";
	}
	
	public String getPostCommentUrl() {
		return getHostUrl() + "/post/attitude";
	}
	
	public String getPostDeleteUrl() {
		return getHostUrl() + "/post/delete";
	}
	
	public String getPostReportUrl() {
		return getHostUrl() + "/post/report";
	}
	
	public String getAddCommentUrl() {
		return getHostUrl() + "/post/addcomment";
	}

	/**
	 * isFresh chooses the neighbor list; false chooses the city list.
	 */
	public String getRenHaiUrl(boolean isFresh) {
		String url;
		if (isFresh) {
			url = getHostUrl() + "/meet/neighbor";
		} else {
			url = getHostUrl() + "/meet/city";
		}
		return url;
	}
	
	public String getSignAuto() {
		return getHostUrl() + "/sign/auto";
	}
	
	/**
	 * Same path as getNew, but without the trailing "?".
	 */
	public String getVersinNew() {
		return getHostUrl() + "/version/new";
	}
	
	public  String getBlockUser() {
		return getHostUrl() + "/user/block?";
	}
	
	public  String getUnBlockUser() {
		return getHostUrl() + "/user/unblock?";
	}
	
	public  String setFocus() {
		return getHostUrl() + "/friends/follow?";
	}
	
	public  String setUnFocus() {
		return getHostUrl() + "/friends/unfollow?";
	}
	
	public String getMeetDiary() {
		return getHostUrl() + "/meet/diary?";
	}

	public String getFollowings() {
		return getHostUrl() + "/meet/followings?";
	}

	public String getFollowers() {
		return getHostUrl() + "/meet/followers?";
	}

	public String getFeedList() {
		return getHostUrl() + "/feed/list?";
	}

	public String getLogout() {
		return getHostUrl() + "/user/logout?";
	}

	public String getNew() {
		return getHostUrl() + "/version/new?";
	}

	/**
	 * This and getService are fixed web pages that do not follow HOST_TYPE, unlike the API
	 * endpoints.
	 */
	public String getRecommoned() {
		return "https://www.stationapp.example/recapp";
	}
	
	public String getService() {
		return "https://www.stationapp.example/eula.html";
	}

	public String getFeedBack() {
		return getHostUrl() + "/feedback/add?";
	}

	public String getBlackList() {
		return getHostUrl() + "/user/blocklist?";
	}

	public String getPassByList() {
		return getHostUrl() + "/meet/list?";
	}

	public String getPassByDisappeard() {
		return getHostUrl() + "/meet/disappeard_count?";
	}

	public String getPassByYouXiao() {
		return getHostUrl() + "/meet/count?";
	}

	public String getChatDetailUrl() {
		return getHostUrl() + "/chat/detail";
	}

	public String getNewMessaheUrl() {
		return getHostUrl() + "/chat/new";
	}

	public String getAddChatUrl() {
		return getHostUrl() + "/chat/add";
	}

	public String getSystemFeed() {
		return getHostUrl() + "/feed/system?";
	}

	public String getVisitorsUser() {
		return getHostUrl() + "/user/visitors?";
	}
	
	public String bindBaiduPush() {
		return getHostUrl() + "/user/bind_baidu";
	}
	
	public String getLineInfoOfCity() {
		return getHostUrl() + "/group/getcitygroup";
	}
	
	public String getAdvertise() {
		return getHostUrl() + "/advert/list?";
	}
	
	public String getRecentComment() {
		return getHostUrl() + "/feed/comment?";
	}
	
	
}
