/*
 * Shows one discussion response as a row in an indented tree and loads that response's attachments
 * when the row is expanded. A caller wires click, post, attachment and sheet listeners, then binds
 * data with setResponseVO. Binding cancels any earlier attachment download and applies the
 * expanded or collapsed state. It then fills the author, date, body and reply count, and sets the
 * left indent from the response's depth. Expanding a row first reads attachments from local
 * storage and starts a background downloader only if none were found and none were fetched before.
 * It also marks the response read and lowers the parent topic's unread count.
 */
package com.lanrenix.discussions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.TreeSpacer;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.ResponseCount;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.loader.DiscussionAttachmentListDownloader;
import com.dratetia.api.util.LogUtils;
import com.tackmobile.sheets.ISheetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Also acts as the callback for the attachment list downloader, so finished downloads come back to
 * this row through onAttachmentListLoaded.
 */
public class DiscussionResponseTreeItemView extends FrameLayout implements DiscussionAttachmentListDownloader.DiscussionAttachmentListDownloadListener {
    private static final String TAG = LogUtils.makeLogTag(DiscussionResponseTreeItemView.class);
    /**
     * Depth caps for indentation, so deep replies stop moving right once they reach the cap;
     * phones get the smaller cap.
     */
    private static final int MAX_INDENT_LEVEL_TABLET = 43;
    private static final int MAX_INDENT_LEVEL_PHONE = 13;

    /**
     * The pattern gives the full English month name, the day without padding and a four-digit
     * year; a single formatter is shared by every instance.
     */
    final static String DATE_FORMAT = "MMMM d, yyyy";
    final static SimpleDateFormat sDateFormat = new SimpleDateFormat(
            DATE_FORMAT, Locale.US);

    private Context mContext;

    /**
     * Width in pixels of one indent level, read from a dimension resource in init.
     */
    private float mLevelIndent;

    private TextView author;
    private TextView date;
    private TextView content;
    private TextView childCount;
    private View unreadIndicator;
    private AvatarView avatar;
    /**
     * Read once when the view is created and handed to each attachment downloader this row starts.
     */
    private String authToken;
    private LinearLayout mAttachmentContainer;
    private TreeSpacer mSpacer;
    private ContentResolver mCR;

    private RelativeLayout container;
    private ImageButton postButton;
    private ResponseVO mResponseVO;
    private ISheetListener mSheetListener;
    private View.OnClickListener mExternalClickListener;
    private View.OnClickListener mExternalPostClickListener;
    private AttachmentView.AttachmentClickListener mListener;
    private boolean mIsPhoneMode;

    private DiscussionAttachmentListDownloader mDownloader;
    private ArrayList<DiscussionResponseAttachment> mAttachments;


    /**
     * Attached to the inner container; it forwards the click with this whole row as the view
     * argument rather than the container.
     */
    View.OnClickListener mInternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (mExternalClickListener != null) {
                mExternalClickListener.onClick(DiscussionResponseTreeItemView.this);
            }
        }
    };


    View.OnClickListener mInternalPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (mExternalPostClickListener != null) {
                mExternalPostClickListener.onClick(DiscussionResponseTreeItemView.this);
            }
        }
    };

    public DiscussionResponseTreeItemView(final Context context) {
        super(context);
        init(context);
    }

    public DiscussionResponseTreeItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Runs from both constructors before inflation finishes, so the fields set here are ready
     * before any binding.
     */
    private void init(final Context context) {
        mContext = context;

        final Resources res = context.getResources();

        mLevelIndent = res.getDimension(R.dimen.discussions_response_level_indent);

        final PearsonAccountManager pam = PearsonAccountManager.get();
        authToken = pam.findAuthToken(mContext);
        mCR = mContext.getContentResolver();
        // The cast requires the view to be built with an Activity context; any other context
        // throws ClassCastException.
        mIsPhoneMode = OCUtil.isPhoneMode((Activity) mContext);
    }


    /**
     * Child views are looked up only after inflation, so setResponseVO must not be called before
     * this runs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (RelativeLayout) findViewById(R.id.container);
        unreadIndicator = findViewById(R.id.unread_indicator);
        avatar = (AvatarView) findViewById(R.id.avatar);
        author = (TextView) findViewById(R.id.tree_author_text);
        date = (TextView) findViewById(R.id.tree_date_text);
        childCount = (TextView) findViewById(R.id.tree_child_count);
        content = (TextView) findViewById(R.id.tree_content_text);
        postButton = (ImageButton) findViewById(R.id.post_button);
        mAttachmentContainer = (LinearLayout) findViewById(R.id.attachment_container);
        mSpacer = (TreeSpacer) findViewById(R.id.spacer);

        if (container != null) {
            container.setOnClickListener(mInternalClickListener);
        }
        if (postButton != null) {
            postButton.setOnClickListener(mInternalPostClickListener);
        }
    }

    /**
     * Overridden to keep the listener instead of attaching it to this frame, so only taps on the
     * inner container reach it.
     */
    @Override
    public void setOnClickListener(android.view.View.OnClickListener l) {
        mExternalClickListener = l;
    }

    public void setPostClickListener(android.view.View.OnClickListener l) {
        mExternalPostClickListener = l;
    }

    public void setAttachmentClickListener(AttachmentView.AttachmentClickListener l) {
        mListener = l;
    }

    public void setSheetListener(ISheetListener listener) {
        mSheetListener = listener;
    }

    /**
     * Clears what the previous binding left behind, so a reused row never shows old attachments or
     * gets a late callback from an old download.
     */
    private void reset() {
        mAttachments = null;
        mAttachmentContainer.removeAllViews();
        if (mDownloader != null) {
            mDownloader.cancel(true);
            mDownloader = null;
        }
    }

    public ResponseVO getResponseVO() {
        return mResponseVO;
    }

    /**
     * The response must be non-null, since its author, date and description are read without
     * checks.
     */
    public void setResponseVO(final ResponseVO responseVO) {
        reset();
        mResponseVO = responseVO;
        // This must follow the assignment above because it reads mResponseVO. For an expanded row
        // it also marks the response read before the unread check at the end of this method.
        handleExpansion();

        final Resources res = getResources();
        final DiscussionResponse response = mResponseVO.response;
        final User user = response.getAuthor();
        // With no author the name is blank and the avatar keeps whatever it held before.
        final String fullname = user != null ? res.getString(R.string.fullname, user.getFirstName(), user.getLastName()) : "";
        // The posted date is passed to Date as epoch milliseconds.
        final String datePosted = sDateFormat.format(new Date(response.getPostedDate()));
        final CharSequence description = Html.fromHtml(response.getDescription());


        if (user != null) {
            avatar.setPersonaIdAndListener(user.getPersonaId(), mSheetListener);
        }
        author.setText(fullname);
        date.setText(datePosted);
        content.setText(description);
        childCount.setText(String.valueOf(mResponseVO.totalResponses));
        childCount.setVisibility(mResponseVO.totalResponses > 0 ? View.VISIBLE : View.INVISIBLE);

        // Example on a phone: level 3 gives min(3, 13) - 1 = 2, and level 20 gives min(20, 13) - 1
        // = 12.
        int responseLevel = Math.min(mResponseVO.level, mIsPhoneMode ? MAX_INDENT_LEVEL_PHONE : MAX_INDENT_LEVEL_TABLET) - 1;


        // Continuing the example: level 3 gives (2 - 1) times one indent, and level 2 gives zero
        // indent.
        final int indent = (int) ((responseLevel - 1) * mLevelIndent);

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        lp.setMargins(indent, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        container.setLayoutParams(lp);

        // The spacer is kept as wide as the container's left margin.
        mSpacer.getLayoutParams().width = indent;

        if (responseVO.response.isMarkedAsRead()) {
            unreadIndicator.setVisibility(View.INVISIBLE);
        } else {
            unreadIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapsed rows hide the body, clear attachment views and keep the post button's space
     * (INVISIBLE, not GONE) so the layout does not shift.
     */
    private void handleExpansion() {
        if (mResponseVO.expanded) {
            content.setVisibility(View.VISIBLE);
            postButton.setVisibility(View.VISIBLE);
            handleLoadingAttachments();

            handleUnread();

        } else {
            mAttachmentContainer.removeAllViews();
            content.setVisibility(View.GONE);
            postButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The local query runs on the calling thread. A download starts only when no attachments are
     * stored locally, none were fetched before and no downloader is running yet.
     */
    private void handleLoadingAttachments() {

        mAttachments = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.blockingGetAttachmentsForResponse(
                mContext,
                mResponseVO.response.getCourseId(),
                mResponseVO.response.getThreadId(),
                mResponseVO.response.getTopicId(),
                mResponseVO.response.getId()
        );

        // A stored empty list still triggers the download unless an earlier fetch recorded
        // hasFetchedAttachments.
        if ((mAttachments == null || mAttachments.isEmpty()) && !mResponseVO.hasFetchedAttachments) {
            //execute downloader
            if (mDownloader == null) {
                mDownloader = new DiscussionAttachmentListDownloader(mContext, authToken, DiscussionResponseTreeItemView.this);
                mDownloader.execute(mResponseVO.response);
            }
        } else {
            setAttachments(mAttachments);
        }

    }

    /**
     * Does nothing for a response that is already read, so expanding the same row again does not
     * lower the topic count a second time.
     */
    private void handleUnread() {
        final DiscussionResponse response = mResponseVO.response;
        if (!response.isMarkedAsRead()) {
            response.setMarkedAsRead(true);
            // The dirty flag marks the read state as changed locally, so it is stored along with
            // the row.
            response.setDirtyReadStatus(true);

            final String courseId = String.valueOf(response.getCourseId());
            final String threadId = String.valueOf(response.getThreadId());
            final String topicId = String.valueOf(response.getTopicId());

            final ContentValues contentValues = DiscussionResponse.DiscussionResponseContract.getContentValues(response);
            final Uri contentUri = DiscussionResponse.DiscussionResponseContract.buildContentUri(courseId, threadId, topicId);
            // Writes the updated response back through the content provider under its course,
            // thread and topic URI.
            mCR.insert(contentUri, contentValues);

            //decrement corresponding topic unread indicator
            final UserDiscussionTopic topic = UserDiscussionTopic.UserDiscussionTopicContract.blockingGetTopic(getContext(), courseId, topicId);
            if (topic != null) {
                final ResponseCount counts = topic.getChildResponseCounts();
                // Example: a topic with 4 unread responses is saved with 3.
                final long unreadResponses = counts.getUnreadResponseCount() - 1;
                counts.setUnreadResponseCount(unreadResponses);
                topic.setChildResponseCounts(counts);

                final ContentValues topicContentValues = UserDiscussionTopic.UserDiscussionTopicContract.getContentValues(topic, Long.parseLong(courseId));
                final Uri topicContentUri = UserDiscussionTopic.UserDiscussionTopicContract.CONTENT_URI;
                mCR.insert(topicContentUri, topicContentValues);
            }
        }
    }

    /**
     * Called with local results or with the downloader's result.
     */
    public void setAttachments(ArrayList<DiscussionResponseAttachment> attachments) {
        // A null result leaves the flag false, so the next expansion tries the download again. An
        // empty list counts as fetched, so no further download is made.
        mResponseVO.hasFetchedAttachments = (attachments != null);

        if (attachments != null && !attachments.isEmpty()) {
            mAttachmentContainer.removeAllViews();
            for (DiscussionResponseAttachment attachment : attachments) {
                final AttachmentView attachmentView = new AttachmentView(getContext());
                attachmentView.setAttachment(attachment, attachment.getName());
                attachmentView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AttachmentView attachmentView = (AttachmentView) view;
                        Timber.d("Discussions attachment clicked :" + ((DiscussionResponseAttachment) attachmentView.getAttachment()).getName());
                        // The attachment listener must be set before the user taps an attachment,
                        // because it is called without a null check.
                        mListener.onAttachmentViewClicked(attachmentView);
                    }
                });

                // Each view is inserted at its attachment's position in the list, so the order on
                // screen follows the list order.
                mAttachmentContainer.addView(attachmentView, attachments.indexOf(attachment));

            }

        }
    }

    /**
     * Delivers the downloaded list to setAttachments.
     */
    @Override
    public void onAttachmentListLoaded(ArrayList<DiscussionResponseAttachment> result) {
        setAttachments(result);
    }
}
