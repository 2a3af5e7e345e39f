/*
 * Plain AlertDialog with only the base constructor; callers set its title, text and buttons.
 */
package com.miribex.station.views.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框，标题、内容和按钮由调用者设置（如版本更新提示）
 */
public class StationAlertDialog extends AlertDialog {

	public StationAlertDialog(Context context) {
		super(context);
	}
}
