package com.lanrenix.share;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.discussions.DiscussionsResponseTreeFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The share stream row of a threaded discussion topic: course, topic title, post count and the
 * topic's posts in a horizontal list. A click on a post opens its response tree; a click elsewhere
 * on the row is a list item click.
 */
class ShareStreamItemTopicView extends RelativeLayout implements
        ShareStreamTopicItemView.TopicItemViewListener {

    private ShareStreamVO mShareStreamVO;
    private ISheetListener mSheetListener;
    private boolean mClickAvatar;

    private final TextView mCourseTextView;
    private final TextView mTitleTextView;
    private final TextView mPostCountTextView;
    private final ShareStreamTopicListView mPostListView;
    private final PostsAdapter mPostsAdapter = new PostsAdapter();
    private final int mPostWidth;

    public ShareStreamItemTopicView(Context context, boolean isPhoneMode) {
        super(context);
        mPostWidth = context.getResources().getDimensionPixelSize(R.dimen.share_stream_topic_response_width);

        LayoutInflater.from(context).inflate(R.layout.item_share_stream_topic, this, true);
        // The posts handle their own clicks; the row itself stays clickable as a list item.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        mCourseTextView = (TextView)findViewById(R.id.share_topic_course);
        mTitleTextView = (TextView)findViewById(R.id.share_topic_title);
        mPostCountTextView = (TextView)findViewById(R.id.share_topic_post_count);
        mPostListView = (ShareStreamTopicListView)findViewById(R.id.share_topic_posts);

        // On phone the stream is a page of a view pager, which must hold still while the posts are
        // swiped.
        if (isPhoneMode && context instanceof ShareStreamTopicListView.Callback) {
            mPostListView.setCallback((ShareStreamTopicListView.Callback)context);
        }
    }

    /**
     * Shows the topic group.
     * @param item {@link ShareStreamVO} of a threaded discussion topic
     * @param sheetListener listener that opens the sheets
     * @param clickAvatar whether a post's avatar opens the author's profile
     */
    public void setShareStreamItems(ShareStreamVO item, ISheetListener sheetListener, boolean clickAvatar) {
        mSheetListener = sheetListener;
        mClickAvatar = clickAvatar;

        if (mShareStreamVO == item) {
            // Same topic: the posts are bound again in place, keeping the scroll position.
            mPostsAdapter.notifyDataSetChanged();
            return;
        }
        mShareStreamVO = item;

        mCourseTextView.setText(item.courseTitle);
        mCourseTextView.setVisibility(TextUtils.isEmpty(item.courseTitle) ? View.GONE : View.VISIBLE);
        mTitleTextView.setText(item.title);
        mPostCountTextView.setText(item.postCountText);

        mPostsAdapter.setPosts(item.posts);
        // Setting the adapter again scrolls a reused row back to its first post.
        mPostListView.setAdapter(mPostsAdapter);
    }

    @Override
    public void onTopicItemClicked(ShareStreamVO.ShareStreamPostVO vo) {
        if (mSheetListener == null || vo == null) {
            return;
        }
        long responseId;
        try {
            responseId = Long.parseLong(vo.getCleanId());
        } catch (NumberFormatException e) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("responseCourseId", vo.courseId);
        args.putLong("responseThreadId", vo.threadId);
        args.putLong("responseTopicId", vo.topicId);
        args.putLong("responseId", responseId);
        mSheetListener.addSheetFragment(new SheetDescriptor(DiscussionsResponseTreeFragment.class, args));
    }

    private class PostsAdapter extends BaseAdapter {

        private List<ShareStreamVO.ShareStreamPostVO> mPosts = new ArrayList<ShareStreamVO.ShareStreamPostVO>();

        void setPosts(List<ShareStreamVO.ShareStreamPostVO> posts) {
            mPosts = posts != null ? posts : new ArrayList<ShareStreamVO.ShareStreamPostVO>();
        }

        @Override
        public int getCount() {
            return mPosts.size();
        }

        @Override
        public ShareStreamVO.ShareStreamPostVO getItem(int position) {
            return mPosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareStreamTopicItemView itemView;
            if (convertView instanceof ShareStreamTopicItemView) {
                itemView = (ShareStreamTopicItemView)convertView;
            } else {
                itemView = new ShareStreamTopicItemView(getContext());
                // Each post has the same fixed width and the full height of the list.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(mPostWidth,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            itemView.setShareStreamPostVO(getItem(position), mClickAvatar ? mSheetListener : null,
                    ShareStreamItemTopicView.this);
            return itemView;
        }
    }
}
