/*
 * Shows a full-width popup pinned to the bottom of the anchor's window, with camera, album and
 * cancel buttons, and turns each tap into a call on the matching listener passed to the
 * constructor. The constructor inflates the layout, finds the buttons, wires them to this object's
 * onClick and then builds the PopupWindow, in that order because setting the listeners needs the
 * buttons already found. Callers then use showPopupWindow and dismissPopupWindow, and a tap on any
 * button also closes the popup.
 */
package com.miribex.station.views.mystation.showphoto;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.miribex.station.R;
import com.miribex.station.views.MyToast;

public class CameraOrAlbumPopupWindow implements OnClickListener{

	private View anchor = null;
	private PopupWindow popupWindow = null;
	private Button btnCamera = null;
	private Button btnAlbum = null;
	private Button btnCancel = null;
	private OnCameraSelectedListener cameraListener = null;
	private OnAlbumSelectedListener albumListener = null;
	private OnCancelSelectedListener cancelListener = null;
	private MyToast toast = null;
	
	public static final int CAMERA = 0;
	public static final int ALBUM = 1;
	public static final int CROP = 2;
	public static final int SHOWPHOTO = 3;
	
	/**
	 * Any of the three listeners may be null; onClick then skips that call but still closes the
	 * popup.
	 */
	public CameraOrAlbumPopupWindow(Context context, View anchor, OnCameraSelectedListener cameraListener,
			OnAlbumSelectedListener albumListener, OnCancelSelectedListener cancelListener){
		this.anchor = anchor;
		this.cameraListener = cameraListener;
		this.albumListener = albumListener;
		this.cancelListener = cancelListener;
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate
				(R.layout.camera_or_album_popupwindow, null);
		initViews(view);
		setListeners();
		initPopupWindow(context, view);
		toast = new MyToast(context);
	}
	
	private void initViews(View view){
		btnCamera = (Button) view.findViewById(R.id.camera_album_pw_camera_btn);
		btnAlbum = (Button) view.findViewById(R.id.camera_album_pw_album_btn);
		btnCancel = (Button) view.findViewById(R.id.camera_album_pw_cancel_btn);
	}
	
	private void setListeners(){
		btnCamera.setOnClickListener(this);
		btnAlbum.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	private void initPopupWindow(Context context, View view){
		popupWindow = new PopupWindow(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		popupWindow.setWidth(dm.widthPixels);
		// Measuring with UNSPECIFIED gives the content its natural height, which becomes the popup
		// height. The width is always the full screen width set above.
		int w =MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);  
	    int h =MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
	    view.measure(w, h);
	    popupWindow.setHeight(view.getMeasuredHeight());
		// Outside touches and focus let the popup close on a tap outside it or on the back key.
		// The background drawable is set as well, since PopupWindow handles outside touches
		// through its background on older Android releases.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(view);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
		popupWindow.setAnimationStyle(R.style.BottomPopupWindowStyle);
	}
	
	public void showPopupWindow(){
		// The isShowing check keeps a second call from showing the same window again while it is
		// open.
		if(popupWindow != null && !popupWindow.isShowing()){
			popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		}
	}
	
	public void dismissPopupWindow(){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.camera_album_pw_camera_btn:
			// The camera choice goes ahead only when external storage reports MEDIA_MOUNTED. Any
			// other state, such as removed or read-only, shows the no_sdcard toast and calls no
			// listener.
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)){
				if(cameraListener != null)
					cameraListener.OnCameraSelected();
			} else{
				toast.show(R.string.no_sdcard);
			}
			break;
		case R.id.camera_album_pw_album_btn:
			if(albumListener != null)
				albumListener.OnAlbumSelected();
			break;
		case R.id.camera_album_pw_cancel_btn:
			if(cancelListener != null)
				cancelListener.OnCancelSelected();
			break;
		}
		// Runs after every button, so the popup closes even when the camera was refused for lack
		// of storage.
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	public interface OnCameraSelectedListener{
		public void OnCameraSelected();
	}
	
	public interface OnAlbumSelectedListener{
		public void OnAlbumSelected();		
	}
	
	public interface OnCancelSelectedListener{
		public void OnCancelSelected();
	}

}
