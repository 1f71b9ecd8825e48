package com.lanrenix.util.homecontainer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.lanrenix.R;

/**
 * The tablet home area: the menu pane on the left and the Sage pane filling the rest. The calendar
 * pane lies under the Sage pane, right of the menu. slideRight() moves the Sage pane right to
 * uncover the calendar; slideLeft() moves it back over it.
 * <p/>
 * The panes are the children holding R.id.menu_container, R.id.sage_container and
 * R.id.calendar_container. A pane whose layout width is set keeps it; otherwise the menu takes a
 * quarter of the width and the calendar half of the rest, so together they end where the collapsed
 * share stream (ShareStreamContainerView) begins. Other children are laid out as in a FrameLayout.
 */
public class HomeContainer extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;

    private View mMenuPane;
    private View mSagePane;
    private View mCalendarPane;
    private HomeContainerListener mListener;
    /**
     * True while the Sage pane covers the calendar, which is the starting state.
     */
    private boolean mIsSlideLeft = true;
    private ObjectAnimator mAnimator;

    public HomeContainer(Context context) {
        super(context);
    }

    public HomeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMenuPane = findPane(R.id.menu_container);
        mSagePane = findPane(R.id.sage_container);
        mCalendarPane = findPane(R.id.calendar_container);
        if (mSagePane != null && mCalendarPane != null) {
            // The Sage pane is drawn over the calendar and gets touches first.
            if (indexOfChild(mSagePane) < indexOfChild(mCalendarPane)) {
                bringChildToFront(mSagePane);
            }
            mCalendarPane.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the direct child that is or holds the view with the id.
     */
    private View findPane(int id) {
        View view = findViewById(id);
        while (view != null && view.getParent() != this) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return view;
    }

    public void setListener(HomeContainerListener listener) {
        mListener = listener;
    }

    public boolean isSlideLeft() {
        return mIsSlideLeft;
    }

    /**
     * Moves the Sage pane left, over the calendar.
     */
    public void slideLeft() {
        mIsSlideLeft = true;
        animateSagePane();
        if (mListener != null) {
            mListener.onSlideLeft();
        }
    }

    /**
     * Moves the Sage pane right, uncovering the calendar.
     */
    public void slideRight() {
        mIsSlideLeft = false;
        if (mCalendarPane != null) {
            mCalendarPane.setVisibility(View.VISIBLE);
        }
        animateSagePane();
        if (mListener != null) {
            mListener.onSlideRight();
        }
    }

    private void animateSagePane() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mSagePane == null) {
            return;
        }
        mAnimator = ObjectAnimator.ofFloat(mSagePane, "translationX", sageTranslation());
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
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
                    // The covered calendar is not drawn.
                    if (mIsSlideLeft && mCalendarPane != null) {
                        mCalendarPane.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        mAnimator.start();
    }

    private float sageTranslation() {
        return mIsSlideLeft || mCalendarPane == null ? 0 : mCalendarPane.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int menuWidth = paneWidth(mMenuPane, width / 4, width);
        int restWidth = width - menuWidth;
        measurePane(mMenuPane, menuWidth, height);
        measurePane(mSagePane, restWidth, height);
        measurePane(mCalendarPane, paneWidth(mCalendarPane, restWidth / 2, restWidth), height);
    }

    private int paneWidth(View pane, int defaultWidth, int maxWidth) {
        if (pane == null) {
            return 0;
        }
        int width = pane.getLayoutParams().width;
        return width > 0 ? Math.min(width, maxWidth) : defaultWidth;
    }

    private void measurePane(View pane, int width, int height) {
        if (pane != null) {
            pane.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int menuWidth = 0;
        if (mMenuPane != null) {
            menuWidth = mMenuPane.getMeasuredWidth();
            mMenuPane.layout(x, y, x + menuWidth, y + mMenuPane.getMeasuredHeight());
        }
        for (View pane : new View[] {mSagePane, mCalendarPane}) {
            if (pane != null) {
                pane.layout(x + menuWidth, y, x + menuWidth + pane.getMeasuredWidth(),
                        y + pane.getMeasuredHeight());
            }
        }
        if (mSagePane != null && mAnimator == null) {
            mSagePane.setTranslationX(sageTranslation());
        }
    }

    /**
     * Told when the Sage pane starts to slide.
     */
    public interface HomeContainerListener {
        public void onSlideLeft();

        public void onSlideRight();
    }
}
