package com.lanrenix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, for example while a child view handles
 * horizontal drags of its own. Paging from code (setCurrentItem) works either way.
 */
public class CustomViewPager extends ViewPager {

    private boolean mScrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableScroll() {
        mScrollEnabled = false;
    }

    public void enableScroll() {
        mScrollEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onTouchEvent(event);
    }
}
