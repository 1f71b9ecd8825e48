/*
 * Paints an action bar background as a solid fill with a thin strip in a second color along the
 * bottom edge. The fill starts white and the strip starts in the color given to the constructor.
 * One Paint is recolored for each of the two passes, and each color setter invalidates the
 * drawable so the new color is drawn.
 */
package com.lanrenix.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ActionBarDrawable extends Drawable {
	private int mBottomColor;
    private int mBackgroundColor;
    
	private int mBottomHeight;
	private Paint mPaint;
	
	public ActionBarDrawable(boolean actionbarDoubleHeight, int bottomColor, DisplayMetrics dm) {
		mBottomColor = bottomColor;
		mPaint = new Paint();
		// Converts 2dp to pixels for the current density; at a density of 2.0 the strip is 4 px
		// tall.
		mBottomHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        mBackgroundColor = Color.WHITE;
	}

	@Override
	public void draw(Canvas canvas) {
		final int h = getBounds().height();
		final int w = getBounds().width();
        
		mPaint.setColor(mBackgroundColor);
        canvas.drawPaint(mPaint);
		
        mPaint.setColor(mBottomColor);
		// The strip spans the full width from h - mBottomHeight down to h; with h = 96 and a 4 px
		// strip it covers rows 92 to 96.
		canvas.drawRect(0, h - mBottomHeight, w, h, mPaint);
	}

    @Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}
	
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
        invalidateSelf();
	}

    public void setBottomColor(int color) {
        mBottomColor = color;
        invalidateSelf();
    }

	@Override
	public int getOpacity() {
		return 0;
	}

}
