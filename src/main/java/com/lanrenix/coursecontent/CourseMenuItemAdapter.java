/*
 * Supplies the submenu list with rows of course menu items, each showing the item's title and,
 * when it has visible children, a child indicator. A row is enabled when CourseToolHelper reports
 * the item's tool as supported for the user's role, or when the item has any children. Disabled
 * rows keep their place but are drawn in the disabled color. Both colors are read from resources
 * once, in the constructor.
 */
package com.lanrenix.coursecontent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.CourseMenuItem;

import java.util.ArrayList;

class CourseMenuItemAdapter extends BaseAdapter{


    private ArrayList<CourseMenuItem> mCourseMenuItems;
    private LayoutInflater mInflater;
    private int mDisabledColor;
    private int mTitleColor;
    private final boolean mIsTablet;
    private final boolean mUserIsInstructor;


    public CourseMenuItemAdapter(Context context, boolean userIsInstructor, boolean isTablet) {
        mIsTablet = isTablet;
        mInflater = LayoutInflater.from(context);
        mCourseMenuItems = new ArrayList<>();
        mUserIsInstructor = userIsInstructor;
        mDisabledColor = context.getResources().getColor(R.color.course_content_disabled);
        mTitleColor = context.getResources().getColor(R.color.course_content_title);
    }

    /**
     * A null list clears the current rows. Otherwise the caller's list is kept by reference, so
     * later edits to it show up on the next notify.
     */
    public void setItems(ArrayList<CourseMenuItem> courseItems) {
        if(courseItems == null) {
            mCourseMenuItems.clear();
        } else {
            mCourseMenuItems = courseItems;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCourseMenuItems.size();
    }

    @Override
    public CourseMenuItem getItem(int position) {
        return mCourseMenuItems.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row, which the disabled rows
        // depend on.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Enabling counts all children while the indicator counts only visible ones. For example,
        // an item with two hidden children and an unsupported tool is still enabled but shows no
        // indicator.
        return CourseToolHelper.courseMenuItemToolIsSupported(getItem(position), mUserIsInstructor)
                || (getItem(position).getChildCount() > 0);
    }

    @Override
    public long getItemId(int position) {
        final CourseMenuItem item = getItem(position);
        // A null entry yields id 0.
        return item != null ? item.getId() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag tag;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_course_menu, parent, false);
            tag = new ViewTag(convertView);
            convertView.setTag(tag);

        }
        final CourseMenuItem courseItem = getItem(position);
        // Read in both branches: a new view just had its tag set, and a recycled view carries the
        // tag from its inflation, which spares repeated findViewById calls.
        tag = (ViewTag)convertView.getTag();

        tag.titleTextView.setText(courseItem.getTitle());

        int visibility = courseItem.getVisibleChildCount() > 0 ? View.VISIBLE : View.GONE;
        tag.childIndicator.setVisibility(visibility);

        final boolean isEnabled = isEnabled(position);
        if(isEnabled) {
            tag.titleTextView.setTextColor(mTitleColor);
        } else {
            tag.titleTextView.setTextColor(mDisabledColor);

        }

        return convertView;
    }

    private class ViewTag{

        final TextView titleTextView;
        final ImageView childIndicator;


        public ViewTag(final View view) {
            titleTextView = (TextView) view.findViewById(R.id.course_menu_item_title);
            childIndicator = (ImageView) view.findViewById(R.id.course_content_child_indicator);
        }
    }
}
