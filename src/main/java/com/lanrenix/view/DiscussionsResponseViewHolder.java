package com.lanrenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * List row holding one cell (phone) or two side-by-side cells (tablet). The cells are kept so a
 * recycled row hands them back through getLeftView/getRightView for rebinding. A null cell keeps
 * the old view hidden in place, so the other cell stays half the row wide.
 */
public class DiscussionsResponseViewHolder extends LinearLayout {

    private View mLeftView;
    private View mRightView;

    public DiscussionsResponseViewHolder(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public DiscussionsResponseViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public DiscussionsResponseViewHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    /**
     * @return the left (or only) cell, null until one was attached
     */
    public View getLeftView() {
        return mLeftView;
    }

    /**
     * @return the right cell, null until one was attached
     */
    public View getRightView() {
        return mRightView;
    }

    /**
     * Shows one cell across the whole row.
     */
    public void attachSingleChildView(View view) {
        setWeightSum(-1f);
        mLeftView = place(mLeftView, view, 0,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mRightView != null) {
            mRightView.setVisibility(GONE);
        }
    }

    /**
     * Shows two cells, each half the row wide. right may be null (last row of an odd count).
     */
    public void attachChildViews(View left, View right) {
        setWeightSum(2f);
        mLeftView = place(mLeftView, left, 0, halfWidth());
        mRightView = place(mRightView, right, 1, halfWidth());
    }

    private static LayoutParams halfWidth() {
        return new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private View place(View current, View view, int index, LayoutParams lp) {
        if (view == null) {
            if (current != null) {
                current.setVisibility(INVISIBLE);
            }
            return current;
        }
        if (view != current) {
            if (current != null) {
                removeView(current);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, Math.min(index, getChildCount()), lp);
        } else {
            view.setLayoutParams(lp);
        }
        view.setVisibility(VISIBLE);
        return view;
    }
}
