/*
 * Decides whether a parsed server reply can be used. On every rejection it posts exactly one
 * message to a StationHandler, which shows the matching toast or forces a new login.
 */
package com.miribex.station.utils;

import android.os.Bundle;
import android.os.Message;

import com.miribex.station.bean.MessageInfo;

public class MessageCheck {
	
	/**
	 * 检查请求结果
	 * @param status
	 * @param error_message
	 * @return
	 */
	private static boolean isAvailabe(int status, String error_message, StationHandler handler) {
		 boolean flag = false;
		 // Status 0 is success and 3 posts LOGIN_TIMEOUT; any other value, such as 5 or -1, posts
		 // RESULT_STATUS_ERROR. Both failure messages carry the server text under "error_message".
		 if (status ==3) {
			 Message msg = handler.obtainMessage(StationHandler.LOGIN_TIMEOUT);
			 Bundle bund = new Bundle();
			 bund.putString("error_message",  error_message);
			 msg.setData(bund);
			 handler.sendMessage(msg);
		}else if (status != 0 ) {
	    	   Message msg = handler.obtainMessage(StationHandler.RESULT_STATUS_ERROR);
				 Bundle bund = new Bundle();
				 bund.putString("error_message",  error_message);
				 msg.setData(bund);
				 handler.sendMessage(msg);
		} else {
		   flag = true;
	    }
		return flag;
	  
  }

	public static boolean isAvailabe(
			MessageInfo msgInfo,
	                    StationHandler handler) {
		boolean flag = false;
    	// A null reply posts NETWORK_TIMEOUT, and a status-0 reply with null data posts
    	// NOT_OBTAIN_DATA. Only status 0 with non-null data returns true.
    	if (msgInfo == null) {
    		Logcat.i("###########dsdsd########", "msgInfo == null");
    		handler.sendEmptyMessage(StationHandler.NETWORK_TIMEOUT);
    	}else if (MessageCheck.isAvailabe(msgInfo.getStatus(), msgInfo.getError(), handler)) {
    		if (msgInfo.getData() == null) {
    			handler.sendEmptyMessage(StationHandler.NOT_OBTAIN_DATA);
    		} else {
       			flag = true;
    		}
    	}
    	return flag;
  	
	}

}
