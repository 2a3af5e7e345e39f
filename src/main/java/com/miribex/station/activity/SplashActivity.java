/*
 * Launch screen that starts background location submission, then after a two-second delay opens
 * the next screen chosen from saved login state and finishes itself. With no token, a first launch
 * goes to the navigation screen and later launches go to login. With a token, the main question
 * screen opens only if the token has not expired and registration is complete; otherwise login
 * opens.
 */
package com.miribex.station.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	private AccountPreference pref = null;
	private GlobalPreference globalPref = null;
	private Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or requesting the feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pref = new AccountPreference(SplashActivity.this);
		globalPref = new GlobalPreference(SplashActivity.this);

		
		/* 后台提交定位信息 */
		StationApplication.getInstance().startSubmitLocationService();

		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's background thread, not the main thread.
				if (Utils.isEmpty(pref.getToken())) {
					if (globalPref.isFirstLauncher()) {
						Intent openNavigationActivityIntent = new Intent(
								SplashActivity.this, NavigationActivity.class);
						SplashActivity.this
								.startActivity(openNavigationActivityIntent);
					} else {
						Intent openLoginActivityIntent = new Intent(
								SplashActivity.this, LoginActivity.class);
						SplashActivity.this
								.startActivity(openLoginActivityIntent);
					}
				} else {
					// The expiry must be at or after the current timestamp, and registration
					// complete; either failing sends the user to login.
					if (pref.getTokenExpires() >= Utils.getTimestamp()
							&& pref.isRegCompleted()) {
						Intent openInterlocutionActivityIntent = new Intent(
								SplashActivity.this,
								InterlocutionActivity.class);
						SplashActivity.this
								.startActivity(openInterlocutionActivityIntent);

					} else {
						Intent openLoginActivityIntent = new Intent(
								SplashActivity.this, LoginActivity.class);
						SplashActivity.this
								.startActivity(openLoginActivityIntent);
					}
				}
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				SplashActivity.this.finish();
			}
		};
		timer.schedule(task, 2000);
	}
	
	@Override
	protected void onPause() {
		UmengUtils.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		UmengUtils.onResume(this);
		super.onResume();
	}	

	@Override
	protected void onDestroy() {
		// A splash left before the 2 seconds pass opens no next screen.
		timer.cancel();
		super.onDestroy();
	}
}
