package com.lanrenix.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.ShareMediaUtil;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.view.AvatarView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.tackmobile.sheets.ISheetListener;

/**
 * The share stream item inflated layout,
 */
class ShareStreamItemView extends RelativeLayout implements ShareCommentPostFragment.OnPostListener {
    /**
     * Fragment tag for the comment dialog; it is used to find and remove an existing dialog so
     * only one is shown at a time.
     */
    private static final String POST_DIALOG_TAG = "com.lanrenix.share.CommentDetailFragment#PostDialog";

    private ShareStreamVO mShareStreamVO;
    private Context mContext;

    public TextView titleTextView;
    public TextView authorTextView;
    public TextView detailTextView;
    private TextView detailViewCommentCount;
    public TextView contentTextView;

    public AvatarView avatarView;
    /**
     * Whether the detail layout is used for this item
     */
    private boolean mIsDetailView = false;
    /**
     * Image used to show the media in the list
     */
    public ImageView mediaImageView;
    /**
     * Progress spinner used while the media is loading
     */
    public ProgressBar loadingIndicator;
    /**
     * Button overlaid on top of the media to indicate playback
     */
    public ImageView videoPlayImageView;
    /**
     * Container used for the media image. It is used to set the aspect ratio of the image view
     * to a preset value
     */
    public RelativeLayout mediaImageContainer;
    public LinearLayout mediaFileContainer;
    /**
     * Shows the amount of comments attributed to this post
     */
    public TextView commentCount;
    /**
     * Hook to the comment button for this share stream item
     */
    public Button commentButton;
    /**
     * Listener for the attachment click events
     */
    private AttachmentView.AttachmentClickListener listener;
    private Fragment mParentFragment; // parent fragment, used to show the dialog fragment

    /**
     * isDetailView must be stored before init() runs, because init() picks the layout to inflate
     * from it.
     */
    public ShareStreamItemView(Context context, boolean isDetailView) {
        super(context);
        mIsDetailView = isDetailView;
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // inflate the appropriate layout for the item
        LayoutInflater.from(mContext).inflate(mIsDetailView ? R.layout.item_share_stream_details : R.layout.item_share_stream,
                this, true);

        // save off the references to all fields for quick reference
        this.avatarView = (AvatarView)findViewById(R.id.avatar_view);
        this.authorTextView = (TextView)findViewById(R.id.share_author);
        this.detailTextView = (TextView)findViewById(R.id.share_details);
        this.titleTextView = (TextView)findViewById(R.id.share_title);
        this.contentTextView = (TextView)findViewById(R.id.share_content);
        this.mediaImageView = (ImageView)findViewById(R.id.media_image_view);
        this.loadingIndicator = (ProgressBar)findViewById(R.id.loading_indicator);
        this.mediaImageContainer = (RelativeLayout)findViewById(R.id.media_image_container);
        this.mediaFileContainer = (LinearLayout) findViewById(R.id.attachment_container);
        this.videoPlayImageView = (ImageView)findViewById(R.id.video_play_view);
        this.commentCount = (TextView)findViewById(R.id.comment_count);
        this.detailViewCommentCount = (TextView) findViewById(R.id.list_count_text);
        this.commentButton = (Button)findViewById(R.id.commentButton);

        // Only one of the two layouts is expected to contain the comment button, so findViewById
        // can return null here.
        if (commentButton != null) {
            commentButton.setOnClickListener(new OnClickListener() { // shows the comment dialog fragment

                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View v) {

                    Bundle args = new Bundle();
                    // The item is read when the button is clicked, so
                    // setShareStreamItemAndListeners must have bound an item before any click.
                    args.putParcelable("com.lanrenix.shareStreamItemKey", mShareStreamVO.item);

                    // Requires this view to be created with a FragmentActivity context; any other
                    // context fails this cast.
                    FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Any dialog still showing under the same tag is removed in the same
                    // transaction that adds the new one.
                    Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);

                    ShareCommentPostFragment frag = ShareCommentPostFragment.newInstance(args);
                    // The target is whatever setParentFrag last stored, and it receives
                    // REQUEST_CODE_POST.
                    frag.setTargetFragment(mParentFragment, PostFragment.REQUEST_CODE_POST);
                    // The dialog calls back onPost() so this row can refresh its comment label.
                    frag.setOnPostListener(ShareStreamItemView.this);
                    frag.show(ft, POST_DIALOG_TAG);
                }
            });
        }

        videoPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The chooser lets the user pick which app opens the media URL.
                intent.setData(Uri.parse(mShareStreamVO.mediaUrl));
                mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.open_with)));
            }
        });

        mediaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only images with a non-empty URL open the photo viewer; video playback goes
                // through the play overlay instead.
                if (mShareStreamVO.mediaType == Media.MediaType.IMAGE
                        && mShareStreamVO.mediaUrl != null
                        && !mShareStreamVO.mediaUrl.isEmpty()) {
                    Intent intent = new Intent(mContext, ShareStreamPhotoActivity.class);
                    intent.putExtra(ShareStreamPhotoActivity.PHOTO_URL_KEY, mShareStreamVO.mediaUrl);

                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Set the parent fragment reference for this item, dialog fragments are contained directly within an activity or fragment
     *
     * @param parentFrag fragment containing this item view
     */
    public void setParentFrag(Fragment parentFrag) {
        this.mParentFragment = parentFrag;
    }

    /**
     * set the new share stream item in this view
     * @param streamItem {@link ShareStreamVO} containing the data for this view
     * @param sheetListener prepopulated sheet listener
     * @param listener listener for the attachment view
     */
    public void setShareStreamItemAndListeners(ShareStreamVO streamItem, ISheetListener sheetListener, AttachmentView.AttachmentClickListener listener) {
        // cheap compare to see if large objects need to be actually compared.
        if (mShareStreamVO == streamItem) {
            return;
        }

        // set the field reference
        mShareStreamVO = streamItem;
        // Kept for attachment clicks, which are handled later in setAttachments.
        this.listener = listener;

        // begin initializing the TextView
        // set our data values
        authorTextView.setText(streamItem.authorFullName);
        detailTextView.setText(streamItem.details);

        // if we have a title, display the title, otherwise make this gone
        titleTextView.setVisibility(TextUtils.isEmpty(streamItem.title) ? View.GONE : View.VISIBLE);

        // set the title
        titleTextView.setText(streamItem.title);

        // set the content
        contentTextView.setText(streamItem.content);

        if (commentButton != null) {
            // An item still uploading shows the uploading text and hides the comment button.
            // commentCount is assumed present whenever commentButton is.
            commentCount.setText(streamItem.isDirty ? getResources().getString(R.string.uploading) : streamItem.comment);
            commentButton.setVisibility(streamItem.isDirty ? View.GONE : View.VISIBLE);
        }
        // With no author name the avatar is not rebound and is hidden instead.
        if (!TextUtils.isEmpty(mShareStreamVO.authorFullName)) {
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setPersonaIdAndListener(streamItem.personaId, sheetListener);
        } else {
            avatarView.setVisibility(View.INVISIBLE);
        }

        // initially set the media container to gone.
        mediaImageContainer.setVisibility(View.GONE);
        // All media views are reset first because a reused row may have shown a different media
        // type before.
        mediaFileContainer.setVisibility(GONE);
        videoPlayImageView.setVisibility(View.GONE);

        // Media is shown only when the item carries media; mediaType then decides whether it
        // appears as an attachment, an image or a video thumbnail.
        if (mShareStreamVO.item != null
                && mShareStreamVO.item.getMedia() != null) {
            switch (mShareStreamVO.mediaType) {
                case FILE:
                    setAttachments(mShareStreamVO.item.getMedia());
                    break;
                case IMAGE:
                    mediaImageContainer.setVisibility(View.VISIBLE);
                    ShareMediaUtil.asyncLoadShareMedia(mShareStreamVO.mediaUrl,
                            mediaImageView,
                            loadingIndicator,
                            false,
                            null);
                    break;
                case VIDEO:
                    mediaImageContainer.setVisibility(View.VISIBLE);
                    // Videos load their thumbnail rather than the media URL, and the play overlay
                    // is handed to the loader together with the true flag.
                    ShareMediaUtil.asyncLoadShareMedia(mShareStreamVO.videoThumbnailUrl,
                            mediaImageView,
                            loadingIndicator,
                            true,
                            videoPlayImageView);
                    break;
                default:
                    mediaImageContainer.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Shows the given attachment in the attachment container
     *
     * @param attachment a single attachment
     */
    public void setAttachments(Media attachment) {
        // The container is cleared before adding so rebinding never stacks attachments; a null
        // attachment leaves it visible but empty.
        mediaFileContainer.setVisibility(View.VISIBLE);
        mediaFileContainer.removeAllViews();
        if (attachment != null) {
            AttachmentView attachmentView = new AttachmentView(getContext());
            attachmentView.setAttachment(attachment, attachment.getFilename());
            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttachmentView view = (AttachmentView) v;
                    // Uses the listener stored by the most recent setShareStreamItemAndListeners
                    // call.
                    listener.onAttachmentViewClicked(view);
                }
            });
            mediaFileContainer.addView(attachmentView, 0);
        }
    }


    /**
     * Sets the number of comments shown in the detail view, empty when there are none
     *
     * @param count number of comments total
     */
    public void setDetailCommentCount(int count) {
        // For example, a count of 3 selects the plural form and fills in 3; a count of 0 is
        // blanked below instead of showing a zero label.
        CharSequence commentCount = getResources().getQuantityString(R.plurals.comments_count, count, count);
        if (count == 0) {
            commentCount = "";
        }
        detailViewCommentCount.setText(commentCount);
    }

    @Override
    public void onPost() {
        // The rebuilt label is also stored on the item's value object, so the next binding of that
        // object shows the updated count.
        ShareStreamItem item = mShareStreamVO.item;
        Spanned updatedButtonLabel = ShareStreamVO.buildCommentString(item, getResources());
        mShareStreamVO.comment = updatedButtonLabel;
        if (commentCount != null) {
            commentCount.setText(updatedButtonLabel);
        }
    }
}
