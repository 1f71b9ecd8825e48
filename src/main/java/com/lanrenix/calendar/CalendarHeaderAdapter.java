/*
 * Reads the default locale's short weekday names once in the constructor and serves them as seven
 * fixed, non-clickable text cells.
 */
package com.lanrenix.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The seven short weekday names above CalendarView's grid, Sunday first like CalendarAdapter.
 */
public class CalendarHeaderAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String[] mWeekdays = new String[7];

    public CalendarHeaderAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // getShortWeekdays is indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // The names array starts at index 1, so position i reads names[1 + i]: position 0 gets
            // Sunday and position 6 gets names[7], Saturday.
            mWeekdays[i] = names[Calendar.SUNDAY + i];
        }
    }

    @Override
    public int getCount() {
        return mWeekdays.length;
    }

    @Override
    public String getItem(int position) {
        return mWeekdays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false here and from isEnabled keeps every header cell from taking clicks or
        // selection.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a single view type, any recycled view comes from this adapter, so reusing it needs
        // only new text.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) mInflater.inflate(R.layout.item_calendar_weekday, parent, false);
        }
        view.setText(mWeekdays[position]);
        return view;
    }
}
