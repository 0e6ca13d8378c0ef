/*
 * Draws a ring progress indicator. setProgress clamps the value to 0..100 and requests a redraw.
 * onDraw paints a grey full ring and then a blue arc starting at the top.
 */
package com.quasanix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上按进度（0~100）画出蓝色圆弧
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the oval is inset by that much. For
		// example, a 200×200 view gets a 20 px stroke on an oval from 20 to 180, and progress 25
		// sweeps 90 degrees clockwise from -90, which is twelve o'clock.
		float width = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(width);
		RectF oval = new RectF(width, width, getWidth() - width, getHeight() - width);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x2a, 0x8c, 0xe0));
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}
}
