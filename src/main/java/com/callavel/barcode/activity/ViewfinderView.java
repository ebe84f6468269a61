/*
 * Draws the scan frame over the camera preview: a translucent dark fill everywhere except a
 * centered square of two thirds of the view's shorter side, then a green outline around that
 * square; drawViewfinder only asks for a redraw.
 */
package com.callavel.barcode.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Laid over the camera preview: darkens the screen around the centered square to hold a code in,
 * and frames that square.
 */
public class ViewfinderView extends View {
	private final Paint mPaint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Integer math: a 1080 x 1920 view gives side 720, left 180, top 600.
		int side = Math.min(width, height) * 2 / 3;
		int left = (width - side) / 2;
		int top = (height - side) / 2;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x60000000);
		// Four bands (above, left, right, below) cover everything but the square without
		// overlapping, so no area is darkened twice.
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, top, left, top + side, mPaint);
		canvas.drawRect(left + side, top, width, top + side, mPaint);
		canvas.drawRect(0, top + side, width, height, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(Color.GREEN);
		canvas.drawRect(left, top, left + side, top + side, mPaint);
	}
}
