/*
 * Compound calendar widget that inflates a layout with a day grid, a weekday header, previous and
 * next buttons, a title and a course progress bar, and shows either one week or one month. Two
 * Calendar objects, month and week, are handed to CalendarAdapter at construction and changed in
 * place by the navigation handlers; the adapter reads them when refreshCalendar asks it to
 * rebuild. Navigation and title clicks only change that state and call calendarChanged, so the
 * view redraws only when the listener calls refreshCalendar or setItems. setCalendarListener must
 * be called before any click, since every handler uses the listener without a null check.
 */
package com.lanrenix.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarView extends RelativeLayout {

    /**
     * calendarDaySelected receives the tapped cell's visible day text; calendarChanged fires after
     * navigation or a mode toggle, without the view redrawing itself.
     */
    public interface CalendarListener {
        public void calendarDaySelected(String day);
        public void calendarChanged();
    }

    /**
     * Shared by reference with the adapter, so whatever these hold when refreshCalendar runs is
     * what the grid shows.
     */
    private Calendar month;
    private Calendar week;
    private CalendarAdapter adapter;
    private CalendarHeaderAdapter headerAdapter;
    private CalendarListener calendarListener;
    private ArrayList<String> items;
    private boolean isWeekMode;
    private CalendarProgressIndicatorView calendarProgressIndicator;

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.calendar, this);

        calendarProgressIndicator = (CalendarProgressIndicatorView) findViewById(R.id.course_progress_indicator);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        GridView headerGridView = (GridView) findViewById(R.id.header_gridview);
        ImageButton previous = (ImageButton) findViewById(R.id.previous);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        TextView monthTitleTextView = (TextView) findViewById(R.id.title);

        // Starts in week mode in portrait and in month mode otherwise; tapping the title flips it
        // afterwards.
        isWeekMode = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        items = new ArrayList<String>();
        month = Calendar.getInstance();
        week = Calendar.getInstance();

        adapter = new CalendarAdapter(context, month, week, monthTitleTextView);

        headerAdapter = new CalendarHeaderAdapter(context);
        headerGridView.setAdapter(headerAdapter);

        gridview.setAdapter(adapter);

        previous.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isWeekMode) {
                    // Week mode steps back seven days and copies the result into month, set to the
                    // first of its month, so switching to month mode opens on that month.
                    week.add(Calendar.DATE, -7);
                    month.setTimeInMillis(week.getTimeInMillis());
                    month.set(Calendar.DATE, 1);
                }
                else {
                    // At the year's first month, moves explicitly to the last month of the
                    // previous year with day 1, rather than lowering the month field.
                    if (month.get(Calendar.MONTH) == month
                            .getActualMinimum(Calendar.MONTH)) {
                        month.set((month.get(Calendar.YEAR) - 1),
                                month.getActualMaximum(Calendar.MONTH), 1);
                    } else {
                        month.set(Calendar.MONTH,
                                month.get(Calendar.MONTH) - 1);
                    }
                    month.set(Calendar.DATE, 1);
                    // The week cursor starts on the new month's first day; refreshCalendar snaps
                    // it back to the preceding Sunday when week mode is shown.
                    week.setTimeInMillis(month.getTimeInMillis());
                }
                calendarListener.calendarChanged();
            }
        });

        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isWeekMode) {
                    // Unlike previous, this leaves month on the week's own day; refreshCalendar
                    // resets it to day 1 only in month mode.
                    week.add(Calendar.DATE, 7);
                    month.setTimeInMillis(week.getTimeInMillis());
                }
                else {
                    if (month.get(Calendar.MONTH) == month
                            .getActualMaximum(Calendar.MONTH)) {
                        month.set((month.get(Calendar.YEAR) + 1),
                                month.getActualMinimum(Calendar.MONTH), 1);
                    } else {
                        month.set(Calendar.MONTH,
                                month.get(Calendar.MONTH) + 1);
                    }
                    month.set(Calendar.DATE, 1);
                    week.setTimeInMillis(month.getTimeInMillis());
                }
                calendarListener.calendarChanged();
            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                TextView date = (TextView)v.findViewById(R.id.date);

                // Cells whose date text is empty are ignored, so only cells showing a day reach
                // the listener.
                if (date instanceof TextView && !date.getText().equals("")) {
                    String day = date.getText().toString();
                    calendarListener.calendarDaySelected(day);
                }
            }
        });

        monthTitleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the mode flips; month and week keep their values, and the next
                // refreshCalendar decides which of them to show.
                isWeekMode = !isWeekMode;
                calendarListener.calendarChanged();
            }
        });
    }

    public void setCalendarListener(CalendarListener listener) {
        this.calendarListener = listener;
    }

    public Calendar getMonth() {
        return month;
    }

    public Calendar getWeek() {
        return week;
    }

    public boolean isWeekMode() {
        return isWeekMode;
    }

    public void setItems(ArrayList<String> items) {
        // Unlike navigation, which waits for the listener, this refreshes at once.
        this.items = items;
        refreshCalendar();
    }

    public void setSelectedDay(Calendar date) {
        adapter.setSelectedDate(date);
    }

    /**
     * Stores the course bounds without redrawing the bar; they show up on the next
     * refreshCalendar, whose setViewingDates call invalidates it.
     */
    public void setProgressDates(long startDate, long endDate) {
        calendarProgressIndicator.setStartDate(startDate);
        calendarProgressIndicator.setEndDate(endDate);
    }

    /**
     * Aligns the cursor for the current mode, has the adapter rebuild its days, sends the visible
     * range to the progress bar, and only then passes the items to the adapter.
     */
    public void refreshCalendar() {
        Calendar viewingEndDate = Calendar.getInstance();
        if (isWeekMode) {
            // Snaps week back to its Sunday, as the header and grid start on Sunday in every
            // locale. The viewing range then runs to the Saturday six days later.
            week.add(Calendar.DATE, Calendar.SUNDAY - week.get(Calendar.DAY_OF_WEEK));
            // For a Wednesday, DAY_OF_WEEK is 4, so the step above moves back 1 - 4 = 3 days; a
            // Sunday does not move.
            adapter.refreshDaysForWeek();
            viewingEndDate.setTimeInMillis(week.getTimeInMillis());
            viewingEndDate.add(Calendar.DATE, 6);
            calendarProgressIndicator.setViewingDates(week.getTimeInMillis(), viewingEndDate.getTimeInMillis());
        }
        else {
            month.set(Calendar.DATE, 1);
            adapter.refreshDays();
            viewingEndDate.setTimeInMillis(month.getTimeInMillis());
            // The end is the month's last day at month's time of day, for example 30 for April and
            // 28 or 29 for February.
            viewingEndDate.set(Calendar.DATE, viewingEndDate.getActualMaximum(Calendar.DATE));
            calendarProgressIndicator.setViewingDates(month.getTimeInMillis(), viewingEndDate.getTimeInMillis());
        }
        adapter.setItems(items);
    }
}
