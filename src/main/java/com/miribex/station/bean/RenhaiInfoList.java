/*
 * Accumulates users page by page: each parsed user is appended with addRenhaiInfos, and clear()
 * starts a fresh first page without breaking adapters that hold the list. Status and error
 * describe only the most recent reply, not the pages already appended.
 */
package com.miribex.station.bean;

import java.util.ArrayList;

/**
 * The people ("renhai") of a station or of the whole city, one page after another, with the
 * status and error of the last request (MyStationHttpUtils.parseRenHaiList).
 */
public class RenhaiInfoList {
    
    /**
     * Stays -1 until a reply sets it; 0 means the last reply succeeded.
     */
    private int status = -1;
    /**
     * Left as set until clear() or another setErrorMessage; a later successful reply does not
     * reset it by itself, since setStatus leaves it alone.
     */
    private String errorMessage = null;
    
    /**
     * Created once and never replaced: getRenhaiInfos hands out this instance, which the
     * adapters keep, so clear() empties it in place.
     */
    private ArrayList<UserInfo> renhaiInfos = new ArrayList<UserInfo>();
    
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
    
    public ArrayList<UserInfo> getRenhaiInfos() {
        return renhaiInfos;
    }
    
    public void addRenhaiInfos(UserInfo userInfo) {
        renhaiInfos.add(userInfo);
    }
    
    /**
     * Resets status and error and empties the list, keeping the list instance.
     */
    public void clear() {
        status = -1;
        errorMessage = null;
        renhaiInfos.clear();
    }
    
}
