/*
 * A serializable holder filled through its setters: the full image and its thumbnail, each a URL
 * with a pixel width and height, and the creation time both as a number and as ready display text.
 * The thumbnail size and the numeric time have setters only, so nothing here reads them back.
 */
package com.miribex.station.bean;

import java.io.Serializable;

/**
 * One photo: of a post (MyStationHttpUtils.parseDongTaiData), of a user's album
 * (StationMyInfo.parsePhotos, where it may carry the post it belongs to) or a picture handed to
 * the image viewer. Serializable because posts travel in a Bundle and hold their photos.
 */
public class PhotoInfo implements Serializable {
    
    /**
     * Kept fixed so that an instance serialized into a Bundle reads back after compatible changes
     * to the fields; changing it makes such stored forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    private int id;
    private String imageUrl;
    private int width;
    private int height;
    private String thumbUrl;
    private int thumbWidth;
    private int thumbHeight;
    private long createTime;
    private String createTimeStr;
    
    /**
     * The post the photo was published with; null when the photo belongs to no post.
     */
    private DongTaiInfo dongTaiInfo;
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }
    
    public String getThumbUrl() {
        return thumbUrl;
    }
    
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }
    
    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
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
    
    /**
     * Serializing a photo also serializes this post, which must itself be serializable when set; a
     * post that lists the photo back forms a cycle, which Java serialization writes only once.
     */
    public DongTaiInfo getDongTaiInfo() {
        return dongTaiInfo;
    }
    
    public void setDongTaiInfo(DongTaiInfo dongTaiInfo) {
        this.dongTaiInfo = dongTaiInfo;
    }
    
}
