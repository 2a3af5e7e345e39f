/*
 * Holds one post's data for the list and detail screens, together with the outcome of the last
 * request about it. Scalar fields have plain accessors. The four lists belong to the post and grow
 * through the add methods: addFirstCommentInfos puts a new comment on top, and getPositionById
 * finds a loaded comment by its id. extraMap carries the type-dependent extra as a
 * String-to-Object map.
 */
package com.miribex.station.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One post ("dongtai") with its author, photos, viewers (users who left an attitude), comments
 * and, for some types, extra data, as MyStationHttpUtils.parseDongTaiData fills it. The same
 * object also carries the status and error of the last detail, comment or attitude request made
 * for it. Serializable because it is handed to the detail screen in a Bundle.
 */
public class DongTaiInfo implements Serializable {
    
    /**
     * The fixed value means adding or removing fields does not by itself break reading serialized
     * copies, such as the one passed in a Bundle.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays -1 until a reply about this post sets it; 0 means the last reply succeeded.
     */
    private int status = -1;
    /**
     * Stays null until a failed reply sets it; check getStatus before relying on it.
     */
    private String errorMessage = null;
    
    private int id;
    /**
     * Selects which keys extraMap holds and whether extraUserInfos is filled, as described for
     * those fields.
     */
    private int type;
    private int userId;
    private String userAvatar;
    private String userName;
    private int userAge;
    private String userSex;
    private String userTags;
    private String groupName;
    private String homeGroupName;
    private String workGroupName;
    private String title;
    private String content;
    /**
     * These counts are kept apart from the list sizes, because commentInfos holds only the pages
     * loaded so far.
     */
    private int viewsCount;
    private int commentsCount;
    private long createTime;
    private String createTimeStr;
    private boolean isStar;
    
    /**
     * The lists are created here and never replaced, so they are never null; the getters hand out
     * these same instances (adapters keep them), and changes made through them alter this post.
     */
    private ArrayList<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
    private ArrayList<UserInfo> viewInfos = new ArrayList<UserInfo>();
    /**
     * Order: the pages in their arrival order, with comments written here put at the head.
     */
    private ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
    /** The users a type 3 post names in its extra. */
    private ArrayList<UserInfo> extraUserInfos = new ArrayList<UserInfo>();
    
    /**
     * The "extra" of types 2 (station_name, type), 3 (count) and 4 (question, type); empty for a
     * post without one.
     */
    private HashMap<String, Object> extraMap = new HashMap<String, Object>();
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public int getUserId() {
        return userId;
    }
    
    public void setUserId(int userId) {
        this.userId = userId;
    }
    
    public String getUserAvatar() {
        return userAvatar;
    }
    
    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public int getUserAge() {
        return userAge;
    }
    
    public void setUserAge(int userAge) {
        this.userAge = userAge;
    }
    
    public String getUserSex() {
        return userSex;
    }
    
    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }
    
    public void setUserTags(String userTags) {
        this.userTags = userTags;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public String getHomeGroupName() {
        return homeGroupName;
    }
    
    public void setHomeGroupName(String homeGroupName) {
        this.homeGroupName = homeGroupName;
    }
    
    public String getWorkGroupName() {
        return workGroupName;
    }
    
    public void setWorkGroupName(String workGroupName) {
        this.workGroupName = workGroupName;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public int getViewsCount() {
        return viewsCount;
    }
    
    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }
    
    public int getCommentsCount() {
        return commentsCount;
    }
    
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }
    
    public long getCreateTime() {
        return createTime;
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
    
    public boolean isStar() {
        return isStar;
    }
    
    public void setStar(boolean isStar) {
        this.isStar = isStar;
    }
    
    public HashMap<String, Object> getExtraMap() {
        return extraMap;
    }
    
    public void setExtraMap(HashMap<String, Object> extraMap) {
        // This replaces the map instance, so callers holding the old one stop seeing this post's
        // extra. A null argument would make getExtraMap return null, and serializing the post
        // needs every value in the map to be Serializable.
        this.extraMap = extraMap;
    }
    
    public ArrayList<PhotoInfo> getPhotoInfos() {
        return photoInfos;
    }
    
    public void addPhotoInfos(PhotoInfo photoInfo) {
        // Appends at the end, keeping the order in which photos are added.
        photoInfos.add(photoInfo);
    }
    
    public ArrayList<UserInfo> getViewInfos() {
        return viewInfos;
    }
    
    public void addViewInfos(UserInfo viewInfo) {
        viewInfos.add(viewInfo);
    }
    
    public ArrayList<UserInfo> getExtraUserInfos() {
        return extraUserInfos;
    }
    
    public void addExtraUserInfos(UserInfo userInfo) {
        extraUserInfos.add(userInfo);
    }
    
    public ArrayList<CommentInfo> getCommentInfos() {
        return commentInfos;
    }
    
    /**
     * Appends a comment, as each page of the comment list arrives.
     */
    public void addCommentInfos(CommentInfo commentInfo) {
        commentInfos.add(commentInfo);
    }
    
    /**
     * Puts a comment at the head of the list, as for the one the user has just written.
     */
    public void addFirstCommentInfos(CommentInfo commentInfo) {
        // Inserting at index 0 shifts every other comment up by one: a comment found at 2 before
        // the call is at 3 afterwards, so positions taken earlier from getPositionById become
        // stale.
        commentInfos.add(0, commentInfo);
    }
    
    /**
     * Returns the index in getCommentInfos() of the first comment with the given id, or -1 when
     * none of the loaded comments has it.
     */
    public int getPositionById(int commentId) {
        // Linear scan from the head. Example: with ids [7, 5, 9], id 9 gives 2 and id 4 gives -1;
        // if an id occurs twice, the earlier index is returned.
        for (int i = 0; i < commentInfos.size(); i++) {
            if (commentInfos.get(i).getId() == commentId) {
                return i;
            }
        }
        return -1;
    }
    
}
