/*
 * Composes a new dropbox message for a basket passed in the fragment arguments, optionally with
 * one attachment, and writes both to the content provider. The basket is read in
 * onActivityCreated, so post relies on that having run. post builds the message first because its
 * course, basket and message ids key the attachment URI, then inserts the message, reports the
 * posted result to the target fragment and closes.
 */
package com.lanrenix.submissions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrenix.R;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.ConfirmationDialog;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.data.DropboxBasket;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.util.LogUtils;

import timber.log.Timber;

public class SubmissionsPostFragment extends PostFragment implements ConfirmationDialog.ConfirmationDialogListener {

    private static final String TAG = LogUtils.makeLogTag(SubmissionsPostFragment.class);
    public static final String SUBMISSION_DROPBOX_BASKET_KEY = "com.lanrenix.submissionDropboxBasketKey";

    private DropboxBasket mDropboxBasket;

	/**
	 * A null bundle becomes an empty one so getArguments is never null; the basket is then null if
	 * its key is absent.
	 */
	public static SubmissionsPostFragment newInstance(Bundle args) {
		SubmissionsPostFragment f = new SubmissionsPostFragment();
		f.setArguments(args == null ? new Bundle() : args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The superclass inflates the given layout; this method returns the inherited mainView
		// field.
		super.onCreateView(inflater, container, savedInstanceState, R.layout.view_submissions_post);
		return mainView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The basket is read before setup so it is available when posting.
        mDropboxBasket = getArguments().getParcelable(SUBMISSION_DROPBOX_BASKET_KEY);
        setup();
    }

    @Override
    protected void post() {
        // Create the Dropbox Message
        DropboxMessage message = DropboxMessage.createDropboxMessageForPost(mMessageEditText.getText().toString(), mMe, mDropboxBasket);

        ContentResolver cr = getActivity().getContentResolver();
        // Create Attachment Entities
        if (selectedAttachmentView.hasAttachment()) {
            String attachmentName = selectedAttachmentView.getFileName();
            // The picked file is copied into a local cache and the attachment stores that local
            // URI instead of the picked one.
            Uri localAttachmentUri = AttachmentsUtil.cacheFileLocally(getActivity(), selectedAttachmentView.getFileUri(), attachmentName);
            DropboxAttachment attachment = DropboxAttachment.createAttachment(attachmentName, localAttachmentUri);

            // Attachment rows are keyed by the new message's id, which is why the message is
            // created before them.
            Uri attachUri = DropboxAttachment.DropboxAttachmentContract.contentUriForCourse(message.getParentCourseId(), message.getParentBasketId(), message.getId());
            ContentValues attachValues = DropboxAttachment.DropboxAttachmentContract.getContentValues(attachment, message.getParentCourseId(), message.getParentBasketId(), message.getId());
            Uri attachmentInsertUri = cr.insert(attachUri, attachValues);
            Timber.d("Saved Submissions Attachment: " + attachmentInsertUri.getLastPathSegment());
        }

        // Save the message
        Uri uri = DropboxMessage.DropboxMessageContract.contentUriForCourse(message.getParentCourseId(), message.getParentBasketId());
        ContentValues values = DropboxMessage.DropboxMessageContract.getContentValues(message, message.getParentCourseId(), message.getParentBasketId());
        cr.insert(uri, values);

        // Notify the target fragment
        getTargetFragment().onActivityResult(REQUEST_CODE_POST,
                RESULT_CODE_POSTED,
                null);
        // Closes the fragment only after both inserts and the notification.
        dismiss();
    }

}
