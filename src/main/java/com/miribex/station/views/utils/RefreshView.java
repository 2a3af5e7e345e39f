/*
 * Full-size frame with an indeterminate spinner centred in it. The caller adds it to a parent;
 * show makes it visible and topmost among its siblings, and dismiss hides it and detaches it.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 刷新转圈：盖在窗口最上层的一个居中转圈，show()显示，dismiss()隐藏并从窗口中移除
 */
public class RefreshView extends FrameLayout {

	public RefreshView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * 显示转圈
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	/**
	 * 隐藏转圈，并从所在的窗口中移除
	 */
	public void dismiss() {
		setVisibility(View.GONE);
		// After dismiss the view has no parent, so it must be added again before the next show has
		// any effect.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
