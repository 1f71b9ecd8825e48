/*
 * Action-bar provider that shows a notification count badge, using the same layout and visibility
 * rules as DashboardNotificationView. setCount may be called before the action view exists; the
 * count is stored and then applied when onCreateActionView builds the view.
 */
package com.lanrenix.dashboard;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;

public class DashboardNotificationActionProvider extends ActionProvider  {

    private final Context mContext;

    public DashboardNotificationActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Holds the last count even while there is no view, so onCreateActionView can show it.
     */
    private int mCount = 0;

    private TextView mCountTextView;

    private ImageView mIconView;

    private View mContainer;

    @Override
    public View onCreateActionView() {
        View view  =  LayoutInflater.from(mContext)
                .inflate(R.layout.view_dashboard_navigation_count, null);
        view.setClickable(true);
        mCountTextView = (TextView) view.findViewById(R.id.header_notification_count);
        mIconView = (ImageView) view.findViewById(R.id.header_notification_icon);
        mContainer = view.findViewById(R.id.header_notification_holder);
        // The root view takes the clicks, and the inner container does not claim touches, so taps
        // pass through to the root.
        mContainer.setClickable(false);

        setCount(mCount);

        return view;
    }

    public void setCount(int count) {
        mCount = count;
        // the stored count is applied once the action view exists
        if (mCountTextView == null) {
            return;
        }
        // A count above zero shows the number on a red circle, so 3 shows "3"; a count of 0 or
        // below hides the number and shows the icon on the plain header circle.
        final boolean hasItems = count > 0;
        mCountTextView.setText(String.valueOf(count));
        mCountTextView.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);
        mIconView.setVisibility(hasItems ? View.INVISIBLE : View.VISIBLE);
        mContainer.setBackgroundResource(
                hasItems ? R.drawable.notification_circle_background_red :
                        R.drawable.button_selector_header_circle);
    }
}
