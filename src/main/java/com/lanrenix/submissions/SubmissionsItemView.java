/*
 * A list row that shows either a section header or a submission title for one SubmissionsVO,
 * inflating its own layout when constructed. The adapter reuses instances, so setDropboxBasket
 * resets both text views before applying the new item's cell type.
 */
package com.lanrenix.submissions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.vo.SubmissionsVO;

public class SubmissionsItemView extends RelativeLayout {

    static final String TAG = "SubmissionsItemView";

    private SubmissionsVO submissionsVO;
    private TextView mTitleTextView;
    private TextView mSeparatorText;

    private Boolean mIsLast = false;

    public SubmissionsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public SubmissionsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SubmissionsItemView(Context context) {
        super(context);
        setup();
    }

    @Override
    protected void onAttachedToWindow() {
	super.onAttachedToWindow();
    }

    private void setup() {
        inflate(getContext(), R.layout.view_submissions_item, this);
        mTitleTextView = (TextView) findViewById(R.id.submission_item_title);
        mSeparatorText = (TextView) findViewById(R.id.submission_item_separator);
    }

    public void reset() {
        mTitleTextView.setText("");
        mSeparatorText.setVisibility(VISIBLE);
        mTitleTextView.setVisibility(VISIBLE);
    }

    public void setDropboxBasket(SubmissionsVO basket) {
        // Binding the same object again is skipped, so recycling a row for the item it already
        // shows does no work.
        if (submissionsVO == basket) {
            return;
        }
        // A previous bind may have hidden either text view, so visibility is restored before
        // choosing again.
        reset();

        submissionsVO = basket;
        // cell type 0 is a section header
        if (submissionsVO.cellType == SubmissionsVO.STATE_HEADER_CELL) {
            mTitleTextView.setVisibility(GONE);
            mSeparatorText.setText(submissionsVO.headerTitle);
        } else {
            mSeparatorText.setVisibility(GONE);
            submissionsVO.getDropboxBasket();
            mTitleTextView.setText(submissionsVO.getTitle());
        }

    }

    /**
     * Stores the flag and requests a redraw.
     */
    public void setIsLast(boolean last) {
        mIsLast = last;
        invalidate();
    }

}
