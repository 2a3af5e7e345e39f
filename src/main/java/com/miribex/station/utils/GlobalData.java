/*
 * Holds app-wide constants: storage paths and API addresses read from SystemConfig, broadcast and
 * extra key strings, paging, layout and timing values, face drawable ids and the user agent. Every
 * SystemConfig and StationApplication value is read once, when the class is first initialized.
 * SystemConfig must be able to answer at that point, and later changes to those sources do not
 * show up here. FACEIDS maps index 0 to face_001 through index 113 to face_114.
 * SIMULATE_DOT_PROGRESSBAR_DRAWABLES holds three dot drawables ordered 70, 50, 20 by the number in
 * their names. Neither array is final.
 */
package com.miribex.station.utils;

import com.miribex.station.R;
import com.miribex.station.StationApplication;

public class GlobalData
{
    public static final int MONTH = 0;
    public static final int DAY = 1;

    /**
     * Fixed names, so every use of one of these constants refers to the same file name.
     */
    public static final String CAMERA_TEMP_NAME = "camera_temp.jpg";
    public static final String ALBUM_TEMP_NAME = "album_temp.jpg";
    public static final String TEMP_NAME = "temp.jpg";

    /** 媒体缓存 **/
    public static final String TRACK_ERROR = SystemConfig.getInstance().getExternStorage() + "/error";

    /**
     * Download directory for update packages. UpdateService creates it with mkdirs and places the
     * file with new File(dir, name), while UpdateManager joins FILE_PATH and the file name by
     * plain string concatenation.
     */
    public static final String FILE_PATH = SystemConfig.getInstance().getExternStorage();

    /** api配置 **/
    public static final String USERQA = SystemConfig.getInstance().getUSERQA();

    public static final String USERPHOTO = SystemConfig.getInstance().getUserPhoto();
    public static final String UPLOADPHOTO = SystemConfig.getInstance().uploadPhoto();
    public static final String CITYSUBWAY = SystemConfig.getInstance().getCitySubWay();
    public static final String STATIONSUBWAY = SystemConfig.getInstance().getStaionSubWay();

    public static final String SETUSERAVATAR = SystemConfig.getInstance().getUsrAvatar();

    public static final String SETUSERPROFILE = SystemConfig.getInstance().getUsrProfile();

    public static final String BLOCKUSER = SystemConfig.getInstance().getBlockUser();
    public static final String UNBLOCKUSER = SystemConfig.getInstance().getUnBlockUser();

    /**
     * These hold the String results of setFocus and setUnFocus, stored in the same way as the
     * getter-backed fields.
     */
    public static final String FOCUSUSER = SystemConfig.getInstance().setFocus();
    public static final String UNFOCUSUSER = SystemConfig.getInstance().setUnFocus();

    public static final String MEETDIARY = SystemConfig.getInstance().getMeetDiary();

    public static final String LOGOUT = SystemConfig.getInstance().getLogout();

    public static final String CHECKNEW = SystemConfig.getInstance().getNew();

    public static final String RECOMMONED = SystemConfig.getInstance().getRecommoned();

    public static final String SERVICE = SystemConfig.getInstance().getService();

    public static final String FeedBack = SystemConfig.getInstance().getFeedBack();

    public static final String BLACKLIST = SystemConfig.getInstance().getBlackList();

    /** 从路由器获取用户的接口 **/
    public static final String PASSBY = SystemConfig.getInstance().getPassByList();

    public static final String PASSBYDISAPPEARD = SystemConfig.getInstance().getPassByDisappeard();

    public static final String SCHEMA = "file://";

    /**
     * Key strings match only by value, so renaming one requires changing both the side that puts
     * it and the side that reads it.
     */
    public static final String OTHER_USER_ID = "user_id";
    public static final String OTHER_USER_AVATER = "other_user_avater";
    public static final String OTHER_USER_MEETCOUNT = "other_user_meetcount";

    /**
     * Key for signalling a change of station, matched by value like the keys below.
     */
    public static final String STATION_CHANGED = "station_changed";

    /** 发表动态，更新动态列表数据 **/
    public static final String DONGTAI_REFRESH = "dongtai_refresh";

    /** 偶遇页面，上传头像后得改变数据 **/
    public static final String ENCOUNTEREFRASH = "encounterefrash";

    /** 首页列表项，取关，设置全部关注可见时，应该移除 **/
    public static final String NOMISSITEMT = "nomissitemt";

    /** 主菜单，通讯录好友请求个数变化时，调用 **/
    public static final String REFRESHMENU = "refreshmenu";

    public static final String NOTIFYFOCUS = "notifyfocus";

    public static final int MAXCHATCONTENT = 140;

    /** 发布的文字超过60时就生成图片 **/
    public static final int TEXTCOUNT = 60;

    public static final int PICWIDTH = 640;
    public static final int PICHIGH = 80;

    /** 系统时间判断 **/
    public static final int YEAR = 1980;

    /**
     * LIMITPHOTO_MYINFO uses 10; the other list limits use 20.
     */
    public static final int LIMIT = 20;
    public static final int LIMITPHOTO = 20;
    public static final int LIMITPHOTO_MYINFO = 10;
    public static final int LIMITQA = 20;

    /**
     * The layout type values are 0, 8, 3 and 4, not a sequence, so code must compare against these
     * constants rather than assume an order.
     */
    public static final int LAYOUT_TYPE_ZERO = 0;

    public static final int LAYOUT_TYPE_ONE = 8;

    public static final int LAYOUT_TYPE_TWO = 3;

    public static final int LAYOUT_TYPE_THREE = 4;

    /**
     * Two page sizes, 15 and 20; PAGE_LIMIT_20 equals LIMIT but is a separate constant.
     */
    public static final int PAGE_LIMIT = 15;
    public static final int PAGE_LIMIT_20 = 20;

    public static final int INTERVAL = 2000;

    public static final int DISAPPEARDIALOG = 5000;

    public static final long DUARATION = 400;

    /** 偶遇推荐双击背景色 **/
    public static final String SETBA = "CCCCCCCCCC";

    /** 自定义表情 **/
    public static Integer[] FACEIDS = { R.drawable.face_001, R.drawable.face_002, R.drawable.face_003,
            R.drawable.face_004, R.drawable.face_005, R.drawable.face_006, R.drawable.face_007, R.drawable.face_008,
            R.drawable.face_009, R.drawable.face_010, R.drawable.face_011, R.drawable.face_012, R.drawable.face_013,
            R.drawable.face_014, R.drawable.face_015, R.drawable.face_016, R.drawable.face_017, R.drawable.face_018,
            R.drawable.face_019, R.drawable.face_020, R.drawable.face_021, R.drawable.face_022, R.drawable.face_023,
            R.drawable.face_024, R.drawable.face_025, R.drawable.face_026, R.drawable.face_027, R.drawable.face_028,
            R.drawable.face_029, R.drawable.face_030, R.drawable.face_031, R.drawable.face_032, R.drawable.face_033,
            R.drawable.face_034, R.drawable.face_035, R.drawable.face_036, R.drawable.face_037, R.drawable.face_038,
            R.drawable.face_039, R.drawable.face_040, R.drawable.face_041, R.drawable.face_042, R.drawable.face_043,
            R.drawable.face_044, R.drawable.face_045, R.drawable.face_046, R.drawable.face_047, R.drawable.face_048,
            R.drawable.face_049, R.drawable.face_050, R.drawable.face_051, R.drawable.face_052, R.drawable.face_053,
            R.drawable.face_054, R.drawable.face_055, R.drawable.face_056, R.drawable.face_057, R.drawable.face_058,
            R.drawable.face_059, R.drawable.face_060, R.drawable.face_061, R.drawable.face_062, R.drawable.face_063,
            R.drawable.face_064, R.drawable.face_065, R.drawable.face_066, R.drawable.face_067, R.drawable.face_068,
            R.drawable.face_069, R.drawable.face_070, R.drawable.face_071, R.drawable.face_072, R.drawable.face_073,
            R.drawable.face_074, R.drawable.face_075, R.drawable.face_076, R.drawable.face_077, R.drawable.face_078,
            R.drawable.face_079, R.drawable.face_080, R.drawable.face_081, R.drawable.face_082, R.drawable.face_083,
            R.drawable.face_084, R.drawable.face_085, R.drawable.face_086, R.drawable.face_087, R.drawable.face_088,
            R.drawable.face_089, R.drawable.face_090, R.drawable.face_091, R.drawable.face_092, R.drawable.face_093,
            R.drawable.face_094, R.drawable.face_095, R.drawable.face_096, R.drawable.face_097, R.drawable.face_098,
            R.drawable.face_099, R.drawable.face_100, R.drawable.face_101, R.drawable.face_102, R.drawable.face_103,
            R.drawable.face_104, R.drawable.face_105, R.drawable.face_106, R.drawable.face_107, R.drawable.face_108,
            R.drawable.face_109, R.drawable.face_110, R.drawable.face_111, R.drawable.face_112, R.drawable.face_113,
            R.drawable.face_114 };

    // 腾讯的 appid
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Same value as the connect timeout in UpdateService.downloadUpdateFile, which uses its own
     * literal rather than this constant.
     */
    public static final int TIMEOUT = 10000;// 请求超时设定值
    public static final int SUBMIT_INTERVAL = 60000;// 1分钟

    public static final String BLACKID = "BLACKID";
    public static final String BLACK2STATIONMYINFO = "BLACK2STATIONMYINFO";

    /**
     * Built once, during class initialization, from StationApplication's static fields: system
     * version, software version and code, imei, and latitude/longitude joined by a slash. A
     * location learned later does not change it, and a null field appears as the text null.
     */
    public static final String USER_AGENT = "Android " + StationApplication.systemVersion + " Zhantai/"
            + StationApplication.SOFTWARE_VERSION + " build " + StationApplication.SOFTWARE_CODE + " "
            + StationApplication.imei + " " + StationApplication.latitude + "/" + StationApplication.longitude;

    /** 闪动的three point progressBar 效果 **/
    public static int[] SIMULATE_DOT_PROGRESSBAR_DRAWABLES = { R.drawable.dot_white_70_transparency,
            R.drawable.dot_white_50_transparency, R.drawable.dot_white_20_transparency };

    /** session_id privateKey **/
    public static final String HTTP_CLIENT_KEY = "YOUR_HTTP_CLIENT_KEY";
}
