/*
 * Image view that draws a grey ring arc over its image, its length set by setMaxSweep, which also
 * requests a redraw.
 */
package com.miribex.station.views.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 头像上的消失进度环：从顶部开始顺时针画一段sweep度的圆弧，360为整圈
 */
public class MyImageView extends ImageView {

	/** 圆环宽度（dp） **/
	private static final float RING_WIDTH_DP = 3;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringRect = new RectF();
	private int maxSweep = 0;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(RING_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		ringPaint.setColor(Color.argb(0xcc, 0x99, 0x99, 0x99));
	}

	/**
	 * @param sweep 圆弧的角度，0到360
	 */
	public void setMaxSweep(int sweep) {
		this.maxSweep = sweep;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rect is inset by half the stroke so the ring stays inside the padding; at 3dp on a
		// density-2 screen the stroke is 6px and the inset 3px.
		float half = ringPaint.getStrokeWidth() / 2;
		ringRect.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		// Start angle -90 is twelve o'clock and a positive sweep runs clockwise, so 90 draws the
		// top-right quarter.
		canvas.drawArc(ringRect, -90, maxSweep, false, ringPaint);
	}
}
