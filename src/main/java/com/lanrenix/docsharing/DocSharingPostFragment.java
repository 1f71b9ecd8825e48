/*
 * Builds a doc-sharing post from a message of at most 200 trimmed characters plus a required file
 * attachment, and writes it through a ContentResolver insert. The inherited PostFragment supplies
 * the message field, post and attachment buttons and attachment view, and this subclass adds a
 * remaining-character counter and two audience buttons. Text edits, attachment removal and
 * displayPostView all re-run configurePostButton, so posting stays disabled until the text and the
 * attachment are valid. The category read from the arguments supplies the course and category ids
 * that post() needs, and setup() runs only when that category is present.
 */
package com.lanrenix.docsharing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.ConfirmationDialog;
import com.lanrenix.view.PostAttachmentView;
import com.dratetia.api.data.DocSharingCategory;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DocSharingPostFragment extends PostFragment implements ConfirmationDialog.ConfirmationDialogListener {

    private static final String TAG = LogUtils.makeLogTag(DocSharingPostFragment.class);

    private DocSharingCategory mCategory;
    private TextView mCharacterCount;
    private Button mInstructorOnlyButton;
    private Button mEntireClassButton;


    /**
     * A null args is swapped for an empty Bundle, so getArguments() in onActivityCreated is not
     * null for fragments built here.
     */
    public static DocSharingPostFragment newInstance(Bundle args) {
        DocSharingPostFragment frag = new DocSharingPostFragment();
        frag.setArguments(args == null ? new Bundle() : args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call comes first because the lookups below read the inherited postView,
        // and the method returns the inherited mainView.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.view_doc_sharing_post);

        mCharacterCount = (TextView) postView.findViewById(R.id.characters_remaining);
        mInstructorOnlyButton = (Button) postView.findViewById(R.id.instructor_button);
        mEntireClassButton = (Button) postView.findViewById(R.id.entire_class_button);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The category is read as a Parcelable under the key "categoryId". Without it setup() is
        // skipped, and post() has no course or category ids to use.
        mCategory = getArguments().getParcelable("categoryId");
        if (mCategory != null) {
            setup();
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        // One watcher keeps both the post button and the counter in step with the message text,
        // and only afterTextChanged does any work.
        final TextWatcher postButtonTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                configurePostButton();

                // posts are limited to 200 characters
                int characterCount = s.toString().trim().length();
                // Leading and trailing spaces are not counted. "  hi  " trims to 2 and leaves 198.
                // 205 characters leave -5, which shows in dark red and also disables posting
                // through configurePostButton.
                int characterCountRemaining = 200 - characterCount;
                mCharacterCount.setText(String.valueOf(characterCountRemaining));

                int textColor = characterCountRemaining >= 0 ?
                        getResources().getColor(R.color.black) :
                        getResources().getColor(R.color.dark_red);
                mCharacterCount.setTextColor(textColor);
            }
        };

        mMessageEditText.addTextChangedListener(postButtonTextWatcher);
        // The watcher is called once by hand so the counter and the button reflect any text
        // already in the field.
        postButtonTextWatcher.afterTextChanged(mMessageEditText.getText());

        // Each click hides the tapped button and shows the other one. post() sends true as its
        // last flag when the instructor-only button is the visible one.
        mInstructorOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstructorOnlyButton.setVisibility(View.GONE);
                mEntireClassButton.setVisibility(View.VISIBLE);
            }
        });

        mEntireClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEntireClassButton.setVisibility(View.GONE);
                mInstructorOnlyButton.setVisibility(View.VISIBLE);
            }
        });

        selectedAttachmentView.setListener(new PostAttachmentView.RemoveAttachmentListener() {
            @Override
            public void onAttachmentRemoved() {
                // Dynamically determine the layout so that attachment button, if visible,
                // or selectedAttachmentView, if visible, does not push the character count
                // text view outside the screen
                displayPostView();
            }
        });
    }

    /**
     * Posting is enabled only when the trimmed text has 1 to 200 characters and an attachment is
     * selected. For example, 150 characters with no attachment stays disabled.
     */
    private void configurePostButton() {
        int characterCount = mMessageEditText.getText().toString().trim().length();
        int characterCountRemaining = 200 - characterCount;

        mPostButton.setEnabled(characterCount > 0 &&
                characterCountRemaining >= 0 &&
                selectedAttachmentView.hasAttachment());
    }

    @Override
    protected void displayPostView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (selectedAttachmentView.hasAttachment()) {
            mAttachmentButton.setVisibility(View.GONE);
            selectedAttachmentView.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.LEFT_OF, selectedAttachmentView.getId());
        } else {
            mAttachmentButton.setVisibility(View.VISIBLE);
            selectedAttachmentView.setVisibility(View.GONE);
            params.addRule(RelativeLayout.LEFT_OF, mAttachmentButton.getId());
        }

        mCharacterCount.setLayoutParams(params);

        ((ViewGroup) mainView).removeAllViews();
        ((ViewGroup) mainView).addView(postView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // mainView is rebuilt to hold only postView, which drops any attachment selector that was
        // showing, and the inherited flag is cleared to match. The post button is then re-checked
        // because the attachment may have changed.
        isShowingAttachmentSelector = false;

        configurePostButton();
    }

    @Override
    protected void post() {
        // Without an attachment nothing happens and the fragment stays open.
        if (selectedAttachmentView.hasAttachment()) {
            ContentResolver resolver = getActivity().getContentResolver();
            String fileName = selectedAttachmentView.getFileName();
            // The attachment is copied to a local cache first. The URI of that copy is the one
            // opened here and stored in the document.
            Uri fileLocation = AttachmentsUtil.cacheFileLocally(getActivity(), selectedAttachmentView.getFileUri(), fileName);
            try {

                InputStream inputStream = resolver.openInputStream(fileLocation);
                String authorName = TextUtil.fullname(getResources(), mMe);

                // The stream's available() count is passed as the size argument.
                DocSharingDocument document = DocSharingDocument.createDocSharingDocumentForPost(
                        mMessageEditText.getText().toString(),
                        authorName,
                        mCategory.getCourseId(),
                        mCategory.getId(),
                        fileName,
                        fileLocation,
                        inputStream.available(),
                        mInstructorOnlyButton.getVisibility() == View.VISIBLE);

                Uri uri = DocSharingDocument.DocSharingDocumentContract.contentUriForCourse(
                        mCategory.getCourseId(), mCategory.getId());
                ContentValues values = DocSharingDocument.DocSharingDocumentContract.getContentValues(
                        document, mCategory.getCourseId(), mCategory.getId());
                // The insert targets the URI for this course and category, and the stream is
                // closed only after the insert returns.
                resolver.insert(uri, values);
                inputStream.close();

            } catch (final FileNotFoundException e) {
                // Open and read failures are logged and show a generic attachment error, then
                // return early without dismissing.
                LogUtils.LOGE(TAG, "Could not open attachment for posting", e);
                displayError(R.string.attach_error_unknown);
                return;
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Could not read attachment for posting", e);
                displayError(R.string.attach_error_unknown);
                return;
            }

            // Only a successful insert reaches this point. The target fragment is sent
            // REQUEST_CODE_POST with RESULT_CODE_POSTED, and then this fragment dismisses itself.
            getTargetFragment().onActivityResult(REQUEST_CODE_POST, RESULT_CODE_POSTED, null);
            this.dismiss();
        }
    }
}
