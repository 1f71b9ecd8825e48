/*
 * Passes each scroll offset change from ScrollView's onScrollChanged hook on to one settable
 * listener, after the superclass has handled it. With no listener set, it scrolls like a plain
 * ScrollView.
 */
package com.lanrenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll position change to a listener.
 */
public class NotifyingScrollView extends ScrollView {

    /**
     * who is this view; l and t are the new horizontal and vertical scroll offsets, and oldl and
     * oldt the previous ones.
     */
    public interface OnScrollChangedListener {
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public NotifyingScrollView(Context context) {
        super(context);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passing null to the setter stops the reports.
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
