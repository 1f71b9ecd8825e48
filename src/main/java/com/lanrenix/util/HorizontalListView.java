package com.lanrenix.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

/**
 * An AdapterView that lays its items out in one row and scrolls them horizontally. Only the items
 * in view are attached; items scrolled out are recycled for the ones coming in.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Scroll position in px: how far the start of the first item lies left of the visible area.
     * 0 when the list shows its start.
     */
    protected int mCurrentX;

    private ListAdapter mAdapter;
    /**
     * Largest scroll position, known once the last item has been laid out.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * Adapter position of child 0 and its left edge in content coordinates.
     */
    private int mFirstPosition;
    private int mFirstLeft;
    private boolean mDataChanged;
    private final Queue<View> mRecycledViews = new LinkedList<View>();
    /**
     * View type each item view was bound for, so it is only reused for items of that type.
     */
    private final Map<View, Integer> mViewTypes = new WeakHashMap<View, Integer>();

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mIsBeingDragged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The scroll position is kept; the attached items are rebuilt on the next layout.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            reset();
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the adapter and scrolls back to the start.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void reset() {
        removeAllViewsInLayout();
        mRecycledViews.clear();
        mScroller.forceFinished(true);
        mCurrentX = 0;
        mMaxX = Integer.MAX_VALUE;
        mFirstPosition = 0;
        mFirstLeft = 0;
        mDataChanged = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged || changed) {
            // Item count and sizes may have changed, so every item is bound and measured again.
            while (getChildCount() > 0) {
                recycle(getChildAt(0));
            }
            mMaxX = Integer.MAX_VALUE;
            mDataChanged = false;
        }
        layoutChildren();
    }

    /**
     * Attaches the items that cover the visible area at mCurrentX, recycles the others and
     * positions them. Also used while scrolling, outside a layout pass.
     */
    private void layoutChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            while (getChildCount() > 0) {
                recycle(getChildAt(0));
            }
            mCurrentX = 0;
            mFirstPosition = 0;
            mFirstLeft = 0;
            return;
        }
        if (mFirstPosition >= count) {
            while (getChildCount() > 0) {
                recycle(getChildAt(0));
            }
            mFirstPosition = 0;
            mFirstLeft = 0;
            mCurrentX = 0;
            mMaxX = Integer.MAX_VALUE;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mCurrentX = Math.max(0, Math.min(mCurrentX, mMaxX));

        // Recycle items scrolled out on the left, then on the right.
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mCurrentX) {
            View first = getChildAt(0);
            mFirstLeft += first.getMeasuredWidth();
            mFirstPosition++;
            recycle(first);
        }
        int lastRight = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            lastRight += getChildAt(i).getMeasuredWidth();
        }
        while (getChildCount() > 1
                && lastRight - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mCurrentX + width) {
            View last = getChildAt(getChildCount() - 1);
            lastRight -= last.getMeasuredWidth();
            recycle(last);
        }

        // Fill to the right.
        int nextPosition = mFirstPosition + getChildCount();
        while (lastRight < mCurrentX + width && nextPosition < count) {
            View child = obtainView(nextPosition, -1);
            lastRight += child.getMeasuredWidth();
            nextPosition++;
        }
        if (nextPosition == count) {
            mMaxX = Math.max(0, lastRight - width);
            if (mCurrentX > mMaxX) {
                mCurrentX = mMaxX;
                mScroller.forceFinished(true);
            }
        }

        // Fill to the left.
        while (mFirstLeft > mCurrentX && mFirstPosition > 0) {
            View child = obtainView(mFirstPosition - 1, 0);
            mFirstPosition--;
            mFirstLeft -= child.getMeasuredWidth();
        }
        if (mFirstPosition == 0 && mFirstLeft != 0) {
            // Item widths changed since they were last measured; the first item starts at 0.
            mCurrentX = Math.max(0, mCurrentX - mFirstLeft);
            mFirstLeft = 0;
        }

        int childLeft = getPaddingLeft() + mFirstLeft - mCurrentX;
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.getMeasuredHeight());
            childLeft += childWidth;
        }
    }

    private View obtainView(int position, int index) {
        int type = mAdapter.getItemViewType(position);
        View child = mAdapter.getView(position, takeRecycledView(type), this);
        mViewTypes.put(child, type);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);

        int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec;
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private View takeRecycledView(int type) {
        if (type < 0) {
            return null;
        }
        Iterator<View> it = mRecycledViews.iterator();
        while (it.hasNext()) {
            View view = it.next();
            Integer viewType = mViewTypes.get(view);
            if (viewType != null && viewType == type) {
                it.remove();
                return view;
            }
        }
        return null;
    }

    private void recycle(View child) {
        removeViewInLayout(child);
        mRecycledViews.offer(child);
    }

    private void scrollByPixels(int dx) {
        mCurrentX = Math.max(0, Math.min(mCurrentX + dx, mMaxX));
        layoutChildren();
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mCurrentX = mScroller.getCurrX();
            layoutChildren();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Scrolling is tracked here rather than in onTouchEvent, so it sees every event of a gesture,
     * including those that also go to the items.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mAdapter != null) {
            trackTouch(ev);
        }
        super.dispatchTouchEvent(ev);
        // The gesture is kept even when no item takes it, so the list can be scrolled from
        // anywhere.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the list scrolls, the item under the finger gets a cancel instead of a click.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void trackTouch(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownX = ev.getX();
                mLastX = mDownX;
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastX = x;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mIsBeingDragged) {
                    int dx = (int) (mLastX - x);
                    // The fraction left over is kept for the next move.
                    mLastX -= dx;
                    scrollByPixels(dx);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(mCurrentX, 0, -velocity, 0, 0, mMaxX, 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
