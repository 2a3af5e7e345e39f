/*
 * Progress dialog fixed to a spinning indicator that a touch outside the dialog cannot close.
 */
package com.miribex.station.views.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的进度对话框：一个转圈加一行提示文字（setMessage）
 */
public class StationProgressDialog extends ProgressDialog {

	public StationProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setCanceledOnTouchOutside(false);
	}
}
