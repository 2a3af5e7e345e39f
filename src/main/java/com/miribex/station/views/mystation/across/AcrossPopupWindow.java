/*
 * A non-focusable popup centred on a given view, showing a station name above three animated dots.
 * showPopupWindow starts a Timer running CycleCountingTimerTask every 400 ms. Each COUNTING_MSG it
 * sends reaches the handler, whose arg1 shifts which dot gets which drawable. dismissPopupWindow
 * cancels the timer and hides the window, and isShowing reports the state between those two calls.
 */
package com.miribex.station.views.mystation.across;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.miribex.station.R;
import com.miribex.station.utils.CycleCountingTimerTask;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.views.utils.AutoFitTextView;

import java.util.Timer;

public class AcrossPopupWindow {

	private PopupWindow popupWindow = null;
	private static final int DOT_NUM = 3;
	/**
	 * dots and dot_drawables have the same length; the drawables keep their order while the dots
	 * they land on rotate.
	 */
	private ImageView[] dots = new ImageView[DOT_NUM];
	private static final long UPDATE_INTERVAL = 400;
	private Drawable[] dot_drawables = new Drawable[DOT_NUM];
	private Timer timer = null;
	CycleCountingTimerTask timerTask = null;
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CycleCountingTimerTask.COUNTING_MSG:
				// With arg1=1, dots 1, 2 and 0 get drawables 0, 1 and 2.
				int idx = msg.arg1;
				for (int i = 0; i < DOT_NUM; i++) {
					// setBackground exists from API 16; older versions need the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						dots[(idx + i) % DOT_NUM]
								.setBackground(dot_drawables[i]);
					} else {
						dots[(idx + i) % DOT_NUM]
								.setBackgroundDrawable(dot_drawables[i]);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * volatile so a read on another thread sees the latest show or dismiss.
	 */
	private volatile boolean isShowing = false;
	AutoFitTextView aftvStationName;
	private View parent = null;

	public AcrossPopupWindow(Context context, View parent) {
		this.parent = parent;
		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.across_toast, null);
		aftvStationName = (AutoFitTextView) view.findViewById(R.id.across_toast_station);
		dots[0] = (ImageView) view.findViewById(R.id.across_toast_dot1);
		dots[1] = (ImageView) view.findViewById(R.id.across_toast_dot2);
		dots[2] = (ImageView) view.findViewById(R.id.across_toast_dot3);
		for(int i = 0; i < DOT_NUM; i++){
			dot_drawables[i] = context.getResources().getDrawable(GlobalData.SIMULATE_DOT_PROGRESSBAR_DRAWABLES[i]);
		}
		int width = context.getResources().getDimensionPixelSize(
				R.dimen.across_toast_width);
		int height = context.getResources().getDimensionPixelSize(
				R.dimen.across_toast_height);
		popupWindow = new PopupWindow(view, width, height);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
	}
	
	public void showPopupWindow(String stationName){
		aftvStationName.setText(stationName);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// A new Timer on every show; the first dot update comes one interval after showing, then
		// one every UPDATE_INTERVAL.
		timer = new Timer();
		timerTask = new CycleCountingTimerTask(handler, DOT_NUM);
		timer.schedule(timerTask, UPDATE_INTERVAL, UPDATE_INTERVAL);
		isShowing = true;
	}
	
	public void dismissPopupWindow() {
		// timer is null only before the first show; cancelling stops later ticks, but messages
		// already in the handler's queue still run.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		popupWindow.dismiss();
		isShowing = false;
	}
	
	public boolean isPopupWindowShowing() {
		return isShowing;
	}
}
