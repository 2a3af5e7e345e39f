/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location.LocationClient): a
 * device stand-in, written from the app's callers, not the original code.
 *
 * Once started, it reports a fix to its listeners on the main looper: the first one 1000 ms after
 * start(), then one every scanSpan ms of its option (a single fix when the span is 0 or less).
 * The position is read at each fix from the system property "stub.location", "lat,lng"
 * (default "39.9087,116.3975"). stop() ends the reports.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	public static final String LOCATION_PROPERTY = "stub.location";
	public static final String DEFAULT_LOCATION = "39.9087,116.3975";
	private static final long FIRST_FIX_DELAY = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			BDLocation location = readLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
			if (mStarted && mOption.scanSpan > 0) {
				mHandler.postDelayed(this, mOption.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored in this stub. The SDK's client uses it to reach its location service,
	 * and here fixes come only from the main-looper handler.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mHandler.postDelayed(mReport, FIRST_FIX_DELAY);
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mReport);
	}

	private static BDLocation readLocation() {
		String[] latLng = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION).split(",");
		BDLocation location = new BDLocation();
		location.setLatitude(Double.parseDouble(latLng[0].trim()));
		location.setLongitude(Double.parseDouble(latLng[1].trim()));
		return location;
	}
}
