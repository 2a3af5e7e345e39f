/*
 * Serializable record of one meeting: a numeric meet time held as a long, a separate text field
 * for the time, and the group name. Nothing converts meet_time into meet_time_tr, so the two are
 * set independently.
 */
package com.miribex.station.bean;

import java.io.Serializable;

public class LastMeet implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private long meet_time;
    private String meet_time_tr;
    private String group_name;
    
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
    
}
