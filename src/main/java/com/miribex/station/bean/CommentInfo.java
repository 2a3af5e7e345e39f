/*
 * Holds one comment's fields. A reply points to the comment it answers through parentInfo and to
 * its author through userInfo, so a comment can lead to a chain of parent comments, each with its
 * own author.
 */
package com.miribex.station.bean;

import java.io.Serializable;

/**
 * One comment on a post, as MyStationHttpUtils.parseComment fills it. A reply carries the comment
 * it answers in parentInfo (null for a plain comment). Serializable because posts travel in a
 * Bundle and hold their comments.
 */
public class CommentInfo implements Serializable {
    
    /**
     * The fixed value means adding or removing fields does not by itself make serialized copies
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    
    private int id;
    private int postId;
    private int parentId;
    private int userId;
    private String content;
    private long createTime;
    private String createTimeStr;
    /**
     * Kept as the server's text, not converted to a boolean.
     */
    private String enabled;
    private int floor;
    private boolean isStar;
    private String city;
    private String station;
    
    /**
     * The author; null when the reply held no "user" object.
     */
    private UserInfo userInfo;
    /**
     * Serializing a comment also serializes its parent and its author, so UserInfo must be
     * Serializable or writing throws NotSerializableException.
     */
    private CommentInfo parentInfo;
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setPostId(int postId) {
        this.postId = postId;
    }
    
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    
    public int getUserId() {
        return userId;
    }
    
    public void setUserId(int userId) {
        this.userId = userId;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    
    public String getCreateTimeStr() {
        return createTimeStr;
    }
    
    public void setCreateTimeStr(String createTimeStr) {
        this.createTimeStr = createTimeStr;
    }
    
    public String getEnabled() {
        return enabled;
    }
    
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
    
    public void setFloor(int floor) {
        this.floor = floor;
    }
    
    public boolean isStar() {
        return isStar;
    }
    
    public void setStar(boolean isStar) {
        this.isStar = isStar;
    }
    
    public String getCity() {
        return city;
    }
    
    public void setCity(String city) {
        this.city = city;
    }
    
    public String getStation() {
        return station;
    }
    
    public void setStation(String station) {
        this.station = station;
    }
    
    public UserInfo getUserInfo() {
        return userInfo;
    }
    
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
    
    public CommentInfo getParentInfo() {
        return parentInfo;
    }
    
    public void setParentInfo(CommentInfo parentInfo) {
        this.parentInfo = parentInfo;
    }
    
}
