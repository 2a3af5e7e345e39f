/*
 * Single-line text view that shrinks its font until the text fits the width between its paddings,
 * refitting whenever the text or the width changes. The layout's size is the ceiling and a 10sp
 * value, capped at that ceiling, is the floor. setBig decides whether the next fit starts at the
 * ceiling, so the text may grow, or at the current size, so it can only shrink.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 单行文字自动缩小字号以适应宽度的TextView。
 * 字号最大为布局中设置的字号；setBig(true)表示下次适配从最大字号开始（可以变大），
 * setBig(false)表示从当前字号开始只缩小（由大字体变为小字体时使用）。
 */
public class AutoFitTextView extends TextView {

	/** 最小字号（sp） **/
	private static final float MIN_TEXT_SIZE_SP = 10;

	/** 布局中设置的字号，即最大字号（px） **/
	private float maxTextSize;
	private float minTextSize;
	private boolean isBig = true;
	private Paint testPaint;

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		if (minTextSize > maxTextSize) {
			minTextSize = maxTextSize;
		}
		testPaint = new Paint(getPaint());
		setSingleLine();
	}

	/**
	 * @param isBig true从最大字号开始适配，false从当前字号开始只缩小
	 */
	public void setBig(boolean isBig) {
		this.isBig = isBig;
	}

	private void refitText(String text, int viewWidth) {
		// Called from TextView's constructor (through onTextChanged) before the fields are set,
		// and before the first layout gives a width.
		if (testPaint == null || viewWidth <= 0) {
			return;
		}
		int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		float trySize = isBig ? maxTextSize : getTextSize();
		testPaint.set(getPaint());
		testPaint.setTextSize(trySize);
		// Shrinks one pixel per step and clamps to the floor; e.g. with 300px available and text
		// 330px wide at 40px, it tries 39, 38 and so on until the text fits or the floor is
		// reached, where the text is left too wide.
		while (trySize > minTextSize && testPaint.measureText(text) > availableWidth) {
			trySize -= 1;
			if (trySize < minTextSize) {
				trySize = minTextSize;
			}
			testPaint.setTextSize(trySize);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}
}
