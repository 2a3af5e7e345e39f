/*
 * Holds one entry of the meet diary: when and in which group the meeting took place, its number as
 * text and as integers, its type and an optional description.
 */
package com.miribex.station.bean;

/**
 * One meeting with another user, from the "meets" of a profile (StationMyInfo.parseMeetDiary).
 * index_str is the server's text for the meeting's number; description is set only for a
 * meeting that has one.
 */
public class MeetDiary {
    
    private String meet_time_str;
    private String group_name;
    private String index_str;
    private int total;
    private int index;
    private int type;
    /**
     * Stays null unless set, so callers test for null before showing it.
     */
    private String description;
    
    public String getMeet_time_str() {
        return meet_time_str;
    }
    
    public void setMeet_time_str(String meet_time_str) {
        this.meet_time_str = meet_time_str;
    }
    
    public String getGroup_name() {
        return group_name;
    }
    
    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }
    
    public String getIndex_str() {
        return index_str;
    }
    
    public void setIndex_str(String index_str) {
        this.index_str = index_str;
    }
    
    public void setTotal(int total) {
        this.total = total;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
}
