package com.lanrenix.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.view.AvatarView;
import com.tackmobile.sheets.ISheetListener;

/**
 * The share stream discussion post item inflated layout,
 */
public class ShareStreamTopicItemView extends FrameLayout {

    /**
     * Every topic item is measured to this fixed width.
     */
    private static final int WIDTH_ID = R.dimen.share_stream_topic_response_width;
    private ShareStreamVO.ShareStreamPostVO mPostVO;
    TextView authorTextView;
    TextView titleTextView;
    TextView dateTextView;
    TextView contentTextView;
    AvatarView avatarView;
    private TopicItemViewListener mViewListener;
    private final int mScaledWidth;

    public ShareStreamTopicItemView(Context context) {
        super(context);

        mScaledWidth = context.getResources().getDimensionPixelSize(WIDTH_ID);

        // inflate the appropriate layout for the item
        LayoutInflater.from(context).inflate(R.layout.item_share_stream_discussion_post, this, true);

        // save off the references to all fields for quick reference
        this.avatarView = (AvatarView)findViewById(R.id.avatar_view);
        this.avatarView.setFocusable(true);
        // The avatar handles its own clicks, so tapping it does not trigger this item's click
        // listener.
        this.avatarView.setOnClickListener(avatarView);
        this.authorTextView = (TextView)findViewById(R.id.author_text_view);
        this.titleTextView = (TextView)findViewById(R.id.post_title);
        this.dateTextView = (TextView)findViewById(R.id.post_date);
        this.contentTextView = (TextView)findViewById(R.id.post_content);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener is set, including after the view is
                // detached.
                if (mViewListener != null ) {
                    mViewListener.onTopicItemClicked(mPostVO);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mScaledWidth, MeasureSpec.getSize(heightMeasureSpec));
        // we need to call super's on measure, that way we can align child views
        super.onMeasure(MeasureSpec.makeMeasureSpec(mScaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing these on detach also means that binding the same value object after reattaching
        // runs in full.
        mPostVO = null;
        mViewListener = null;
    }

    /**
     * sets the share stream post item in this view
     * @param postVO {@link ShareStreamVO.ShareStreamPostVO} containing the data for this view
     * @param sheetListener prepopulated sheet listener
     * @param viewListener listener for clicks on this item
     */
    public void setShareStreamPostVO(ShareStreamVO.ShareStreamPostVO postVO, ISheetListener sheetListener, TopicItemViewListener viewListener) {
        // cheap compare to see if large objects need to be actually compared.
        if (mPostVO == postVO) {
            return;
        }

        // set the field reference
        mPostVO = postVO;
        mViewListener = viewListener;

        avatarView.setPersonaIdAndListener(postVO.personaId, sheetListener);
        authorTextView.setText(postVO.authorFullName);
        titleTextView.setText(postVO.title);
        dateTextView.setText(postVO.postDate);
        contentTextView.setText(postVO.content);
    }

    /**
     * Notified with the bound post when the item itself is clicked.
     */
    public interface TopicItemViewListener {
        public void onTopicItemClicked(ShareStreamVO.ShareStreamPostVO vo);
    }

}
