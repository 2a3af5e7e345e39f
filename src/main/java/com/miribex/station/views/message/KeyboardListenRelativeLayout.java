/*
 * Reports soft keyboard show and hide to one listener by watching its own height. When the window
 * resizes for the keyboard, a shrink at the same width counts as shown and a growth counts as
 * hidden. The listener is set separately and may be null, in which case size changes are ignored.
 */
package com.miribex.station.views.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 能监听软键盘弹出和收起的RelativeLayout（窗口为adjustResize时，键盘弹出使布局变矮，收起使布局变高）
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	/** 软键盘弹出 **/
	public static final int KEYBOARD_STATE_SHOW = -3;
	/** 软键盘收起 **/
	public static final int KEYBOARD_STATE_HIDE = -2;

	private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.onKeyboardStateChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (oldh 0) and width changes (rotation) are not keyboard changes.
		if (onKeyboardStateChangedListener == null || oldh == 0 || w != oldw) {
			return;
		}
		// Equal heights report nothing; e.g. 1200 to 700 reports shown and 700 back to 1200
		// reports hidden.
		if (h < oldh) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
		} else if (h > oldh) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
		}
	}

	public interface IOnKeyboardStateChangedListener {
		/**
		 * @param state -3软键盘弹出，-2软键盘收起
		 */
		void onKeyboardStateChanged(int state);
	}
}
