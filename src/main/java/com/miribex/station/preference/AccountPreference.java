package com.miribex.station.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * 用户属性preference辅助生成类
 */
public class AccountPreference {
	
	/** Preference的文件名 **/
	private static final String pref_name = "account_preference";
	/**
	 * 登录类型：QQ登录 
	 */
	public static final int QQ_LOGIN=0;
	/**
	 * 登录类型：微博登录 
	 */
	public static final int WEIBO_LOGIN=1;
	
	/*用户属性preference KEY 前缀*/
	private static final String ACCESS_TOKEN = "access_token";
	private static final String TOKEN          = "station_token";
	private static final String TOKEN_EXPIRES   = "token_expires";
	private static final String USER_ID        = "user_id"; 
	private static final String USER_NAME      = "user_name"; 
	private static final String HOME_STATION_INDEX = "home_station_index";
	private static final String HOME_STATION_NAME = "home_station_name"; 
	private static final String WORK_STATION_INDEX      = "work_station_index"; 
	private static final String WORK_STATION_NAME      = "work_station_name";
	private static final String REG_COMPLETED = "reg_completed";
	private static final String USER_DETAIL = "user_detail";
	private static final String SCREEN_NAME = "screen_name";
	private static final String SEX = "sex";
	private static final String AVATAR_SMALL = "avatar_small";
	private static final String AVATAR_HUGE  = "avatar_huge"; 
	private static final String BIRTHDAY = "birthday";
	private static final String SIGNATURE = "signature";
	private static final String CITY_NAME = "city_name";
	private static final String CITY_NAME_FULL = "city_name_full";
	private static final String TAGS = "tags";
	private static final String POSTS = "posts";
	private static final String AGE  = "age"; 
	private static final String CITY_ID  = "city_id"; 
	private static final String JOIN_DAYS  = "join_days"; 
	private static final String FOLLOWINGS   = "followings"; 
	private static final String FOLLOWERS   = "followers"; 
	private static final String FOOTPRINTS   = "footprints"; 
	private static final String FOLLOWINGS_JSON = "followings_json";
	private static final String HOME_STATION_PINYIN = "home_station_pinyin";	
	private static final String MY_INFO_JSON = "my_info";	
	private static final String WORK_STATION_PINYIN = "work_station_pinyin";
	private static final String LOGIN_TYPE= "login_type";
	private static final String CURRENT_STATION_NAME = "current_station_name";
	private static final String CURRENT_STATION_NAME_PY = "current_station_name_py";
	private static final String CURRENT_STATION_ID = "current_station_id";
	private static final String CURRENT_STATION_MEMBERS = "current_station_members";
	private static final String CURRENT_CITY = "current_city";
	
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	
	private SharedPreferences pref = null;
	
	/**
	 * 构造函数
	 * @param context Context
	 */
	public AccountPreference(Context context){
		// All account data lives in one app-private preferences file. Every setter below commits
		// on its own, so each call is a separate synchronous write.
		this.pref = context.getSharedPreferences(AccountPreference.pref_name, Context.MODE_PRIVATE);
	}
	
	/**
	 * 清除用户现有的preference数据
	 */
	public void cleanAccount(){
		// Removes every key in this file, including login type, caches, current station and
		// coordinates, not only the account fields.
		pref.edit().clear().commit();
	}
	
	/**
	 * 获得access token
	 * @return access token
	 */
	public String getAccessToken(){
		return pref.getString(AccountPreference.ACCESS_TOKEN, null);
	}
	
	/**
	 * 设置access token
	 * @param token 用户access token
	 */
	public void setAccessToken(String token){
		pref.edit().putString(AccountPreference.ACCESS_TOKEN, token).commit();
	}
	
	
	/**
	 * 获得站来用户 token
	 * @return 站来用户 token
	 */
	public String getToken(){
		return pref.getString(AccountPreference.TOKEN, null);
	}
	
	/**
	 * 设置站来用户 token
	 * @param token 站来用户 token
	 */
	public void setToken(String token){
		pref.edit().putString(AccountPreference.TOKEN, token).commit();
	}
	
	/**
	 * 获得站来token到期的时间戳
	 * @return 站来token到期的时间戳（long）
	 */
	public long getTokenExpires(){
		// Returns 0 when no expiry has been stored.
		return pref.getLong(AccountPreference.TOKEN_EXPIRES, 0);
	}
	
	/**
	 * 设置站来token到期的时间戳
	 * @param expires 站来token到期的时间戳
	 */
	public void setTokenExpires(long expires){
		pref.edit().putLong(AccountPreference.TOKEN_EXPIRES, expires).commit();
	}
	
	/**
	 * 获得当前登录用户的用户ID 
	 * @return 用户ID
	 */
	public int getUserID(){
		// Returns 0 when no user is stored, so 0 also means "not logged in" to setUserID.
		return pref.getInt(AccountPreference.USER_ID, 0);
	}
	
	/**
	 * 设置当前登录用户的用户ID
	 * @param userID 用户ID 
	 * @return boolean true: ID更换
	 */
	public boolean setUserID(int userID){
		// Reports a change whenever the new id differs from the stored one, including the first
		// login. Example: nothing stored, setUserID(42) returns true; calling setUserID(42) again
		// returns false.
		boolean isUserChanged = false;
		int oldUserId = pref.getInt(AccountPreference.USER_ID, 0);
		pref.edit().putInt(AccountPreference.USER_ID, userID).commit();
		if( oldUserId != userID ){
			isUserChanged = true;
		}
		return isUserChanged;
	}
	
	/**
	 * 获得 用户名称 
	 * @return 用户名称
	 */
	public String getUserName(){
		return pref.getString(AccountPreference.USER_NAME, null);
	}
	
	/**
	 * 设置用户名称
	 * @param userName 用户名称
	 */
	public void setUserName(String userName){
		pref.edit().putString(AccountPreference.USER_NAME, userName).commit();
	}
	/**
	 * 获得 用户的home station id 
	 * @return home station id
	 */
	public int getHomeStationIndex(){
		// Returns -1 when no home station has been saved.
		return pref.getInt(AccountPreference.HOME_STATION_INDEX, -1);
	}
	
	/**
	 * 设置用户的home station id
	 * @param homeStationIndex 用户的home station id
	 */
	public void setHomeStationIndex(int homeStationIndex){
		pref.edit().putInt(AccountPreference.HOME_STATION_INDEX, homeStationIndex).commit();
	}
	
	/**
	 * 获得用户的home station 名称 
	 * @return 用户的home station 名称
	 */
	public String getHomeStationName(){
		return pref.getString(AccountPreference.HOME_STATION_NAME, null);
	}
	
	/**
	 * 设置用户的home station 名称 
	 * @param homeStationName 用户的home station 名称 
	 */
	public void setHomeStationName(String homeStationName){
		pref.edit().putString(AccountPreference.HOME_STATION_NAME, homeStationName).commit();
	}
	
	/**
	 * 获得 用户的home station 拼音
	 * @return 用户的home station 拼音
	 */
	public String getHomeStationPinYin(){
		return pref.getString(AccountPreference.HOME_STATION_PINYIN, null);
	}
	
	/**
	 * 设置用户的home station 拼音
	 * @param pinyin 用户的home station 拼音 
	 */
	public void setHomeStationPinYin(String pinyin){
		pref.edit().putString(AccountPreference.HOME_STATION_PINYIN, pinyin).commit();
	}
	
	/**
	 * 获得当前登录用户的work station id 
	 * @return 当前登录用户的work station id
	 */
	public int getWorkStationIndex(){
		// Returns -1 when no work station has been saved.
		return pref.getInt(AccountPreference.WORK_STATION_INDEX, -1);
	}
	
	/**
	 * 设置当前登录用户的work station id
	 * @param workStationIndex 当前登录用户的work station id
	 */
	public void setWorkStationIndex(int workStationIndex){
		pref.edit().putInt(AccountPreference.WORK_STATION_INDEX, workStationIndex).commit();
	}
	
	/**
	 * 获得 当前登录用户的work station 名称 
	 * @return 当前登录用户的work station 名称
	 */
	public String getWorkStationName(){
		return pref.getString(AccountPreference.WORK_STATION_NAME, null);
	}
	
	/**
	 * 设置当前登录用户的work station 名称 
	 * @param workStationName 当前登录用户的work station 名称 
	 */
	public void setWorkStationName(String workStationName){
		pref.edit().putString(AccountPreference.WORK_STATION_NAME, workStationName).commit();
	}
	
	/**
	 * 获得 用户的work station 拼音
	 * @return 用户的work station 拼音
	 */
	public String getWorkStationPinYin(){
		return pref.getString(AccountPreference.WORK_STATION_PINYIN, null);
	}
	
	/**
	 * 设置用户的work station 拼音
	 * @param pinyin 用户的work station 拼音 
	 */
	public void setWorkStationPinYin(String pinyin){
		pref.edit().putString(AccountPreference.WORK_STATION_PINYIN, pinyin).commit();
	}
	
	/**
	 * 获得当前登录用户的注册是否完成 
	 * @return true：注册完成，false：注册未完成  
	 */
	public boolean isRegCompleted(){
		return pref.getBoolean(AccountPreference.REG_COMPLETED, false);
	}
	
	/**
	 * 设置当前登录用户的注册是否完成
	 * @param isCompleted 当前登录用户的注册是否完成 
	 * true：注册完成，false：注册未完成
	 */
	public void setRegCompleted(Boolean isCompleted){
		// isCompleted is unboxed for putBoolean, so passing null throws NullPointerException.
		pref.edit().putBoolean(AccountPreference.REG_COMPLETED, isCompleted).commit();
	}
	
	/**
	 * 获得当前登录用户的详细信息
	 * @return String 当前登录用户的详细信息
	 */
	public String getUserDetail(){
		return pref.getString(AccountPreference.USER_DETAIL, null);
	}
	
	/**
	 * 设置当前登录用户的详细信息
	 * @param userDetail 用户的详细信息(json)
	 */
	public void setUserDetail(String userDetail){
		pref.edit().putString(AccountPreference.USER_DETAIL, userDetail).commit();
	}
	
	/**
	 * 获得当前用户的screen_name
	 * @return screen name
	 */
	public String getScreenName(){
		return pref.getString(AccountPreference.SCREEN_NAME, null);
	}
	
	/**
	 * 设置当前用户的screen_name
	 * @param name screen name
	 */
	public void setScreenName(String name){
		pref.edit().putString(AccountPreference.SCREEN_NAME, name).commit();
	}
	
	/**
	 * 获得当前用户的 性别
	 * @return 性别
	 */
	public String getSex(){
		return pref.getString(AccountPreference.SEX, null);
	}
	
	/**
	 * 设置当前用户的性别
	 * @param sex 性别
	 */
	public void setSex(String sex){
		pref.edit().putString(AccountPreference.SEX, sex).commit();
	}
	
	/**
	 * 获得当前用户的小尺寸头像URL 
	 * @return Small 尺寸头像URL 
	 */
	public String getAvatarSmall(){
		return pref.getString(AccountPreference.AVATAR_SMALL, null);
	}
	
	/**
	 * 设置当前用户的小尺寸头像URL 
	 * @param avatar 当前用户的小尺寸头像URL
	 */
	public void setAvatarSmall(String avatar){
		pref.edit().putString(AccountPreference.AVATAR_SMALL, avatar).commit();
	}
	
	/**
	 * 获得当前用户的大尺寸头像URL 
	 * @return 大尺寸头像URL 
	 */
	public String getAvatarHuge(){
		return pref.getString(AccountPreference.AVATAR_HUGE, null);
	}
	
	/**
	 * 设置当前用户的大尺寸头像URL 
	 * @param avatar 当前用户的大尺寸头像URL
	 */
	public void setAvatarHuge(String avatar){
		pref.edit().putString(AccountPreference.AVATAR_HUGE, avatar).commit();
	}
	
	/**
	 * 获得当前用户的生日 
	 * @return 当前用户的生日
	 */
	public String getBirthday(){
		return pref.getString(AccountPreference.BIRTHDAY, null);
	}
	
	/**
	 * 设置当前用户的生日
	 * @param day 当前用户的生日
	 */
	public void setBirthday(String day){
		pref.edit().putString(AccountPreference.BIRTHDAY, day).commit();
	}
	
	/**
	 * 获得当前用户的签名 
	 * @return 当前用户的签名 
	 */
	public String getSignature(){
		return pref.getString(AccountPreference.SIGNATURE, null);
	}
	
	/**
	 * 设置当前用户的签名 
	 * @param sign 当前用户的签名
	 */
	public void setSignature(String sign){
		pref.edit().putString(AccountPreference.SIGNATURE, sign).commit();
	}
	
	/**
	 * 获得当前用户的城市名
	 * @return 当前用户的城市名
	 */
	public String getCityName(){
		return pref.getString(AccountPreference.CITY_NAME, null);
	}
	
	/**
	 * 设置当前用户的城市名
	 * @param name 当前用户的城市名
	 */
	public void setCityName(String name){
		pref.edit().putString(AccountPreference.CITY_NAME, name).commit();
	}
	
	/**
	 * 获得当前用户的完整城市名
	 * @return 当前用户的完整城市名
	 */
	public String getCityNameFull(){
		return pref.getString(AccountPreference.CITY_NAME_FULL, null);
	}
	
	/**
	 * 设置当前用户的完整城市名
	 * @param name 当前用户的完整城市名
	 */
	public void setCityNameFull(String name){
		pref.edit().putString(AccountPreference.CITY_NAME_FULL, name).commit();
	}
	
	/**
	 * 获得当前用户的标签
	 * @return 当前用户的标签
	 */
	public String getTags(){
		return pref.getString(AccountPreference.TAGS, null);
	}
	
	/**
	 * 设置当前用户的标签
	 * @param tags 当前用户的标签
	 */
	public void setTags(String tags){
		pref.edit().putString(AccountPreference.TAGS, tags).commit();
	}
	
	/**
	 * 获得当前用户的贴子内容
	 * @return 当前用户的贴子内容
	 */
	public String getPosts(){
		return pref.getString(AccountPreference.POSTS, null);
	}
	
	/**
	 * 设置当前用户的贴子内容
	 * @param posts 当前用户的贴子内容
	 */
	public void setPosts(String posts){
		pref.edit().putString(AccountPreference.POSTS, posts).commit();
	}
	
	/**
	 * 获得当前用户的年龄 
	 * @return 当前用户的年龄 
	 */
	public int getAge(){
		return pref.getInt(AccountPreference.AGE, 0);
	}
	
	/**
	 * 设置当前用户的年龄
	 * @param age 当前用户的年龄
	 */
	public void setAge(int age){
		pref.edit().putInt(AccountPreference.AGE, age).commit();
	}
	
	/**
	 * 获得当前用户的城市ID 
	 * @return 当前用户的城市ID 
	 */
	public int getCityID(){
		return pref.getInt(AccountPreference.CITY_ID, 0);
	}
	
	/**
	 * 设置当前用户的城市ID 
	 * @param cityId 当前用户的城市ID 
	 */
	public void setCityID(int cityId){
		pref.edit().putInt(AccountPreference.CITY_ID, cityId).commit();
	}
	
	/**
	 * 获得当前用户的加入天数 
	 * @return 当前用户的加入天数 
	 */
	public int getJoinDays(){
		return pref.getInt(AccountPreference.JOIN_DAYS, 0);
	}
	
	/**
	 * 设置当前用户的加入天数
	 * @param days 当前用户的加入天数
	 */
	public void setJoinDays(int days){
		pref.edit().putInt(AccountPreference.JOIN_DAYS, days).commit();
	}
	
	/**
	 * 获得当前用户的 Followings
	 * @return 当前用户的Followings 
	 */
	public int getFollowings(){
		return pref.getInt(AccountPreference.FOLLOWINGS, 0);
	}
	
	/**
	 * 设置当前用户的 Followings 
	 * @param followings 当前用户的Followings 
	 */
	public void setFollowings(int followings){
		pref.edit().putInt(AccountPreference.FOLLOWINGS, followings).commit();
	}
	
	/**
	 * 获得当前用户的 Followers
	 * @return 当前用户的Followers 
	 */
	public int getFollowers(){
		return pref.getInt(AccountPreference.FOLLOWERS, 0);
	}
	
	/**
	 * 设置当前用户的 Followers 
	 * @param followers 当前用户的followers
	 */
	public void setFollowers(int followers){
		pref.edit().putInt(AccountPreference.FOLLOWERS, followers).commit();
	}
	
	/**
	 * 获得当前用户的 Foot Prints 
	 * @return 当前用户的Foot Print
	 */
	public int getFootPrints(){
		return pref.getInt(AccountPreference.FOOTPRINTS, 0);
	}
	
	/**
	 * 设置当前用户的 Foot Print
	 * @param foot 当前用户的Foot Print
	 */
	public void setFootPrints(int foot){
		pref.edit().putInt(AccountPreference.FOOTPRINTS, foot).commit();
	}
	
	/**
	 * 获得Followings json String 
	 * @return 当前用户的Followings JSON
	 */
	public String getFollowingsJson(){
		return pref.getString(AccountPreference.FOLLOWINGS_JSON, null);
	}
	
	/**
	 * 设置当前用户的 Followings JSON 
	 * @param json 当前用户的Followings JSON
	 */
	public void setFollowingsJson(String json){
		pref.edit().putString(AccountPreference.FOLLOWINGS_JSON, json).commit();
	}

	/**
	 * 设置用户信息
	 * @param userJson 用户信息json
	 * @return boolean true:当前用户ID与原本用户不同
	 */
	public boolean saveUserInfo(String userJson){
		// Copies the server user JSON into this file, one commit per field. Required keys use
		// get*. The first missing or mistyped one throws, the exception is caught and printed, and
		// the remaining fields are skipped. Fields already written stay written.
		boolean isUserChanged = false;
		try {
			JSONObject jUser = new JSONObject(userJson);
			// The id goes first so the change check compares against the id stored before this
			// call. A later parse failure still returns the correct flag.
			isUserChanged = this.setUserID(jUser.getInt("id"));
			// screen_name is stored twice, under USER_NAME and under SCREEN_NAME.
			this.setUserName(jUser.getString("screen_name"));
			this.setHomeStationIndex(jUser.getInt("home_station"));
			this.setHomeStationName(jUser.getString("home_station_name"));
			this.setWorkStationIndex(jUser.getInt("work_station"));
			this.setWorkStationName(jUser.getString("work_station_name"));
			this.setRegCompleted(jUser.getBoolean("reg_completed"));
			this.setScreenName(jUser.getString("screen_name"));
			this.setSex(jUser.getString("sex"));
			// Optional keys: when one is absent, the previously stored value stays in place and is
			// not cleared.
			if(jUser.has("avatar_small")){
				this.setAvatarSmall(jUser.getString("avatar_small"));
			}
			if(jUser.has("avatar_huge")){
				this.setAvatarHuge(jUser.getString("avatar_huge")); 
			}
			this.setBirthday(jUser.getString("birthday"));	
			this.setSignature(jUser.getString("signature"));
			this.setCityName(jUser.getString("city_name"));
			this.setCityNameFull(jUser.getString("city_name_full"));
			this.setTags(jUser.getString("tags"));
			this.setPosts(jUser.getString("posts"));
			this.setAge(jUser.getInt("age")); 
			// The JSON key "city" holds the city id.
			this.setCityID(jUser.getInt("city"));
			
			if(jUser.has("home_station_pinyin")){
				this.setHomeStationPinYin(jUser.getString("home_station_pinyin"));
			}
			if(jUser.has("work_station_pinyin")){
				this.setWorkStationPinYin(jUser.getString("work_station_pinyin"));
			}
			if( jUser.has("join_days")){
				this.setJoinDays(jUser.getInt("join_days"));
			}
			if( jUser.has("followings")){
				this.setFollowings(jUser.getInt("followings"));
			}
			if( jUser.has("followers")){
				this.setFollowers(jUser.getInt("followers"));	
			}
			if( jUser.has("footprints")){
				this.setFootPrints(jUser.getInt("footprints"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUserChanged;
	}
	
	/**
	 * 获得是否显示不存在信息
	 * @return true:显示，false：不显示
	 */
	public boolean isShowDisappear(){
		
		// Defaults to true when the flag has never been set.
		return pref.getBoolean("showdisappear", true);
	}
	
	public void setShowDisappear(boolean isShow){
		pref.edit().putBoolean("showdisappear", isShow).commit();
	}
	
	public void setEncounterCache(String data){
		pref.edit().putString("ebncountercache", data).commit();
	}
	
	public String getEncounterCache(){
		// Returns an empty string rather than null when nothing is cached, unlike most getters in
		// this class.
		return pref.getString("ebncountercache","");
	}
	
	public void setStationMenu(String data){
		pref.edit().putString("stationmenu", data).commit();
	}
	
	public String getStationMenu(){
		// Returns an empty string rather than null when no menu has been saved.
		return pref.getString("stationmenu", "");
	}
	
	public void setMyInfoPreference(String data){
		pref.edit().putString(MY_INFO_JSON, data).commit();
	}
	
	public String getMyInfoPreference(){
		return pref.getString(MY_INFO_JSON, null);
	}
	
	public int getLoginType(){
		// Returns -1 when no login type is stored. Otherwise the value is QQ_LOGIN or WEIBO_LOGIN.
		return pref.getInt(LOGIN_TYPE, -1);
	}
	
	public void setLoginType(int loginType){
		pref.edit().putInt(LOGIN_TYPE, loginType).commit();
	}
	

	/**
	 * Each value is written with its own commit, so the update is not atomic. A reader running
	 * between commits can see a mix of old and new station values.
	 */
	public void setCurrentLocation(String stationId, String stationName, String stationNamePY, String currentCity, String stationMember){
		Log.d("TAG", "name : "+stationName );
		pref.edit().putString(CURRENT_STATION_ID, stationId).commit();
		pref.edit().putString(CURRENT_STATION_NAME, stationName).commit();
		pref.edit().putString(CURRENT_STATION_NAME_PY, stationNamePY).commit();
		pref.edit().putString(CURRENT_CITY, currentCity).commit();
		pref.edit().putString(CURRENT_STATION_MEMBERS, stationMember).commit();
	}
	
	public String getCurrentStationId(){
		return pref.getString(CURRENT_STATION_ID, null);
	}
	
	public String getCurrentStationName(){
		return pref.getString(CURRENT_STATION_NAME, null);
	}
	
	public String getCurrentStationNamePY(){
		return pref.getString(CURRENT_STATION_NAME_PY, null);
	}

	public void setCurrentLocationInLatLon(double currentLatitude,
			double currentLongitude) {
		// Coordinates are stored as float, which keeps about 7 significant digits. For example,
		// 116.397128 is stored as roughly 116.39713.
		pref.edit().putFloat(LATITUDE, (float)currentLatitude).commit();
		pref.edit().putFloat(LONGITUDE, (float)currentLongitude).commit();
	}
	public float getCurrentLatitude(){
		// -91 and -181 lie outside the valid latitude and longitude ranges, so they mark "no
		// location saved".
		return pref.getFloat(LATITUDE, -91f);
	}
	public float getCurrentLongitude(){
		return pref.getFloat(LONGITUDE, -181f);
	}
}
