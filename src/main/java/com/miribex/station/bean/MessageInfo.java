/*
 * Plain holder for the three parts of a reply envelope, read by callers after
 * StationHttpClient.getHttpMessage has filled it.
 */
package com.miribex.station.bean;

/**
 * The envelope of every server reply: {"status": int, "data": ..., "error_message": str}, as
 * StationHttpClient.getHttpMessage fills it. Status 0 means success and then data holds the
 * reply's "data" as JSON text; any other status leaves data null and puts the server's
 * error_message in error.
 */
public class MessageInfo {
    
    /**
     * Starts at 0 like a reply without a "status" key, so such a reply counts as successful and
     * its data is read.
     */
    private int status;
    /**
     * Null unless the status is 0; check getStatus before parsing it.
     */
    private String data;
    private String error;
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }
    
}
