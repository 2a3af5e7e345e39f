/*
 * A plain answer record filled through setters and read back unchanged; every field stays null or
 * 0 until set, and nothing is checked or derived.
 */
package com.miribex.station.bean;

/**
 * One answer of a user to a station question (StationMyInfo.parseQA). photos holds the thumbnail
 * URL of the first answer photo and stays null for an answer without one.
 */
public class QAinfo {
    
    private String content;
    /**
     * Ready display text of the answer time; no numeric time is kept alongside it.
     */
    private String create_time_str;
    private String groupName;
    /**
     * Returned as given by getType; this class gives the value no meaning of its own.
     */
    private int type;
    private String question;
    /**
     * A single URL string rather than a list, so further photos of the answer are not held.
     */
    private String photos;
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getCreate_time_str() {
        return create_time_str;
    }
    
    public void setCreate_time_str(String create_time_str) {
        this.create_time_str = create_time_str;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public String getQuestion() {
        return question;
    }
    
    public void setQuestion(String question) {
        this.question = question;
    }
    
    public String getPhotos() {
        return photos;
    }
    
    public void setPhotos(String photos) {
        this.photos = photos;
    }
    
}
