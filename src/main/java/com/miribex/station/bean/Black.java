/*
 * Holds one blocked user's profile fields through plain getters and setters, with equality and
 * hash code taken from user_id alone.
 */
package com.miribex.station.bean;

/**
 * One blocked user of the block list (BlackFragment). Two entries are the same block when they
 * name the same user id, so BlackAdapter's de-duplication drops a user that a later page repeats.
 */
public class Black {
    
    private int user_id;
    private String user_name;
    private String user_avatar;
    private String user_sex;
    private int user_age;
    /** The meet count of that user. */
    private int views_count;
    
    public int getUser_id() {
        return user_id;
    }
    
    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
    
    public String getUser_name() {
        return user_name;
    }
    
    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
    
    public String getUser_avatar() {
        return user_avatar;
    }
    
    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }
    
    public String getUser_sex() {
        return user_sex;
    }
    
    public void setUser_sex(String user_sex) {
        this.user_sex = user_sex;
    }
    
    public int getUser_age() {
        return user_age;
    }
    
    public void setUser_age(int user_age) {
        this.user_age = user_age;
    }
    
    public int getViews_count() {
        return views_count;
    }
    
    public void setViews_count(int views_count) {
        this.views_count = views_count;
    }
    
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null and for other types, so both compare unequal.
        if (o instanceof Black) {
            // Only the id counts: two entries for user 7 with different names or avatars are
            // equal.
            return user_id == ((Black) o).user_id;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // The id serves as its own hash, which keeps hashCode in step with equals for use in sets
        // and maps.
        return user_id;
    }
    
}
