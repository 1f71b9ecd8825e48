package com.lanrenix.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.R;

/**
 * Items of the action bar's list navigation: one per pager page, in page order, from a string
 * array. The collapsed spinner shows the title (app name or course title) and, when asked for,
 * the selected page's name below it; the dropdown lists the page names.
 */
public class OpenClassActionBarAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String mTitle;
    private final String[] mItems;
    private final boolean mShowSelectedItem;

    /**
     * @param title            shown in the collapsed spinner
     * @param itemsArrayResId  string array of the page names
     * @param showSelectedItem true to show the selected page's name under the title
     */
    public OpenClassActionBarAdapter(Context context, String title, int itemsArrayResId, boolean showSelectedItem) {
        mInflater = LayoutInflater.from(context);
        mTitle = title;
        mItems = context.getResources().getStringArray(itemsArrayResId);
        mShowSelectedItem = showSelectedItem;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public String getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.view_actionbar_spinner_title, parent, false);
        }
        TextView titleView = (TextView) view.findViewById(R.id.actionbar_spinner_title);
        TextView subtitleView = (TextView) view.findViewById(R.id.actionbar_spinner_subtitle);
        titleView.setText(mTitle);
        if (mShowSelectedItem) {
            subtitleView.setText(mItems[position]);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) mInflater.inflate(R.layout.item_actionbar_spinner_dropdown, parent, false);
        }
        view.setText(mItems[position]);
        return view;
    }
}
