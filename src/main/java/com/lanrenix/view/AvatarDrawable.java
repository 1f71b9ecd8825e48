/*
 * Draws a bitmap clipped to a circle. The bitmap is scaled to the drawable's bounds and set as a
 * clamped BitmapShader on an antialiased paint. draw fills the largest circle centered in the
 * bounds and then strokes a faint black ring over it. The shader is rebuilt whenever the bitmap or
 * the bounds change, so the scaled copy matches the current size.
 */
package com.lanrenix.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class AvatarDrawable extends Drawable {
    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRectF;
    private Paint mBorderPaint = new Paint();

    public AvatarDrawable(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        updateShader(getBounds());
        invalidateSelf();
    }

    public void updateShader(Rect bounds) {
        // With no bitmap or empty bounds the shader is cleared, and the circle is filled with the
        // paint's plain color.
        if (mBitmap == null || bounds.isEmpty()) {
            mPaint.setShader(null);
        } else {
            // Scales to the exact bounds without keeping the aspect ratio, so a 200x100 bitmap
            // placed in 80x80 bounds is stretched to 80x80.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, bounds.width(), bounds.height(), true);
            final BitmapShader shader =
                    new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            mPaint.setShader(shader);
            mBorderPaint.setColor(Color.BLACK);
            // An alpha of 40 out of 255 makes the border roughly 16 percent opaque.
            mBorderPaint.setAlpha(40);
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mBorderPaint.setStrokeWidth(1);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only when the alpha actually changes, which avoids redraws when the same
        // alpha is set again.
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // mRectF is created only here, so the bounds must be set before draw runs.
        mRectF = new RectF(bounds);
        updateShader(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the shorter side: 100x60 bounds give a radius of 30 around the center
        // of the bounds.
        float radius = Math.min(mRectF.width(), mRectF.height()) / 2.0f;
        float x = mRectF.centerX();
        float y = mRectF.centerY();
        canvas.drawCircle(x, y, radius, mPaint);
        canvas.drawCircle(x, y, radius, mBorderPaint);
    }
}
