// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Wraps the pullable views (a list, usually). After setup a header from the options' layout sits
 * over the top of this layout, hidden while idle. A downward drag that starts where the touched
 * child cannot scroll further up shows the header and tracks the pull; letting go after half of
 * this layout's height starts a refresh and tells the listener. setRefreshing and
 * setRefreshComplete show and hide the refreshing header from code.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final float REFRESH_DISTANCE_FRACTION = 0.5f;

    private final int mTouchSlop;

    private DefaultHeaderTransformer mTransformer;
    private OnRefreshListener mListener;
    private View mHeaderView;
    private boolean mAllChildrenPullable;
    private boolean mRefreshing;

    private float mInitialX;
    private float mInitialY;
    private float mPullStartY;
    private boolean mPullable;
    private boolean mPulling;
    private boolean mReadyToRefresh;
    private View mPulledView;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Activity activity, Options options, OnRefreshListener listener, boolean allChildrenPullable) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mTransformer = options.headerTransformer;
        mListener = listener;
        mAllChildrenPullable = allChildrenPullable;

        int layout = options.headerLayout;
        if (layout == 0) {
            layout = activity.getResources().getIdentifier("default_header", "layout", activity.getPackageName());
        }
        mHeaderView = LayoutInflater.from(activity).inflate(layout, this, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHeaderView.getLayoutParams();
        lp.gravity = Gravity.TOP;
        // In this stub the header is added as a child at the top of this layout, so it covers the
        // layout's own top edge; the ActionBar-PullToRefresh library instead places its header in
        // the activity's window, over the action bar.
        addView(mHeaderView, lp);

        mTransformer.onViewCreated(activity, mHeaderView);
        if (mRefreshing) {
            mTransformer.showHeaderView();
            mTransformer.onRefreshStarted();
        } else {
            mTransformer.onReset();
            mTransformer.hideHeaderView();
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the refreshing header without telling the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            setRefreshComplete();
        } else if (!mRefreshing) {
            mRefreshing = true;
            if (mTransformer != null) {
                mTransformer.showHeaderView();
                mTransformer.onRefreshStarted();
            }
        }
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        if (mTransformer != null) {
            mTransformer.onReset();
            mTransformer.hideHeaderView();
        }
    }

    private boolean canPull() {
        return isEnabled() && mTransformer != null && mAllChildrenPullable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    checkPullStart(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullable = false;
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch; keep the gesture when a pull may follow.
                onDown(event);
                return mPullable;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    checkPullStart(event);
                }
                if (mPulling) {
                    onPull(event.getY());
                }
                return mPullable || mPulling;
            case MotionEvent.ACTION_UP:
                if (mPulling) {
                    onPullEnded(true);
                }
                mPullable = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    onPullEnded(false);
                }
                mPullable = false;
                return true;
        }
        return mPulling;
    }

    private void onDown(MotionEvent event) {
        mInitialX = event.getX();
        mInitialY = event.getY();
        mPulling = false;
        mReadyToRefresh = false;
        mPulledView = childAt(mInitialX, mInitialY);
        mPullable = !mRefreshing && mPulledView != null;
    }

    private void checkPullStart(MotionEvent event) {
        if (!mPullable) {
            return;
        }
        float dx = event.getX() - mInitialX;
        float dy = event.getY() - mInitialY;
        if (dy > mTouchSlop && dy > Math.abs(dx)) {
            if (canScrollUp(mPulledView, mInitialX - mPulledView.getLeft(), mInitialY - mPulledView.getTop())) {
                mPullable = false;
            } else {
                mPulling = true;
                mPullStartY = event.getY();
                mTransformer.onReset();
                mTransformer.showHeaderView();
            }
        } else if (Math.abs(dx) > mTouchSlop || -dy > mTouchSlop) {
            mPullable = false;
        }
    }

    private void onPull(float y) {
        float refreshDistance = Math.max(1f, getHeight() * REFRESH_DISTANCE_FRACTION);
        float percent = Math.max(0f, y - mPullStartY) / refreshDistance;
        if (percent >= 1f) {
            if (!mReadyToRefresh) {
                mReadyToRefresh = true;
                mTransformer.onReleaseToRefresh();
            }
        } else {
            mReadyToRefresh = false;
            mTransformer.onPulled(percent);
        }
    }

    private void onPullEnded(boolean released) {
        mPulling = false;
        if (released && mReadyToRefresh) {
            mReadyToRefresh = false;
            mRefreshing = true;
            mTransformer.onRefreshStarted();
            if (mListener != null) {
                mListener.onRefreshStarted(mPulledView);
            }
        } else {
            mReadyToRefresh = false;
            mTransformer.onReset();
            mTransformer.hideHeaderView();
        }
    }

    /**
     * The topmost visible child under the point, not counting the header.
     */
    private View childAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mHeaderView && child.getVisibility() == View.VISIBLE
                    && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Whether the view, or the view under the point inside it, can still scroll towards its top.
     * The point is in the view's own coordinates.
     */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float gx = x + group.getScrollX();
            float gy = y + group.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && gx >= child.getLeft() && gx < child.getRight()
                        && gy >= child.getTop() && gy < child.getBottom()) {
                    return canScrollUp(child, gx - child.getLeft(), gy - child.getTop());
                }
            }
        }
        return false;
    }
}
