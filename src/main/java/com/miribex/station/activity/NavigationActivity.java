/*
 * Shows the first-launch guide. A tap on the enter view clears the first-launch flag in
 * GlobalPreference, opens LoginActivity and finishes this screen; onResume and onPause report the
 * screen to UmengUtils before calling super.
 */
package com.miribex.station.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miribex.station.R;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.utils.UmengUtils;

/**
 * 首次启动的引导界面：点击进入后不再显示，转到登录界面
 */
public class NavigationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation);
		findViewById(R.id.navigation_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterLogin();
			}
		});
	}

	private void enterLogin() {
		// The flag is written before the login screen starts, so the guide stays passed over even
		// if login is never completed.
		new GlobalPreference(this).setFirstLauncher(false);
		startActivity(new Intent(this, LoginActivity.class));
		// Back from the login screen does not return to the guide.
		finish();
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
}
