/*
 * Draws a horizontal bar for a course's date range: a rounded track, a filled part for the share
 * of course time elapsed so far, and a dark blue segment marking which slice of the course the
 * calendar currently shows. Callers set the course bounds with setStartDate and setEndDate, which
 * do not redraw, then call setViewingDates, which stores the visible range and invalidates the
 * view. Every position is a fraction of the course length multiplied by the view width, and
 * non-positive dates skip the parts that depend on them.
 */
package com.lanrenix.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanrenix.R;

public class CalendarProgressIndicatorView extends View {

    private Paint paint;
    private RectF rect;
    /**
     * Course bounds in epoch milliseconds; if either is non-positive, onDraw draws only the
     * background track.
     */
    private long startDate, endDate;
    /**
     * Range the calendar shows, in epoch milliseconds; if either is non-positive, both the start
     * and width fractions come out as 0.
     */
    private long viewingStartDate, viewingEndDate;
    private float density;

    public CalendarProgressIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CalendarProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarProgressIndicatorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        new DisplayMetrics();
        rect = new RectF();
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are given in dp and scaled by screen density, so at density 3 the 2 dp corner
        // radius is 6 px.
        float cornerRadius = 2 * density;
        float bottomEdge = 1 * density;
        // Every layer stops one dp above the bottom, leaving that strip undrawn.
        float bottomLimit = getHeight() - bottomEdge;
        float farEnough = 10 * density;

        paint.setColor(getResources().getColor(R.color.calendar_progress_background));
        rect.set(0, 0, getWidth(), bottomLimit);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        if (startDate > 0 && endDate > 0) {
            // draw course background
            paint.setColor(getResources().getColor(R.color.calendar_progress_course_background));
            // The elapsed fraction is not clamped, so after the course end it exceeds 1 and the
            // fill runs to the view's right edge, where the canvas clips it.
            rect.set(0, 0, getWidth() * getCourseCompletePercentage(), bottomLimit);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            // draw weekly progress
            float startX = getWidth() * getLocationInCalendarStartPercentage();
            float endX = startX + (getWidth() * getLocationInCalendarWidthPercentage());
            paint.setColor(getResources().getColor(R.color.dark_blue));

            // weekly progress looks bad if it's essentially a 'corner' so cap it off at farEnough dp from 0 and width.
            if (startX > (getWidth() - farEnough)) startX = getWidth() - farEnough;
            // With a width of 300 px at density 2, farEnough is 20 px, so a start at 295 moves
            // back to 280 and an end at 5 moves out to 20.
            if (endX < farEnough) endX = farEnough;

            // Clamping to 0 and the width keeps the segment on the track when the viewed range
            // starts before the course or ends after it.
            rect.set(Math.max(0, startX), 0, Math.min(getWidth(), endX), bottomLimit);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        super.onDraw(canvas);
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * Only this setter invalidates, so set the course bounds first and call this last to trigger a
     * redraw with all four dates.
     */
    public void setViewingDates(long startDate, long endDate) {
        this.viewingStartDate = startDate;
        this.viewingEndDate = endDate;
        invalidate();
    }

    private float getCourseCompletePercentage() {
        float toReturn = 0;
        if (startDate > 0 && endDate > 0) {
            long currentTime = System.currentTimeMillis();
            // Multiplying by 1d makes the division run in double instead of long, which would
            // truncate to 0; for a 100-day course started 25 days ago the result is 0.25.
            toReturn = (float) (1d * (currentTime - startDate) / (endDate - startDate));
        }
        return toReturn;
    }

    // Precondition- startDate and endDate must be initted
    private float getLocationInCalendarWidthPercentage() {
        float toReturn = 0;
        if (startDate > 0 && endDate > 0 && viewingEndDate > 0 && viewingStartDate > 0) {
            // Viewed span over course span: a 7-day week in a 70-day course gives 0.1 of the
            // width.
            toReturn = (float) (1d * (viewingEndDate - viewingStartDate) / (endDate - startDate));
        }
        return toReturn;
    }

    // Precondition- startDate and endDate must be initted
    private float getLocationInCalendarStartPercentage() {
        float toReturn = 0;
        if (startDate > 0 && endDate > 0 && viewingEndDate > 0 && viewingStartDate > 0) {
            // Offset of the viewed start from the course start over the course span: a view
            // starting 35 days into a 70-day course gives 0.5, and a view starting before the
            // course gives a negative value.
            toReturn = (float) (1d * (viewingStartDate - startDate) / (endDate - startDate));
        }
        return toReturn;
    }
}
