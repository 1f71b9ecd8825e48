/*
 * Draws evenly spaced vertical lines that mark indentation levels in a discussion tree. The
 * constructor reads the indent spacing and builds a 1dp stroke paint. onDraw then draws one
 * full-height line per indent step across the measured width.
 */
package com.lanrenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.lanrenix.R;

public class TreeSpacer extends View {

	private Paint mLinePaint;
	private int mSpace;

	public TreeSpacer(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		// Converts 1dp to pixels; for example, at a density of 2.0 this gives a 2px stroke.
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

		mSpace = (int) res.getDimension(R.dimen.discussions_response_level_indent);

		mLinePaint = new Paint();
		mLinePaint.setColor(res.getColor(R.color.discussions_tree_item_highlight));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(lineWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int myWidth = getMeasuredWidth();
		int myHeight = getMeasuredHeight();

		// With width 90 and spacing 30, lines are drawn at x = 1, 31 and 61. mSpace must be
		// positive, or the loop never ends.
		for (int x = 0; x < myWidth; x += mSpace) {
			canvas.drawLine(x + 1, 0, x + 1, myHeight, mLinePaint);
		}

	}

}
