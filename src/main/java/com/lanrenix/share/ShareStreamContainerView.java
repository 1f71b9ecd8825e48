package com.lanrenix.share;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lanrenix.util.IDragHandler;

/**
 * Holds the share stream and lets the user drag it sideways between two states. Collapsed, the
 * stream fills only the right part of the container (the width its layout gives it, or 3/8 of the
 * container when it is match_parent) and what lies behind the container stays visible on the left.
 * Expanded, the stream fills the whole container.
 * <p/>
 * The stream is the view passed to setContentView(); the child of this container that holds it is
 * the one that moves. A horizontal drag is left to any view under the finger that implements
 * {@link IDragHandler} and answers canDrag(dx, x, y) with true.
 */
public class ShareStreamContainerView extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;

    private ShareStreamListener mListener;
    /**
     * The direct child that holds the content view; it is the view that is moved and resized.
     */
    private View mMovingChild;
    private boolean mNeverHideStream;
    private boolean mLocked;
    private boolean mExpanded;
    /**
     * Distance of the stream's left edge from the left of the padded area. 0 when expanded,
     * mCollapsedOffset when collapsed.
     */
    private int mOffset;
    private int mCollapsedOffset;
    /**
     * True while a drag or an animation decides the offset instead of the state.
     */
    private boolean mIsMoving;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsBeingDragged;
    private boolean mUnableToDrag;

    public ShareStreamContainerView(Context context) {
        this(context, null);
    }

    public ShareStreamContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareStreamContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Sets the stream view, which must lie inside this container.
     */
    public void setContentView(View contentView) {
        View child = contentView;
        while (child != null && child.getParent() != this) {
            ViewParent parent = child.getParent();
            child = parent instanceof View ? (View) parent : null;
        }
        mMovingChild = child;
        requestLayout();
    }

    public void setShareStreamListener(ShareStreamListener listener) {
        mListener = listener;
    }

    /**
     * When set, hide() does nothing and the stream cannot be dragged closed.
     */
    public void setNeverHideStream(boolean neverHide) {
        mNeverHideStream = neverHide;
    }

    /**
     * A locked container ignores drags; show() and hide() still work.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * Expands the stream. Without animation the state is only set, and the listener is not told;
     * streams shown that way (profile, phone) are not the one the listener's screen slides.
     */
    public void show(boolean animate) {
        if (animate) {
            animateTo(true);
        } else {
            cancelAnimation();
            mIsMoving = false;
            mExpanded = true;
            requestLayout();
        }
    }

    /**
     * Collapses the stream with an animation.
     */
    public void hide() {
        if (!mNeverHideStream) {
            animateTo(false);
        }
    }

    private boolean canUserDrag() {
        return isEnabled() && !mLocked && !mNeverHideStream && mMovingChild != null && mCollapsedOffset > 0;
    }

    // Layout
    // -------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMovingChild == null) {
            return;
        }
        int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int collapsedWidth = mMovingChild.getLayoutParams().width;
        if (collapsedWidth <= 0 || collapsedWidth > innerWidth) {
            collapsedWidth = innerWidth * 3 / 8;
        }
        mCollapsedOffset = Math.max(0, innerWidth - collapsedWidth);
        if (!mIsMoving) {
            mOffset = mExpanded ? 0 : mCollapsedOffset;
        }
        mOffset = Math.max(0, Math.min(mOffset, mCollapsedOffset));
        measureMovingChild(innerWidth, innerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutMovingChild();
    }

    private void measureMovingChild(int innerWidth, int innerHeight) {
        mMovingChild.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, innerWidth - mOffset), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY));
    }

    private void layoutMovingChild() {
        if (mMovingChild == null) {
            return;
        }
        int left = getPaddingLeft() + mOffset;
        int top = getPaddingTop();
        mMovingChild.layout(left, top, left + mMovingChild.getMeasuredWidth(),
                top + mMovingChild.getMeasuredHeight());
    }

    /**
     * Moves the stream's left edge while dragging or animating; the stream is resized to reach
     * the right edge.
     */
    private void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, mCollapsedOffset));
        if (mMovingChild != null) {
            measureMovingChild(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
            layoutMovingChild();
            invalidate();
        }
    }

    // Animation
    // -------------------------------------------

    private void animateTo(final boolean expand) {
        cancelAnimation();
        int target = expand ? 0 : mCollapsedOffset;
        if (getWidth() == 0 || mMovingChild == null || mOffset == target) {
            finishMove(expand);
            return;
        }
        mIsMoving = true;
        if (mListener != null) {
            // Whatever the stream uncovers has to be shown before it moves.
            mListener.onShareStreamSwiping();
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    mAnimator = null;
                    finishMove(expand);
                }
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void finishMove(boolean expand) {
        mIsMoving = false;
        mExpanded = expand;
        setOffset(expand ? 0 : mCollapsedOffset);
        if (mListener != null) {
            if (expand) {
                mListener.onShareStreamExpanded();
            } else {
                mListener.onShareStreamCollapsed();
            }
        }
    }

    // Touch
    // -------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canUserDrag()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        trackVelocity(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastX = mDownX;
            mIsBeingDragged = false;
            mUnableToDrag = !isOnStream(mDownX);
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mUnableToDrag) {
            checkDragStart(ev, true);
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canUserDrag()) {
            if (mIsBeingDragged) {
                // Locked or disabled in the middle of a drag: the stream settles where it is
                // closest to.
                animateTo(mOffset < mCollapsedOffset / 2);
                endDrag();
            }
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing in the stream took the touch. Outside the stream it is not ours either.
                if (!isOnStream(ev.getX())) {
                    return false;
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mIsBeingDragged = false;
                mUnableToDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && !mUnableToDrag) {
                    checkDragStart(ev, false);
                }
                if (mIsBeingDragged) {
                    float x = ev.getX();
                    int dx = (int) (x - mLastX);
                    mLastX += dx;
                    setOffset(mOffset + dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    boolean expand;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        expand = velocity < 0;
                    } else {
                        expand = mOffset < mCollapsedOffset / 2;
                    }
                    animateTo(expand);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    animateTo(mOffset < mCollapsedOffset / 2);
                }
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean isOnStream(float x) {
        return x >= getPaddingLeft() + mOffset;
    }

    /**
     * Starts a drag once the finger has moved sideways past the touch slop, toward a state the
     * stream is not in yet, and no view under the finger takes the drag itself.
     */
    private void checkDragStart(MotionEvent ev, boolean askChildren) {
        float x = ev.getX();
        float y = ev.getY();
        float dx = x - mDownX;
        float dy = y - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            boolean towardExpanded = dx < 0;
            if ((towardExpanded && mOffset <= 0) || (!towardExpanded && mOffset >= mCollapsedOffset)
                    || (askChildren && childCanDrag(this, (int) dx, (int) x, (int) y))) {
                mUnableToDrag = true;
                return;
            }
            mIsBeingDragged = true;
            mIsMoving = true;
            cancelAnimation();
            mLastX = x;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (mListener != null) {
                mListener.onShareStreamSwiping();
            }
        } else if (Math.abs(dy) > mTouchSlop) {
            // A vertical gesture belongs to the stream's list.
            mUnableToDrag = true;
        }
    }

    /**
     * Whether a view under (x, y), given in group's coordinates, takes a horizontal drag of dx.
     */
    private boolean childCanDrag(ViewGroup group, int dx, int x, int y) {
        int scrolledX = x + group.getScrollX();
        int scrolledY = y + group.getScrollY();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE
                    || scrolledX < child.getLeft() || scrolledX >= child.getRight()
                    || scrolledY < child.getTop() || scrolledY >= child.getBottom()) {
                continue;
            }
            int childX = scrolledX - child.getLeft();
            int childY = scrolledY - child.getTop();
            if (child instanceof IDragHandler && ((IDragHandler) child).canDrag(dx, childX, childY)) {
                return true;
            }
            if (child instanceof ViewGroup && childCanDrag((ViewGroup) child, dx, childX, childY)) {
                return true;
            }
        }
        return false;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Told about the stream's movement, e.g. to hide what the expanded stream covers.
     */
    public interface ShareStreamListener {
        /**
         * The stream has started to move.
         */
        public void onShareStreamSwiping();

        /**
         * The stream has come to rest collapsed.
         */
        public void onShareStreamCollapsed();

        /**
         * The stream has come to rest expanded.
         */
        public void onShareStreamExpanded();
    }
}
