/*
 * Lets the user write a comment on a share stream item, shown with the item author's name and
 * avatar. The item is read from the arguments bundle in onActivityCreated. post turns the typed
 * text into a comment row in the content provider. It then raises the item's comment count by one,
 * writes the item back, notifies an optional listener and closes. The confirmation dialog
 * callbacks either close the fragment or return focus to the message field.
 */
package com.lanrenix.share;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.ConfirmationDialog;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.User;
import com.dratetia.api.util.TextUtil;

import timber.log.Timber;

/**
 * Fragment allowing entry of a comment on a share stream item.
 */
public class ShareCommentPostFragment extends PostFragment implements ConfirmationDialog.ConfirmationDialogListener {

    private static final String TAG = "OC.ShareCommentPostFragment";
    public static final String SHARE_STREAM_ITEM_KEY = "com.lanrenix.shareStreamItemKey";
    private ShareStreamItem mShareStreamItem;
    private OnPostListener mPostListener;

    private TextView mCommentingToName;
    private AvatarView mCommentingToSmallAvatar;

    /**
     * Supply the required parameters for this fragment.
     * @return a built instance of ShareCommentPostFragment
     */
    public static ShareCommentPostFragment newInstance(Bundle args) {
        ShareCommentPostFragment f = new ShareCommentPostFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is handed to the superclass first. The two views are looked up in postView
        // only after that call, and mainView is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState,
                R.layout.frag_comment_post);

        mCommentingToName = (TextView) postView.findViewById(R.id.commenting_to_student);
        mCommentingToSmallAvatar = (AvatarView) postView.findViewById(R.id.small_avatar);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments no item is read, and neither setStyles nor setup runs. setStyles
        // dereferences the item, so it must only run once the item is set.
        if (getArguments() != null){
            mShareStreamItem = getArguments().getParcelable(SHARE_STREAM_ITEM_KEY);
            setStyles();
            setup();
        }
    }

    private void setStyles(){
        User author = mShareStreamItem.getAuthor();
        mCommentingToName.setText(TextUtil.fullname(
                getResources(),
                author.getFirstName(),
                author.getLastName()));

        // A null listener is passed, so the header avatar gets no listener.
        mCommentingToSmallAvatar.setPersonaIdAndListener(
                author.getAffinityId(),
                null
        );

    }

    /**
     * Create a ShareComment based on user input and store it to local storage.
     */
    @Override
    protected void post() {
        // The comment is tied to the item through the item's entry and blog ids, with mMe passed
        // as the author.
        ShareComment comment = ShareComment.createCommentPost(
                mMessageEditText.getText().toString(),mShareStreamItem.getEntryId(),
                mShareStreamItem.getBlogId(),
                mMe);

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = cr.insert(ShareComment.ShareCommentContract.CONTENT_URI, ShareComment.ShareCommentContract.getContentValues(comment));
        Timber.d("Comment saved : uri = " + uri);
        //update the share stream item
        mShareStreamItem.setCommentCount(mShareStreamItem.getCommentCount()+1);
        // The count is raised in memory and the whole item is inserted again with its dash-stream
        // cache flag kept, so the stored item carries the new count.
        cr.insert(ShareStreamItem.ShareStreamItemContract.CONTENT_URI,
                ShareStreamItem.ShareStreamItemContract.getContentValues(
                        mShareStreamItem, mShareStreamItem.isCachedFromDashStream()));
        // The listener is optional. It is called after both writes and before the fragment closes.
        if (mPostListener != null) {
            mPostListener.onPost();
        }
        dismiss();

    }

    @Override
    public void onDialogConfirm(DialogInterface dialog) {
        // Confirming closes the fragment. Cancelling keeps it open and puts focus back in the
        // message field.
        dismiss();
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        mMessageEditText.requestFocus();
    }

    public void setOnPostListener(OnPostListener listener) {
        mPostListener = listener;
    }

    public interface OnPostListener {
        public void onPost();
    }

}
