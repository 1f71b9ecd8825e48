package com.lanrenix.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Day cells for CalendarView's grid, Sunday first: a whole month padded to full weeks with empty
 * cells, or the seven days of one week. Days that have items get a dot, today gets the highlight
 * color and the selected date a background. The month and week calendars are CalendarView's own
 * objects; they are only read here, when refreshDays or refreshDaysForWeek runs.
 */
public class CalendarAdapter extends BaseAdapter {

    private static final String TITLE_FORMAT = "MMMM yyyy";

    private final LayoutInflater mInflater;
    private final Calendar mMonth;
    private final Calendar mWeek;
    private final TextView mTitleTextView;
    private final SimpleDateFormat mTitleFormat = new SimpleDateFormat(TITLE_FORMAT, Locale.getDefault());

    private final int mDayColor;
    private final int mTodayColor;
    private final int mSelectedBackgroundColor;

    // One entry per cell: the day of month as text ("" for padding) and its date (null for padding).
    private final ArrayList<String> mDays = new ArrayList<String>();
    private final ArrayList<Calendar> mDates = new ArrayList<Calendar>();

    private ArrayList<String> mItems = new ArrayList<String>();
    private Calendar mSelectedDate;

    public CalendarAdapter(Context context, Calendar month, Calendar week, TextView monthTitleTextView) {
        mInflater = LayoutInflater.from(context);
        mMonth = month;
        mWeek = week;
        mTitleTextView = monthTitleTextView;

        Resources res = context.getResources();
        mDayColor = res.getColor(R.color.upcoming_date);
        mTodayColor = res.getColor(R.color.upcoming_date_today);
        mSelectedBackgroundColor = res.getColor(R.color.light_grey);

        mTitleTextView.setText(mTitleFormat.format(mMonth.getTime()));
    }

    public void setSelectedDate(Calendar date) {
        mSelectedDate = date == null ? null : (Calendar) date.clone();
        notifyDataSetChanged();
    }

    /**
     * @param days day-of-month strings ("7") of the days in view that have items; may repeat
     */
    public void setItems(ArrayList<String> days) {
        mItems = days != null ? days : new ArrayList<String>();
        notifyDataSetChanged();
    }

    /**
     * Month mode: every day of the month's month, after empty cells up to its first weekday.
     */
    public void refreshDays() {
        mDays.clear();
        mDates.clear();

        Calendar day = (Calendar) mMonth.clone();
        day.set(Calendar.DATE, 1);
        int leading = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < leading; i++) {
            addPadding();
        }
        int lastDay = day.getActualMaximum(Calendar.DATE);
        for (int d = 1; d <= lastDay; d++) {
            day.set(Calendar.DATE, d);
            addDay(day);
        }
        while (mDays.size() % 7 != 0) {
            addPadding();
        }

        mTitleTextView.setText(mTitleFormat.format(mMonth.getTime()));
        notifyDataSetChanged();
    }

    /**
     * Week mode: the seven days starting at week, which CalendarView has moved to a Sunday.
     */
    public void refreshDaysForWeek() {
        mDays.clear();
        mDates.clear();

        Calendar day = (Calendar) mWeek.clone();
        for (int i = 0; i < 7; i++) {
            addDay(day);
            day.add(Calendar.DATE, 1);
        }

        mTitleTextView.setText(mTitleFormat.format(mWeek.getTime()));
        notifyDataSetChanged();
    }

    private void addPadding() {
        mDays.add("");
        mDates.add(null);
    }

    private void addDay(Calendar day) {
        mDays.add(String.valueOf(day.get(Calendar.DATE)));
        mDates.add((Calendar) day.clone());
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public String getItem(int position) {
        return mDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mDates.get(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_calendar_day, parent, false);
        }
        TextView dateView = (TextView) view.findViewById(R.id.date);
        View markerView = view.findViewById(R.id.calendar_day_marker);

        String dayText = mDays.get(position);
        Calendar date = mDates.get(position);
        dateView.setText(dayText);

        if (date == null) {
            markerView.setVisibility(View.INVISIBLE);
            view.setBackgroundColor(0);
            return view;
        }

        boolean isToday = isSameDay(date, Calendar.getInstance());
        dateView.setTextColor(isToday ? mTodayColor : mDayColor);

        if (mItems.contains(dayText)) {
            markerView.setBackgroundResource(isToday ? R.drawable.upcoming_item_circle_today
                                                     : R.drawable.upcoming_item_circle);
            markerView.setVisibility(View.VISIBLE);
        } else {
            markerView.setVisibility(View.INVISIBLE);
        }

        view.setBackgroundColor(mSelectedDate != null && isSameDay(date, mSelectedDate)
                                ? mSelectedBackgroundColor : 0);
        return view;
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
