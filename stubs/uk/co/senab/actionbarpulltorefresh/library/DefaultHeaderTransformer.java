// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Drives the header view of a PullToRefreshLayout: a text line (ptr_text) inside a content view
 * (ptr_content) and a progress bar (ptr_progress) that grows with the pull and animates while
 * refreshing. The progress bar sits over the bottom of the content view (style INSIDE) or right
 * below it (style OUTSIDE); that needs a RelativeLayout parent.
 */
public class DefaultHeaderTransformer {

    public static final int PROGRESS_BAR_STYLE_INSIDE = 0;
    public static final int PROGRESS_BAR_STYLE_OUTSIDE = 1;

    static final String TEXT_PULL = "Pull down to refresh\u2026";
    static final String TEXT_RELEASE = "Release to refresh";
    static final String TEXT_REFRESHING = "Loading\u2026";

    private View mHeaderView;
    private View mContentLayout;
    private TextView mHeaderTextView;
    private ProgressBar mHeaderProgressBar;

    private int mProgressBarStyle = PROGRESS_BAR_STYLE_OUTSIDE;
    private int mProgressBarHeight = -1;
    private int mProgressBarColor;
    private boolean mHasProgressBarColor;

    /**
     * Called once the header layout is inflated, before it is first shown.
     */
    public void onViewCreated(Activity activity, View headerView) {
        mHeaderView = headerView;
        mContentLayout = headerView.findViewById(idFor(activity, "ptr_content"));
        mHeaderTextView = (TextView) headerView.findViewById(idFor(activity, "ptr_text"));
        mHeaderProgressBar = (ProgressBar) headerView.findViewById(idFor(activity, "ptr_progress"));
        applyProgressBarStyle();
        applyProgressBarColor();
        onReset();
    }

    public void setProgressBarStyle(int style) {
        mProgressBarStyle = style;
        applyProgressBarStyle();
    }

    public void setProgressBarColor(int color) {
        mProgressBarColor = color;
        mHasProgressBarColor = true;
        applyProgressBarColor();
    }

    /**
     * @param height in pixels
     */
    public void setProgressBarHeight(int height) {
        mProgressBarHeight = height;
        applyProgressBarStyle();
    }

    /**
     * Back to the idle state: pull text, no progress.
     */
    public void onReset() {
        setText(TEXT_PULL);
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setScaleX(0f);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param percentagePulled 0..1 of the distance needed to refresh
     */
    public void onPulled(float percentagePulled) {
        setText(TEXT_PULL);
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setScaleX(percentagePulled);
        }
    }

    /**
     * The pull is long enough: letting go now refreshes.
     */
    public void onReleaseToRefresh() {
        setText(TEXT_RELEASE);
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setScaleX(1f);
        }
    }

    public void onRefreshStarted() {
        setText(TEXT_REFRESHING);
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setScaleX(1f);
            mHeaderProgressBar.setIndeterminate(true);
        }
    }

    /**
     * @return true when the header was hidden before
     */
    public boolean showHeaderView() {
        boolean changed = mHeaderView != null && mHeaderView.getVisibility() != View.VISIBLE;
        if (changed) {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        return changed;
    }

    /**
     * @return true when the header was shown before
     */
    public boolean hideHeaderView() {
        boolean changed = mHeaderView != null && mHeaderView.getVisibility() != View.GONE;
        if (changed) {
            mHeaderView.setVisibility(View.GONE);
        }
        return changed;
    }

    private void setText(String text) {
        if (mHeaderTextView != null) {
            mHeaderTextView.setText(text);
        }
    }

    private void applyProgressBarStyle() {
        if (mHeaderProgressBar == null) {
            return;
        }
        ViewGroup.LayoutParams lp = mHeaderProgressBar.getLayoutParams();
        if (lp == null) {
            return;
        }
        if (mProgressBarHeight >= 0) {
            lp.height = mProgressBarHeight;
        }
        if (lp instanceof RelativeLayout.LayoutParams && mContentLayout != null
                && mContentLayout.getId() != View.NO_ID) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            int contentId = mContentLayout.getId();
            if (mProgressBarStyle == PROGRESS_BAR_STYLE_INSIDE) {
                rlp.addRule(RelativeLayout.BELOW, 0);
                rlp.addRule(RelativeLayout.ALIGN_BOTTOM, contentId);
            } else {
                rlp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                rlp.addRule(RelativeLayout.BELOW, contentId);
            }
        }
        mHeaderProgressBar.setLayoutParams(lp);
    }

    private void applyProgressBarColor() {
        if (mHeaderProgressBar == null || !mHasProgressBarColor) {
            return;
        }
        if (mHeaderProgressBar instanceof SmoothProgressBar) {
            ((SmoothProgressBar) mHeaderProgressBar).setSmoothProgressDrawableColor(mProgressBarColor);
        } else {
            Drawable d = mHeaderProgressBar.getIndeterminateDrawable();
            if (d != null) {
                d.setColorFilter(mProgressBarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The header ids belong to the app's resources, so they are looked up by name.
     */
    private static int idFor(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
