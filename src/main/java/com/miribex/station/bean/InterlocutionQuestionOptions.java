/*
 * Holds one answer choice: its id, content and type text, the sizes of the full picture and of its
 * thumbnail, and the isCheck flag, which tracks the on-screen pick.
 */
package com.miribex.station.bean;

/**
 * One choice of a station question: a word (type 2 questions) or a picture with its thumbnail
 * (type 3). check marks the choice the user has picked on screen.
 */
public class InterlocutionQuestionOptions {
    
    private int id;
    private String content;
    /**
     * A String, unlike the int type of InterlocutionQuestion.
     */
    private String type;
    private int width;
    private int height;
    private String thumb_url;
    private int thumb_width;
    private int thumb_height;
    /**
     * Starts false, so every choice begins unpicked until the screen sets it.
     */
    private boolean isCheck;
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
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
    
    public String getThumb_url() {
        return thumb_url;
    }
    
    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }
    
    public void setThumb_width(int thumb_width) {
        this.thumb_width = thumb_width;
    }
    
    public void setThumb_height(int thumb_height) {
        this.thumb_height = thumb_height;
    }
    
    public boolean isCheck() {
        return isCheck;
    }
    
    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
    
}
