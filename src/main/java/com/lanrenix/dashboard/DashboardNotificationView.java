/*
 * Compound view that inflates the notification count layout into itself and switches between a
 * number badge and a plain icon according to the count. All three constructors run init, so the
 * child views are found whichever constructor the layout inflater uses. setCount may be called at
 * any time after construction and updates the text, the visibility of both children and the
 * holder's background together.
 */
package com.lanrenix.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;

public class DashboardNotificationView extends RelativeLayout {
    
    private TextView mHeaderNotificationCount;
    private ImageView mHeaderNotificationIcon;
    private View mHeaderNotificationHolder;
    
    public DashboardNotificationView(Context context) {
        super(context);
        init(context);
    }

    public DashboardNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children become children of this RelativeLayout,
        // and the returned view is this view itself.
        View view = inflater.inflate(R.layout.view_dashboard_navigation_count, this, true);

        mHeaderNotificationHolder = view.findViewById(R.id.header_notification_holder);
        mHeaderNotificationCount = (TextView) view.findViewById(R.id.header_notification_count);
        mHeaderNotificationIcon = (ImageView) view.findViewById(R.id.header_notification_icon);
    }

    public void setCount(int count) {
        // A count of 5 shows "5" and hides the icon; 0 or a negative count hides the number
        // (INVISIBLE keeps its space) and shows the icon instead.
        final boolean hasItems = count > 0;
        mHeaderNotificationCount.setText(String.valueOf(count));
        mHeaderNotificationCount.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);
        mHeaderNotificationIcon.setVisibility(hasItems ? View.INVISIBLE : View.VISIBLE);

        // red background when there are unread items, the plain header circle otherwise
        mHeaderNotificationHolder.setBackgroundResource(hasItems ?
                R.drawable.notification_circle_background_red : R.drawable.button_selector_header_circle);
    }
}
