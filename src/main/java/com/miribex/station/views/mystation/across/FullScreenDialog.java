/*
 * A full-screen dialog that closes on a tap anywhere on its layout and then calls the listener
 * given at construction. The listener is called only from onClick, not when the dialog is closed
 * any other way.
 */
package com.miribex.station.views.mystation.across;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miribex.station.R;

public class FullScreenDialog extends Dialog implements View.OnClickListener{
	private DialogInterface.OnDismissListener listener = null;

	public FullScreenDialog(Context context, int backgroundImageId, DialogInterface.OnDismissListener listener) {
		super(context, R.style.myFullScreenDialog);
		this.listener = listener;
		LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.full_screen_dialog, null);
		setContentView(view);
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if(listener != null){
			listener.onDismiss(this);
		}
	}
}
