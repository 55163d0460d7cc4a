/*
 * Draws a gray rule under each laid-out text line and then the normal text, reusing one Rect and
 * one Paint on every frame.
 */
package com.lorriza.leadersenggj.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that rules a line under each line of its text.
 */
public class LinedEditText extends EditText {
	private final Rect mRect = new Rect();
	private final Paint mPaint = new Paint();

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < getLineCount(); i++) {
			// getLineBounds fills mRect with the line's box and returns its baseline y. The rule
			// runs one pixel below the baseline, across the width of the box.
			int baseline = getLineBounds(i, mRect);
			canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
		}
		// The text is drawn last, so it sits on top of the rules.
		super.onDraw(canvas);
	}
}
