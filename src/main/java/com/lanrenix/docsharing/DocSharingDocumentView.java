/*
 * A list row that displays one DocSharingDocument: its file name, size, description, submitter
 * name and friendly upload date, a file-type icon chosen from the file name's extension, and an
 * icon showing whether it is shared with the instructor only. Every constructor inflates the row
 * layout into this view and caches the child views, and setDocument then fills them.
 */
package com.lanrenix.docsharing;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.FileUtils.FileUtils;
import com.lanrenix.util.OCUtil;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.util.DateUtil;

public class DocSharingDocumentView extends RelativeLayout {
	private DocSharingDocument mDocument;
	private ImageView mFileTypeImage;
	private ImageView mSharedWithImage;
	private TextView mTitleTextView;
	private TextView mAuthorTextView;
	private TextView mDateTextView;
	private TextView mDescriptionTextView;
	private TextView mDocumentSizeTextView;

	public DocSharingDocumentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public DocSharingDocumentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public DocSharingDocumentView(Context context) {
		super(context);
		setup();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	private void setup() {
		View.inflate(getContext(), R.layout.item_doc_sharing_document, this);
		mTitleTextView = (TextView) findViewById(R.id.document_title);
		mFileTypeImage = (ImageView) findViewById(R.id.document_type_image);
		mAuthorTextView = (TextView) findViewById(R.id.document_author);
		// The author line is made bold while keeping whatever typeface the layout gave it.
		mAuthorTextView.setTypeface(mAuthorTextView.getTypeface(),
				Typeface.BOLD);
		mDateTextView = (TextView) findViewById(R.id.document_date);
		mDescriptionTextView = (TextView) findViewById(R.id.document_description);
		mDocumentSizeTextView = (TextView) findViewById(R.id.document_size);
		mSharedWithImage = (ImageView) findViewById(R.id.share_with);
	}

	/**
	 * Clears every field and the held document, so the next setDocument call rebinds fully
	 * whatever document it gets.
	 */
	public void reset() {
		mTitleTextView.setText("");
		mFileTypeImage.setImageDrawable(null);
		mAuthorTextView.setText("");
		mDateTextView.setText("");
		mDescriptionTextView.setText("");
		mDocumentSizeTextView.setText("");
		mSharedWithImage.setImageDrawable(null);
		mDocument = null;
	}

	public void setDocument(DocSharingDocument doc) {
		// This is an identity check: passing the same object again does nothing, which avoids
		// rebinding when a list reuses a row for the same item, while a different object is always
		// rebound.
		if (mDocument != doc) {
			reset();
			mDocument = doc;
			mTitleTextView.setText(doc.getFileName());
			mDocumentSizeTextView.setText(FileUtils
					.getFormattedByteCount(doc.getFileSize()));
			mDescriptionTextView.setText(doc.getFileDescription());
			mAuthorTextView.setText(doc.getSubmitter().getName());
			mDateTextView.setText(getResources().getString(
					R.string.space_dot_space)
					+ DateUtil.getSubmissionsFriendlyDate(doc.getUploadedTime()));
			int imageId = OCUtil.getIconForExtension(OCUtil
					.getExtensionFromFileName(doc.getFileName()));
			// An id of 0 or less means no icon matched; INVISIBLE keeps the icon's space, so the
			// row layout does not shift.
			if (imageId > 0) {
				mFileTypeImage.setVisibility(View.VISIBLE);
				mFileTypeImage.setImageResource(imageId);
			} else {
				mFileTypeImage.setVisibility(View.INVISIBLE);
			}

			// Instructor-only documents get the instructor icon and all others get the student
			// icon.
			mSharedWithImage.setImageDrawable(mDocument
					.getIsSharedWithInstructorOnly() ? getResources()
					.getDrawable(R.drawable.course_content_instructor)
					: getResources().getDrawable(
							R.drawable.course_content_student));

		}
	}
}
