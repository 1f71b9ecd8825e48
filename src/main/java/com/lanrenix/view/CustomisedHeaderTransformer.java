package com.lanrenix.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanrenix.R;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * Pull-to-refresh header with the app's progress bar color and height and, optionally, its own
 * header background and text colors. Values set before the header exists are applied when it is
 * created.
 */
public class CustomisedHeaderTransformer extends DefaultHeaderTransformer {

    private boolean mUseCustomColor;
    private int mHeaderBackgroundColor;
    private int mHeaderTextColor;

    public CustomisedHeaderTransformer() {
        super();
    }

    /**
     * @param color a color value, not a resource id
     */
    public void setCustomProgressBarColor(int color) {
        setProgressBarColor(color);
    }

    /**
     * @param height in pixels
     */
    public void setCustomProgressBarHeight(int height) {
        setProgressBarHeight(height);
    }

    /**
     * Replaces the header layout's own background and text colors.
     */
    public void setUseCustomColor(int headerBackgroundColor, int textColor) {
        mUseCustomColor = true;
        mHeaderBackgroundColor = headerBackgroundColor;
        mHeaderTextColor = textColor;
    }

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        super.onViewCreated(activity, headerView);
        if (mUseCustomColor) {
            View content = headerView.findViewById(R.id.ptr_content);
            if (content != null) {
                content.setBackgroundColor(mHeaderBackgroundColor);
            }
            TextView text = (TextView) headerView.findViewById(R.id.ptr_text);
            if (text != null) {
                text.setTextColor(mHeaderTextColor);
            }
        }
    }
}
