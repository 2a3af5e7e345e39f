/*
 * Serializable profile of one user that gathers values from several contexts: account and profile
 * fields, a nested city and station record, counters for one's own profile, meeting and follow
 * state for another user, and fields taken from notification entries. Every value is set and read
 * through separate accessors; nothing is computed inside the class, and any field the source does
 * not fill stays at its Java default (0, false or null). Both nested types shown, CityStationInfo
 * and LastMeet, implement Serializable, so they are written out along with this object. The photo
 * list is the one collection; it starts empty and grows only through addPhotos.
 */
package com.miribex.station.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo implements Serializable{

    private static final long serialVersionUID = 1L;
    /* 通用 */
    private int id;
    private String userName;
    private String screen_name;
    /**
     * sex is free text: setSex accepts any string, and MALE and FEMALE below are the values
     * provided for comparison.
     */
    private String sex;
    private String avatar_small;
    private String avatar_huge;
    private int age;
    private String birthday;
    private String signature;
    /**
     * reg_completed reads false until set, so an unfilled profile looks unfinished.
     */
    private boolean reg_completed;
    /**
     * The coordinates default to 0.0, which is also a valid position, so an unset value looks the
     * same as a real reading of 0.0.
     */
    private double lat;
    private double lng;
    
    /**
     * These five strings start as null, the value they would have anyway. registerTime and
     * registerTimeStr are independent, and no conversion links them.
     */
    private String registerTime = null;
    private String registerTimeStr = null;
    private String lastActionTime = null;
    /**
     * followers is a String and separate from the int self_followers; setting one never changes
     * the other.
     */
    private String followers = null;
    private String enabled = null;
    
    /* 注册帐号所属的城市和所处好的站点 */
    private CityStationInfo cityStationInfo;
    
    /* 用户的TAG描述 */
    private String tags;

    /* 仅仅在查看自己的信息时才有 */
    /* 从注册到现在的天数统计 */
    private int self_join_days;
    /**
     * The own-profile counters are ints that read 0 when the source leaves them out.
     */
    private int self_followings;
    private int self_followers;
    private int self_footprints;

    /* 仅仅在查看别人的信息时才有 */
    private int other_meet_count;
    /**
     * The nested last-meeting record stays null until it is set, so callers must check for null
     * before reading it.
     */
    private LastMeet oher_lastMeet;
    private boolean other_following;
    private boolean other_blocked;
    /**
     * lastSignTime and lastSignTimeStr are stored separately; setting the long does not update the
     * string.
     */
    private long lastSignTime;
    private String lastSignTimeStr;
    
    /* 是否是一个特别的关注 */
    private boolean isStar;
    
    /**
     * photoCount is a separate number and is never derived from the size of the photos list.
     */
    private int photoCount;
    
    private int rank;
    
    private int score;
    
    private int postCount;
    
    
    /* ------以下是从通知列表中得到的参数 */
    private int attitude;
    private String notifyTime;
    /**
     * meet_time, meet_time_tr and group_name repeat the shape of LastMeet but are stored flat
     * here; they are not synced with oher_lastMeet.
     */
    private long meet_time;
    private String meet_time_tr;
    private String group_name;
    /**
     * follow_time and follow_time_str are stored separately, like the other long/string time
     * pairs.
     */
    private long follow_time;
    private String follow_time_str;
    private int beatAbsolute;
    
    private String source;
    
    /**
     * Initialised when the object is constructed, so the list is non-null for any instance created
     * with new.
     */
    private ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();

  
    
    public String getNotifyTime() {
        return notifyTime;
    }

    public void setNotifyTime(String notifyTime) {
        this.notifyTime = notifyTime;
    }

    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getScreen_name() {
        return screen_name;
    }
    
    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }
    public String getSex() {
        return sex;
    }
    
    public void setSex(String sex) {
        this.sex = sex;
    }
    
    public String getAvatar_small() {
        return avatar_small;
    }
    
    public void setAvatar_small(String avatar_small) {
        this.avatar_small = avatar_small;
    }
    
    public String getAvatar_huge() {
        return avatar_huge;
    }
    
    public void setAvatar_huge(String avatar_huge) {
        this.avatar_huge = avatar_huge;
    }
    
    public int getAge() {
        return age;
    }
    
    public void setAge(int age) {
        this.age = age;
    }
    
    public String getBirthday() {
        return birthday;
    }
    
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
    
    public String getSignature() {
        return signature;
    }
    
    public void setSignature(String signature) {
        this.signature = signature;
    }
    
    public boolean isReg_completed() {
        return reg_completed;
    }
    
    public void setReg_completed(boolean reg_completed) {
        this.reg_completed = reg_completed;
    }
    
    public double getLat() {
        return lat;
    }
    
    public void setLat(double lat) {
        this.lat = lat;
    }
    
    public double getLng() {
        return lng;
    }
    
    public void setLng(double lng) {
        this.lng = lng;
    }
    
    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getRegisterTimeStr() {
        return registerTimeStr;
    }

    public void setRegisterTimeStr(String registerTimeStr) {
        this.registerTimeStr = registerTimeStr;
    }

    public String getLastActionTime() {
        return lastActionTime;
    }

    public void setLastActionTime(String lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the stored reference itself, so edits made through it change this user's data. It is
     * null until set.
     */
    public CityStationInfo getCityStationInfo() {
        return cityStationInfo;
    }
    
    public void setCityStationInfo(CityStationInfo cityStationInfo) {
        this.cityStationInfo = cityStationInfo;
    }
    
    public String getTags() {
        return tags;
    }
    
    public void setTags(String tags) {
        this.tags = tags;
    }
    
    public int getSelf_join_days() {
        return self_join_days;
    }
    
    public void setSelf_join_days(int self_join_days) {
        this.self_join_days = self_join_days;
    }
    
    public int getSelf_followings() {
        return self_followings;
    }
    
    public void setSelf_followings(int self_followings) {
        this.self_followings = self_followings;
    }
    
    public int getSelf_followers() {
        return self_followers;
    }
    
    public void setSelf_followers(int self_followers) {
        this.self_followers = self_followers;
    }
    
    public int getSelf_footprints() {
        return self_footprints;
    }
    
    public void setSelf_footprints(int self_footprints) {
        this.self_footprints = self_footprints;
    }
    
    public int getOther_meet_count() {
        return other_meet_count;
    }
    
    public void setOther_meet_count(int other_meet_count) {
        this.other_meet_count = other_meet_count;
    }
    
    public LastMeet getOher_lastMeet() {
        return oher_lastMeet;
    }
    
    public void setOher_lastMeet(LastMeet oher_lastMeet) {
        this.oher_lastMeet = oher_lastMeet;
    }
    
    public boolean isOther_following() {
        return other_following;
    }
    
    public void setOther_following(boolean other_following) {
        this.other_following = other_following;
    }
    
    public boolean isOther_blocked() {
        return other_blocked;
    }
    
    public void setOther_blocked(boolean other_blocked) {
        this.other_blocked = other_blocked;
    }

    public long getLastSignTime() {
        return lastSignTime;
    }

    public void setLastSignTime(long lastSignTime) {
        this.lastSignTime = lastSignTime;
    }

    public String getLastSignTimeStr() {
        return lastSignTimeStr;
    }

    public void setLastSignTimeStr(String lastSignTimeStr) {
        this.lastSignTimeStr = lastSignTimeStr;
    }

    /**
     * The star flag is a plain boolean that is false until set.
     */
    public boolean isStar() {
        return isStar;
    }

    public void setStar(boolean isStar) {
        this.isStar = isStar;
    }

    public long getMeet_time() {
        return meet_time;
    }

    public void setMeet_time(long meet_time) {
        this.meet_time = meet_time;
    }

    public String getMeet_time_tr() {
        return meet_time_tr;
    }

    public void setMeet_time_tr(String meet_time_tr) {
        this.meet_time_tr = meet_time_tr;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public long getFollow_time() {
        return follow_time;
    }

    public void setFollow_time(long follow_time) {
        this.follow_time = follow_time;
    }

    public String getFollow_time_str() {
        return follow_time_str;
    }

    public void setFollow_time_str(String follow_time_str) {
        this.follow_time_str = follow_time_str;
    }

    public int getAttitude() {
        return attitude;
    }

    public void setAttitude(int attitude) {
        this.attitude = attitude;
    }

    /**
     * Constants for comparing against the value held in sex.
     */
    public static final String MALE = "male";
    public static final String FEMALE = "female";

    /**
     * Returns the live list, not a copy, so changes made through it alter this object. There is no
     * setter, so this list and addPhotos are the only ways to change the photos.
     */
    public ArrayList<PhotoInfo> getPhotos() {
        return photos;
    }

    /**
     * Appends one entry per call; ArrayList accepts null and duplicates, so neither is rejected
     * here.
     */
    public void addPhotos(PhotoInfo photoInfo) {
        photos.add(photoInfo);
    }

    public int getBeatAbsolute() {
        return beatAbsolute;
    }

    public void setBeatAbsolute(int beatAbsolute) {
        this.beatAbsolute = beatAbsolute;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Sets only the count and leaves the photos list untouched, so the two can differ.
     */
    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPostCount() {
        return postCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    
}
