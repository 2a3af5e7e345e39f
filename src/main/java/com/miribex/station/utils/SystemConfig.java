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
	
	private static SystemConfig instance = new SystemConfig();

	private Properties properties = null;

	private SystemConfig() {
		try {
			properties = new Properties();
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
		String url = properties.getProperty("HOST_TYPE");
		if (TextUtils.isEmpty(url)) {
			url = "online";
		}
		return url.trim().toLowerCase();
	}
	
	public boolean isDebugModel(){
		return getHOST_TYPE().equals(host_type_sandbox) || getHOST_TYPE().equals(host_type_dev);
	}
	
	
	public boolean isDevModel(){
		return getHOST_TYPE().equals(host_type_dev);
	}
	
    public  String getHostUrl() {
    	String hostUrlString ="";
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
		String defaultBuild = String.valueOf(0);
		String url = properties.getProperty("BUILD_ID");
		if (TextUtils.isEmpty(url)) {
			url = defaultBuild;
		}
		return url;
	}

	
	
	
	private final static String default_ubox_directory = "/ubox/";
	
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
    
    
	public  String getWeiboLogin() {
		String host = getHostUrl() + "/auth/weibo";
		return host;
	}
	
	public  String getQQLogin() {
		String host = getHostUrl() + "/auth/qq";
		return host;
	}
	
	public  String getUSERQA() {
		String host = getHostUrl() + "/post/userqa?";
		return host;
	}
	
	public  String getUserPhoto() {
		String host = getHostUrl() + "/user/photos?";
		return host;
	}
	public  String uploadPhoto() {
		String host = getHostUrl() + "/photo/upload?";
		return host;
	}
	
	public  String getStationNum() {
		String host = getHostUrl() + "/user/count";
		return host;
	}
	
	
	public  String getCitySubWay() {
		String host = getHostUrl() + "/subway/lines?";
		return host;
	}
	
	public  String getStaionSubWay() {
		String host = getHostUrl() + "/subway/stations?";
		return host;
	}
	
	public  String getUsrAvatar() {
		String host = getHostUrl() + "/user/avatar?";
		return host;
	}
	
	public  String getUsrProfile() {
		String host = getHostUrl() + "/user/detail?";
		return host;
	}
	/**
	 * 途遇
	 */
	public  String getQuestionUrl() {
		String host = getHostUrl() + "/question/get?";
		return host;
	}
	/**
	 * 途遇
	 */
	public  String skipQuestionUrl() {
		String host = getHostUrl() + "/question/ignore?";
		return host;
	}
	/**
	 * 途遇提交答案
	 */
	public  String getSendAnawerUrl() {
		String host = getHostUrl() + "/question/answer";
		return host;
	}
	
	/**
	 * 动态
	 */
	public String getDongTaiUrl(boolean isFresh) {
		String host;
		if (isFresh) {
			host = getHostUrl() + "/post/094_listbygroup";
		} else {
			host = getHostUrl() + "/post/094_listbycity";
		}
		return host;
	}
	
	public String getDongTaiDetailUrl() {
		String host = getHostUrl() + "/post/comments";
		return host;
	}
	
	public String isPostDeletedlUrl() {
		String host = getHostUrl() + "/post/is_deleted";
		return host;
	}
	public String getMyDongTaiUrl() {
		String host = getHostUrl() + "/post/mine";
		return host;
	}
	
	public String getPostCommentUrl() {
		String host = getHostUrl() + "/post/attitude";
		return host;
	}
	
	public String getPostDeleteUrl() {
		String host = getHostUrl() + "/post/delete";
		return host;
	}
	
	public String getPostReportUrl() {
		String host = getHostUrl() + "/post/report";
		return host;
	}
	
	public String getAddCommentUrl() {
		String host = getHostUrl() + "/post/addcomment";
		return host;
	}

	public String getRenHaiUrl(boolean isFresh) {
		String host;
		if (isFresh) {
			host = getHostUrl() + "/meet/neighbor";
		} else {
			host = getHostUrl() + "/meet/city";
		}
		return host;
	}
	
	public String getSignAuto() {
		String host = getHostUrl() + "/sign/auto";
		return host;
	}
	
	public String getVersinNew() {
		String host = getHostUrl() + "/version/new";
		return host;
	}
	
	public  String getBlockUser() {
		String host = getHostUrl() + "/user/block?";
		return host;
	}
	
	public  String getUnBlockUser() {
		String host = getHostUrl() + "/user/unblock?";
		return host;
	}
	
	public  String setFocus() {
		String host = getHostUrl() + "/friends/follow?";
		return host;
	}
	
	public  String setUnFocus() {
		String host = getHostUrl() + "/friends/unfollow?";
		return host;
	}
	
	public String getMeetDiary() {
		String host = getHostUrl() + "/meet/diary?";
		return host;
	}

	public String getFollowings() {
		String host = getHostUrl() + "/meet/followings?";
		return host;
	}

	public String getFollowers() {
		String host = getHostUrl() + "/meet/followers?";
		return host;
	}

	public String getFeedList() {
		String host = getHostUrl() + "/feed/list?";
		return host;
	}

	public String getLogout() {
		String host = getHostUrl() + "/user/logout?";
		return host;
	}

	public String getNew() {
		String host = getHostUrl() + "/version/new?";
		return host;
	}

	public String getRecommoned() {
		String host = "https://www.stationapp.example/recapp";
		return host;
	}
	
	public String getService() {
		String host = "https://www.stationapp.example/eula.html";
		return host;
	}

	public String getFeedBack() {
		String host = getHostUrl() + "/feedback/add?";
		return host;
	}

	public String getBlackList() {
		String host = getHostUrl() + "/user/blocklist?";
		return host;
	}

	public String getPassByList() {
		String host = getHostUrl() + "/meet/list?";
		return host;
	}

	public String getPassByDisappeard() {
		String host = getHostUrl() + "/meet/disappeard_count?";
		return host;
	}

	public String getPassByYouXiao() {
		String host = getHostUrl() + "/meet/count?";
		return host;
	}

	public String getChatDetailUrl() {
		String host = getHostUrl() + "/chat/detail";
		return host;
	}

	public String getNewMessaheUrl() {
		String host = getHostUrl() + "/chat/new";
		return host;
	}

	public String getAddChatUrl() {
		String host = getHostUrl() + "/chat/add";
		return host;
	}

	public String getSystemFeed() {
		String host = getHostUrl() + "/feed/system?";
		return host;
	}

	public String getVisitorsUser() {
		String host = getHostUrl() + "/user/visitors?";
		return host;
	}
	
	public String bindBaiduPush() {
		String host = getHostUrl() + "/user/bind_baidu";
		return host;
	}
	
	public String getLineInfoOfCity() {
		String host = getHostUrl() + "/group/getcitygroup";
		return host;
	}
	
	public String getAdvertise() {
		String host = getHostUrl() + "/advert/list?";
		return host;
	}
	
	public String getRecentComment() {
		String host = getHostUrl() + "/feed/comment?";
		return host;
	}
	
	
}
