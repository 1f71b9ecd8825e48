/*
 * Renders one dropbox message: the author's avatar and name, a friendly date, the HTML comment
 * body and a column of attachment views. setMessage clears earlier content, fills the fields and
 * then moves the attachment container below either the comment or the date, depending on whether a
 * comment exists. Callers set the sheet listener before setMessage, because the avatar receives
 * mListener at bind time, and set the attachment listener before any attachment is clicked.
 */
package com.lanrenix.submissions;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetListener;

import java.util.List;

public class SubmissionsMessageView extends RelativeLayout {

	private static final String TAG = LogUtils.makeLogTag(SubmissionsMessageView.class);

	private AvatarView avatarView;
	private TextView titleDateTextView;
	private TextView titleTextView;
	private TextView messageTextView;
	private LinearLayout attachmentContainer;
	private AttachmentView.AttachmentClickListener listener;
	private boolean mMeIsInstructor;
	private DropboxMessage mMessage;
	private ISheetListener mListener;
	private ImageView gradeView;

	public SubmissionsMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public SubmissionsMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SubmissionsMessageView(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_submissions_message_item, this,
				true);
		avatarView = (AvatarView) findViewById(R.id.avatar_image);
		titleTextView = (TextView) findViewById(R.id.message_title_text);
		titleDateTextView = (TextView) findViewById(R.id.message_title_date_text);
		messageTextView = (TextView) findViewById(R.id.message_message_text);
		attachmentContainer = (LinearLayout) findViewById(R.id.attachment_container);
		gradeView = (ImageView) findViewById(R.id.grade_image);
	}

	public void setAttachmentListener(AttachmentView.AttachmentClickListener listener) {
		this.listener = listener;
	}

	public void setUserIsInstructor() {
		mMeIsInstructor = true;
	}

	/**
	 * Clears text, attachments and the bound message; visibility and the title are reapplied by
	 * setMessage.
	 */
	public void reset() {
		titleDateTextView.setText("");
		messageTextView.setText("");
		attachmentContainer.removeAllViews();
		mMessage = null;
	}

	public void setSheetListener(ISheetListener listener) {
		mListener = listener;
	}

	/**
	 * A null message leaves the view in its cleared state.
	 */
	public void setMessage(DropboxMessage message) {
		reset();
		mMessage = message;
		if (mMessage != null) {
			avatarView.setPersonaIdAndListener(mMessage.getAuthor().getPersonaId(), mListener);
			String authorName = TextUtil.fullname(getResources(), mMessage.getAuthor());
			titleTextView.setText(authorName);
			titleDateTextView.setText(DateUtil
					.getGradebookFriendlyDate(mMessage.getDate()));
			// A null comment becomes an empty string before Html.fromHtml turns the markup into
			// styled text.
			messageTextView.setText(Html.fromHtml(mMessage.getComments() == null ? "" : mMessage.getComments()));

            if (mMessage.getIsDirty()) {
            }

			if (mMeIsInstructor) {
				gradeView.setVisibility(GONE);
				messageTextView.setVisibility(VISIBLE);
				avatarView.setVisibility(VISIBLE);
				titleTextView.setTextAppearance(getContext(), R.style.Text_Submissions_Message_Title);
			} else {
				gradeView.setVisibility(GONE);
				messageTextView.setVisibility(VISIBLE);
				avatarView.setVisibility(VISIBLE);
				titleTextView.setTextAppearance(getContext(), R.style.Text_Submissions_Message_Title);
			}

			// The default places attachments below the comment text; the next call moves them
			// below the date when the comment is empty, so each bind ends with one anchor.
			setMessageCommentVisibilityDefault();
			setMessageCommentVisibility();
		}
	}

	public DropboxMessage getMessage() {
		return mMessage;
	}

	/**
	 * Clearing first means repeated calls replace the attachments instead of adding to them.
	 */
	public void setAttachments(List<DropboxAttachment> attachments) {
		attachmentContainer.removeAllViews();

		if (attachments != null && !attachments.isEmpty()) {
			for (DropboxAttachment attachment : attachments) {
				AttachmentView attachmentView = new AttachmentView(getContext());
				attachmentView.setAttachment(attachment, attachment.getName());
				attachmentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AttachmentView view = (AttachmentView) v;
						// Uses the listener from setAttachmentListener at click time.
						listener.onAttachmentViewClicked(view);
					}
				});
				// Each view is inserted at its attachment's position in the given list.
				attachmentContainer.addView(attachmentView, attachments.indexOf(attachment));
			}
		}
	}

	// hide the comment text when empty and place the attachments below the date instead
	private void setMessageCommentVisibility() {
		if (mMessage == null || TextUtils.isEmpty(mMessage.getComments())) {
			messageTextView.setVisibility(GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachmentContainer.getLayoutParams();
			// addRule with BELOW replaces the earlier anchor set by
			// setMessageCommentVisibilityDefault.
			params.addRule(RelativeLayout.BELOW, R.id.message_title_date_text);
			attachmentContainer.setLayoutParams(params);
		}
	}

	private void setMessageCommentVisibilityDefault() {
		messageTextView.setVisibility(VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachmentContainer.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.message_message_text);
		attachmentContainer.setLayoutParams(params);
	}
}
