/*
 * Toast form of the same display: a centred custom toast with a station name and three rotating
 * dots. showToast starts a CycleCountingThread that posts COUNTING_MSG messages. Each message
 * rotates the dot drawables and calls show() on the toast again. cancelToast stops the thread and
 * cancels the toast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miribex.station.R;
import com.miribex.station.utils.CycleCountingThread;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.views.utils.AutoFitTextView;

public class AcrossToast {

	private Toast toast;
	private static final int DOT_NUM = 3;
	private ImageView[] dots = new ImageView[DOT_NUM];
	private static final long UPDATE_INTERVAL = 400;
	private Drawable[] dot_drawables = new Drawable[DOT_NUM];
	CycleCountingThread thread;
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CycleCountingThread.COUNTING_MSG:
				int idx = msg.arg1;
				// Same rotation as the popup: with arg1=2, dots 2, 0 and 1 get drawables 0, 1 and
				// 2.
				for (int i = 0; i < DOT_NUM; i++) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						dots[(idx + i) % DOT_NUM]
								.setBackground(dot_drawables[i]);
					} else {
						dots[(idx + i) % DOT_NUM]
								.setBackgroundDrawable(dot_drawables[i]);
					}
				}
				// Calling show() on every update keeps the toast on screen for as long as counting
				// runs.
				toast.show();
				break;
			default:
				break;
			}
		}
	};
	private boolean isShowing = false;
	LinearLayout view;
	AutoFitTextView aftvStationName;
	
	public AcrossToast(Context context) {
		toast = new Toast(context);
		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.across_toast, null);
		aftvStationName = (AutoFitTextView) view.findViewById(R.id.across_toast_station);
		dots[0] = (ImageView) view.findViewById(R.id.across_toast_dot1);
		dots[1] = (ImageView) view.findViewById(R.id.across_toast_dot2);
		dots[2] = (ImageView) view.findViewById(R.id.across_toast_dot3);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		for(int i = 0; i < DOT_NUM; i++){
			dot_drawables[i] = context.getResources().getDrawable(GlobalData.SIMULATE_DOT_PROGRESSBAR_DRAWABLES[i]);
		}
	}
	
	public void showToast(String stationName){
		aftvStationName.setText(stationName);
		toast.show();
		thread = new CycleCountingThread(handler, DOT_NUM, UPDATE_INTERVAL);
		thread.start();
		isShowing = true;
	}
	
	/**
	 * thread is null until the first showToast.
	 */
	public void cancelToast() {
		if (thread != null) {
			thread.stopCounting();
		}
		toast.cancel();
		isShowing = false;
	}
	
	public boolean isToastShowing() {
		return isShowing;
	}
}
