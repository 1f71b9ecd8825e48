/*
 * Moves a full-size panel up and down by scrolling its own content, settling it at one of three
 * vertical rest positions: expanded at scroll Y 0, peeked with only a strip of peek height showing
 * at the bottom, or hidden fully below. Touch events first pass through onInterceptTouchEvent and
 * then onTouchEvent, which track the finger and scroll directly while dragging. On release,
 * snapToNearest picks a target and starts a Scroller animation, which computeScroll advances frame
 * by frame. When a scroll ends or the size changes, the state is marked invalid and the next
 * onLayout either animates toward mTargetState or publishes it to the Callback once the panel is
 * within touch slop of it.
 */
package com.lanrenix.coursecontent;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.lanrenix.R;
import com.dratetia.api.util.LogUtils;

/**
 * Course Content Flingable View
 */
public class CourseContentFlingableView extends FrameLayout {
    private static final String TAG = LogUtils.makeLogTag(CourseContentFlingableView.class);
    private static final String KEY_INSTANCE_STATE = "keyInstanceState";
    private static final String KEY_STATE = "keyState";
    private static final boolean CAN_SWIPE_TO_CLOSE = false;
    private static final int INVALID_POINTER = -1;
    /**
     * Upper limit for any settle animation, whatever the distance or velocity.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int DEFAULT_VELOCITY = 20;

    /**
     * Quintic ease-out: (t-1)^5+1 starts fast and slows near the end; for example t=0.5 gives
     * 0.96875, so most of the travel is done by halfway.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /** Constants defining the state of the Flingable view */
    public static final class State {
        /**
         * The scroll position for each state comes from positionForState; an unknown value falls
         * back to the expanded position there.
         */
        public static final int EXPANDED = 0;
        public static final int PEEKED = 1;
        public static final int HIDDEN = 2;
    }

    /** Callback for notifying of updates to the Flingable View */
    public static interface Callback {
        void onExpanded();
        void onPeeked();
        void onHidden();
        void onScrollChanged(int value);
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    /**
     * mScrolling is true from the start of a smoothScrollTo animation until completeScroll runs.
     */
    private Scroller mScroller;
    private boolean mScrolling;
    /**
     * Paging touch slop in pixels, used both to recognise a drag and as the tolerance for reaching
     * a target position.
     */
    private int mTouchSlop;
    private int mScrollSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    private int mActivePointerId;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * Drag flags for the current gesture; endDrag resets both.
     */
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    /**
     * Visible strip height in pixels when peeked, read from a dimension resource.
     */
    private float mPeekedHeight;
    /**
     * mCurrentState is the state last published to the callback, while mTargetState is where the
     * panel should settle; mStateValid false means the two still have to be reconciled on the next
     * layout.
     */
    private int mCurrentState = State.HIDDEN;
    private int mTargetState;
    private boolean mStateValid;

    private Callback mCallback;

    public CourseContentFlingableView(Context context) {
        super(context);
        init(context);
    }

    public CourseContentFlingableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CourseContentFlingableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor nothing below runs, so mScroller and the slop and velocity values
        // stay unset.
        if (isInEditMode()) {
            return;
        }

        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        mScroller = new Scroller(context, sInterpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mScrollSlop = mTouchSlop * 4;
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mPeekedHeight = context.getResources().
                getDimensionPixelSize(R.dimen.course_content_web_view_peek_height);
        // Before the first layout getHeight() is 0, so this jumps to scroll Y 0; onSizeChanged
        // later invalidates the state and the layout pass moves the panel to its real position.
        mTargetState = mCurrentState;
        validateStateImmediately();
    }

    /** Sets a callback for this flingable view state */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Whether this flingable view is completely expanded */
    public boolean isExpanded() {
        return mCurrentState == State.EXPANDED;
    }

    /** Whether this flingable view is peeked */
    public boolean isPeeked() {
        return mCurrentState == State.PEEKED;
    }

    /** Whether this flingable view is completely hidden */
    public boolean isHidden() {
        return mCurrentState == State.HIDDEN;
    }

    /** Computes the peeked bounds (in the Y axis) */
    public float getPeekedLowerBound() {
        // Negative scroll pushes content down; for example with height 1000 and peek 200 this is
        // -800, which leaves 200 px visible at the bottom.
        return mPeekedHeight - getHeight();
    }

    /** Computes the hidden bounds (in the Y axis) */
    public float getHiddenLowerBound() {
        return -getHeight();
    }

    /** Computes the lower bounds (in the Y axis) based on the current state */
    public float getLowerBound() {
        // Drags are clamped to this bound, so a panel that is not hidden can be dragged down only
        // as far as the peeked position.
        return (mCurrentState == State.HIDDEN) ? getHiddenLowerBound() : getPeekedLowerBound();
    }

    /** Upper Y axis bounds, zero means that this view is fully expanded */
    public float getUpperBound() {
        return 0f;
    }

    /** Forces the state of the flingable view to an expected target state */
    public void updateState(int state) {
        // Takes effect on the next layout pass, which either animates toward the new state or
        // publishes it.
        mTargetState = state;
        invalidateState();
    }

    /** Returns the current state of the flingable view */
    public int getState() {
        return mCurrentState;
    }

    /** Marks the state as invalid so that correction will happen on the next layout action */
    public void invalidateState() {
        mStateValid = false;
        requestLayout();
    }

    private void validateState() {
        // While a drag is in progress nothing is done and the state stays invalid, so the next
        // layout tries again.
        if (!mStateValid) {
            if (!mIsBeingDragged) {
                final int targetY = (int) positionForState(mTargetState);
                // During an animation the scroller's end point is compared, so a scroll already
                // heading to the target is not restarted.
                final int currentY = mScrolling ? mScroller.getFinalY() : getScrollY();
                // Example: target PEEKED at -800, current -795 and slop 16 gives a difference of
                // 5, so the state is published without animating.
                if (Math.abs(targetY - currentY) < mTouchSlop) {
                    publishState(mTargetState);
                    mStateValid = true;
                } else {
                    smoothScrollTo(getScrollX(), targetY, DEFAULT_VELOCITY);
                }
            }
        }
    }

    private void validateStateImmediately() {
        // Jumps with no animation and no callback, because it scrolls to mCurrentState, which is
        // already considered published.
        final int targetY = (int) positionForState(mCurrentState);
        scrollTo(getScrollX(), targetY);
        mStateValid = true;
    }

    private float positionForState(int state) {
        float finalY;
        switch (state) {
            case State.PEEKED:
                finalY = getPeekedLowerBound();
                break;
            case State.HIDDEN:
                finalY = getHiddenLowerBound();
                break;
            case State.EXPANDED:
            default:
                finalY = getUpperBound();
                break;
        }
        return finalY;
    }

    private void publishState(int state) {
        // Callbacks fire only on a real change, so repeated calls with the same state are ignored.
        if (mCurrentState != state) {
            mCurrentState = state;
            if (mCallback != null) {
                switch (mCurrentState) {
                    case State.EXPANDED:
                        mCallback.onExpanded();
                        break;
                    case State.PEEKED:
                        mCallback.onPeeked();
                        break;
                    case State.HIDDEN:
                        mCallback.onHidden();
                        break;
                }
            }
        }
    }

    private boolean determineDrag(MotionEvent ev) {
        final int activePointerId = mActivePointerId;
        // For an id that is not in the event this returns -1 and also clears mActivePointerId,
        // which the check below relies on.
        final int pointerIndex = getPointerIndex(ev, activePointerId);
        if (mActivePointerId == INVALID_POINTER) {
            return false;
        }
        final float x = MotionEventCompat.getX(ev, pointerIndex);
        final float dx = x - mLastMotionX;
        final float xDiff = Math.abs(dx);
        final float y = MotionEventCompat.getY(ev, pointerIndex);
        final float dy = y - mLastMotionY;
        final float yDiff = Math.abs(dy);
        // When expanded, any vertical movement hands the gesture to the children, for instance for
        // scrolling the content, and the panel gives up dragging until the next reset.
        if (dy != 0 && isExpanded()) {
            mLastMotionX = x;
            mLastMotionY = y;
            mIsUnableToDrag = true;
            return false;
        } else if (yDiff > mTouchSlop && yDiff > xDiff) {
            mIsBeingDragged = true;
            mLastMotionY = y;
        } else if (xDiff > mTouchSlop) {
            mIsUnableToDrag = true;
        }
        return mIsBeingDragged && !mIsUnableToDrag;
    }

    private int getPointerIndex(MotionEvent ev, int id) {
        int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
        if (activePointerIndex == INVALID_POINTER) {
            mActivePointerId = INVALID_POINTER;
        }
        return activePointerIndex;
    }

    private void endDrag() {
        // Snapping runs before the tracker and pointer id are cleared because snapToNearest reads
        // both.
        if (mIsBeingDragged) {
            snapToNearest();
        }
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = INVALID_POINTER;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Snaps the view to the nearest state based on the y position or the velocity
     */
    public void snapToNearest() {
        int targetState;
        int initialVelocity = 0;
        if (mVelocityTracker != null) {
            // Velocity in pixels per second, capped at the system maximum fling speed; a negative
            // Y velocity means the finger is moving up.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            initialVelocity = (int) mVelocityTracker.getYVelocity(mActivePointerId);
        }
        final int scrollY = getScrollY();
        int finalY = (int) getLowerBound();
        final int upperBound = (int) getUpperBound();

        // Defaults to the lower bound for the current state; only a drag can choose expanded.
        targetState = State.PEEKED;
        if (mIsBeingDragged) {
            // A fast upward fling expands and a fast downward fling settles at the lower bound;
            // slow releases are decided by position.
            if (Math.abs(initialVelocity) > mMinimumVelocity) {
                if (initialVelocity < 0) {
                    finalY = upperBound;
                    targetState = State.EXPANDED;
                }
            } else {
                // Midpoint test: with lower bound -800 the midpoint is -400, so a release at -300
                // expands and one at -500 falls back.
                if (scrollY > (upperBound - finalY) / 2 + finalY) {
                    finalY = upperBound;
                    targetState = State.EXPANDED;
                }
            }
        }
        mTargetState = targetState;
        smoothScrollTo(getScrollX(), finalY, initialVelocity);
    }

    private void smoothScrollTo(int x, int y, int velocity) {
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        final int dx = x - scrollX;
        final int dy = y - scrollY;
        if (dx == 0 && dy == 0) {
            completeScroll();
        } else {
            mScrolling = true;
            final int width = getHeight();
            final int halfWidth = width / 2;
            // Only dx feeds the ratio; for vertical-only moves it is 0, so the influence is
            // sin(-0.236) ≈ -0.233 and distance is about 0.38 of the height.
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
            final float distance = halfWidth + halfWidth * distanceInfluenceForSnapDuration(distanceRatio);
            int duration;
            // With positive velocity, for example distance 383 at DEFAULT_VELOCITY 20, this gives
            // 76600 ms, which the cap below cuts to 600.
            if (velocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else {
                // Without positive velocity the duration grows with the share of the height
                // travelled: dy 400 on a 1000 px view gives 140 ms.
                final float pageDelta = (float) Math.abs(dy) / width;
                duration = (int) ((pageDelta + 1) * 100);
            }
            duration = Math.min(duration, MAX_SETTLE_DURATION); // cap the duration
            mScroller.startScroll(scrollX, scrollY, dx, dy, duration);
            // Triggers redraws so that computeScroll steps the animation.
            invalidate();
        }
    }

    protected float distanceInfluenceForSnapDuration(float fraction) {
        // Maps a 0..1 fraction to a sine over about ±0.236 rad, giving roughly -0.233 to +0.233
        // around the midpoint.
        fraction -= 0.5f; // center the values about 0.
        fraction *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(fraction);
    }

    private void completeScroll() {
        if (mScrolling) {
            // Aborting moves the scroller to its end point, so the view lands exactly at the
            // target before the state is re-validated.
            mScroller.abortAnimation();
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = mScroller.getCurrX();
            final int y = mScroller.getCurrY();
            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
            mScrolling = false;
            invalidateState();
        }
    }

    private boolean thisTouchAllowed(MotionEvent ev) {
        final boolean isExpanded = isExpanded();
        final int scrollY = getScrollY();
        // When dragging or expanded every touch is accepted; otherwise the touch must fall on the
        // visible strip within touch slop.
        if (!mIsBeingDragged && !isExpanded) {
            if (mIsBeingDragged || isExpanded || mLastMotionY >= Math.abs(scrollY)) {
                final float y = ev.getY();
                // Content Y is y plus scrollY; example scrollY -800 and slop 16 means only touches
                // with y above 784 are accepted.
                return y + scrollY + mTouchSlop > 0;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the callback so it cannot be called after detach.
        mCallback = null;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Wraps the superclass state together with the current state in one Bundle;
        // onRestoreInstanceState unwraps it.
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_STATE, mCurrentState);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(KEY_INSTANCE_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds depend on the height, so the position must be recomputed on the next layout.
        invalidateState();
        if (mCallback != null) {
            mCallback.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mStateValid) {
            validateState();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A hidden panel never intercepts, so touches reach the children.
        if (mCurrentState != State.HIDDEN) {
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ||
                    (action == MotionEvent.ACTION_DOWN && mIsUnableToDrag)) {
                endDrag();
                result = false;
            } else {
                switch (action) {
                    case MotionEvent.ACTION_MOVE: {
                        // Only updates the drag flags; this method still returns false for moves.
                        determineDrag(ev);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        final int index = MotionEventCompat.getActionIndex(ev);
                        mActivePointerId = ev.getPointerId(index);
                        mLastMotionX = ev.getX(index);
                        mLastMotionY = ev.getY(index);
                        // Intercept touches that land on the visible part of a non-expanded view
                        result = !isExpanded() && getScrollY() + mLastMotionY >= 0;
                        break;
                    }
                }

                // Movements are collected only before a drag starts here; onTouchEvent adds its
                // own.
                if (!mIsBeingDragged) {
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(ev);
                }
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        if (!thisTouchAllowed(ev)) {
            return false;
        }

        final int action = ev.getAction();
        final int pointerIndex = getPointerIndex(ev, mActivePointerId);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                // fall through
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Haul it in
                    endDrag();
                } else {
                    // A tap that was not a drag on a non-expanded panel expands it; CANCEL never
                    // does.
                    if (!isExpanded() && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        updateState(State.EXPANDED);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId != INVALID_POINTER) {
                    if (!mIsBeingDragged) {
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float xDiff = Math.abs(x - mLastMotionX);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float yDiff = Math.abs(y - mLastMotionY);
                        // Same drag test as determineDrag, needed when the panel receives the
                        // gesture directly without interception.
                        if (yDiff > xDiff && yDiff > mTouchSlop) {
                            mIsBeingDragged = true;
                            mLastMotionX = x;
                            mLastMotionY = y;
                        } else {
                            return false;
                        }
                    }

                    if (mIsBeingDragged) {
                        final float y = ev.getY(pointerIndex);
                        // Moving the finger up makes dy positive and raises scrollY toward 0,
                        // which expands the panel.
                        final float dy = mLastMotionY - y;
                        mLastMotionY = y;
                        final float oldScrollY = getScrollY();
                        float scrollY = oldScrollY + dy;

                        final int lowerBound = (int) getLowerBound();
                        final int upperBound = (int) getUpperBound();
                        if (scrollY < lowerBound) {
                            scrollY = lowerBound;
                        } else if (scrollY > upperBound) {
                            scrollY = upperBound;
                        }
                        // Keeps the fraction that the int cast drops: scrollY -100.6 scrolls to
                        // -100 and shifts mLastMotionY by -0.6, so slow drags don't lose movement.
                        mLastMotionY += scrollY - (int) scrollY;
                        scrollTo(getScrollX(), (int) scrollY);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Touching during an animation stops it at its end point before the new gesture
                // begins.
                completeScroll();
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Hysteresis: above -slop is expanded, below -2×slop or at the peek bound counts as
        // peeked, and the band in between keeps the current state; hidden is published only from
        // validateState.
        if (t > getUpperBound() - mTouchSlop) {
            publishState(State.EXPANDED);
        } else if (t < getUpperBound() - mTouchSlop * 2 || t <= getPeekedLowerBound()) {
            publishState(State.PEEKED);
        }

        if (mCallback != null) {
            mCallback.onScrollChanged(t);
        }

        // A scroll from outside a drag or animation re-checks the state on the next layout.
        if (!mIsBeingDragged && !mScrolling) {
            invalidateState();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current position and asks for another frame; once
        // finished, completeScroll settles the state.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }

            invalidate();
        } else {
            completeScroll();
        }
    }
}
