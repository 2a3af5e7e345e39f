/*
 * Turns the error codes that MessageCheck posts into toasts. A login timeout also clears the saved
 * account and opens the login screen. The no-argument Handler constructor binds to the current
 * thread's Looper, so this must be built on a thread that has one, and messages run there.
 */
package com.miribex.station.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.miribex.station.R;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.preference.AccountPreference;

public class StationHandler extends Handler {
	
	public final static int NETWORK_TIMEOUT=10000;

	public final static int RESULT_STATUS_ERROR=10001;

	public final static int NOT_OBTAIN_DATA=10002;
	
	public final static int LOGIN_TIMEOUT=10003;
	
	private Context context;
	
	public StationHandler(Context context) {
		  this.context = context;
	}
	

	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case NETWORK_TIMEOUT:
		  Toast.makeText(context, R.string.network_connect_timeout, Toast.LENGTH_SHORT).show();
		  break;
		case RESULT_STATUS_ERROR:
			            // result_status_error is a format string that receives the server text
			            // through String.format. No toast appears when Utils.isEmpty reports that
			            // text empty.
			            Bundle bunde = msg.getData();
			            String errorMsg = bunde.getString("error_message");
			            String resString = context.getResources().getString(R.string.result_status_error);
			            String reveredStr = String.format(resString, errorMsg);
		                  if (!Utils.isEmpty(errorMsg)) {
							    
		                	  Toast.makeText(context, reveredStr, Toast.LENGTH_SHORT).show();
						  }
		        
		                  
			break;
			        
		case NOT_OBTAIN_DATA:
			Toast.makeText(context, R.string.server_error_not_data, Toast.LENGTH_SHORT).show();
		    break;
		case LOGIN_TIMEOUT:
			      Toast.makeText(context, R.string.login_timeout_alert, Toast.LENGTH_SHORT).show();
			      // The stored account is cleared before the login screen starts, so that screen
			      // opens without the old credentials.
			      AccountPreference pref = new AccountPreference(context);
			      pref.cleanAccount();
			      
			      Intent loginIntent = new Intent(context,LoginActivity.class);
			      // CLEAR_TOP removes activities above an existing login screen; NEW_TASK lets
			      // startActivity work when context is not an Activity.
			      loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			      loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      context.startActivity(loginIntent);
			break;
		default:
			break;
		}
	}

}
