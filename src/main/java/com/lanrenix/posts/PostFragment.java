/*
 * Base dialog for writing a post with a message and an optional attachment. A single container,
 * mainView, holds either the post view or the attachment selector, and displayPostView and
 * displayAttachmentSelector swap between them and record which one is showing. A subclass supplies
 * the post layout through the four-argument onCreateView, then calls setup(), and overrides post()
 * to send. Attachments come back from pickers or the camera through onActivityResult, which passes
 * them to attachFile or attachCameraPicture. The message, attachment URI, visible view and camera
 * photo path are saved on recreation and restored in onCreateView and onActivityCreated.
 */
package com.lanrenix.posts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanrenix.R;
import com.lanrenix.util.FileUtils.FileUtils;
import com.lanrenix.util.attachment.AttachmentTypeAdapter;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.ConfirmationDialog;
import com.lanrenix.view.PostAttachmentView;
import com.dratetia.api.data.User;
import com.dratetia.api.util.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * A DialogFragment for posting comments that allows the user to take actions like selecting an
 * attachment.
 */
public class PostFragment extends DialogFragment implements ConfirmationDialog.ConfirmationDialogListener {
    public static final String TAG = LogUtils.makeLogTag(PostFragment.class);

    public static final int REQUEST_CODE_POST = 100;

    public static final int RESULT_CODE_POSTED = 200;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
     * attach the returned content.
     */
    public static final int SELECT_FILE = 2;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back during view
     * creation.
     */
    private static final String KEY_MESSAGE = "_keyMessage";

    private static final String CURRENT_PHOTO = "current_photo_path";

    public EditText mMessageEditText;

    public Button mCancelButton;

    public Button mAttachmentCancelButton;

    public Button mPostButton;

    public View postView;

    public View attachmentSelectorView;

    public ImageButton mAttachmentButton;

    public PostAttachmentView selectedAttachmentView;

    /**
     * True while mainView holds the attachment selector. Cancel handling, setup() and saved state
     * all read it.
     */
    public boolean isShowingAttachmentSelector;

    public View mainView;

    public GridView attachmentGridView;

    public User mMe;

    /**
     * Absolute path of the file the camera was told to write to. It is kept in saved state because
     * the camera result can arrive after the fragment is recreated.
     */
    public String mCurrentPhotoPath;


    public static PostFragment newInstance(Bundle args) {
        PostFragment fragment = new PostFragment();
        // A null bundle is replaced with an empty one, so getArguments() never returns null for
        // this fragment.
        if (args == null) {
            args = new Bundle();
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.OpenClassDialog);
        // Together with setCanceledOnTouchOutside(false) and the key listener, this sends every
        // way of closing the dialog through handleCancelClick.
        setCancelable(false);
    }


    public static final String IS_ATTACHMENT_VIEW_VISIBLE = "_isAttachmentViewVisible";

    public static final String FILE_ATTACHMENT_URL = "file_attachment_url";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedAttachmentView is expected to be non-null here; onActivityCreated creates a
        // detached fallback when the layout lacks one.
        Uri fileUri = selectedAttachmentView.getFileUri();
        if (fileUri != null) {
            outState.putParcelable(FILE_ATTACHMENT_URL,
                    selectedAttachmentView.getFileUri());
        }

        outState.putBoolean(IS_ATTACHMENT_VIEW_VISIBLE, isShowingAttachmentSelector);
        outState.putString(KEY_MESSAGE, mMessageEditText.getText().toString());
        outState.putString(CURRENT_PHOTO, mCurrentPhotoPath);

    }

    public static final int TAKE_PICTURE = 3;

    /**
     * The extra layout id means the framework never calls this directly. A subclass's onCreateView
     * must call it and return its result.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState, int customPostViewId) {
        super.onCreateView(inflater, container, savedInstanceState);

        Uri savedAttachmentUri = null;

        if (savedInstanceState != null) {
            savedAttachmentUri = savedInstanceState.getParcelable(FILE_ATTACHMENT_URL);
            // The restored flag is only stored here. setup() later uses it to pick which view to
            // show again.
            isShowingAttachmentSelector = savedInstanceState.getBoolean(IS_ATTACHMENT_VIEW_VISIBLE, false);
            mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO);
        }

        mainView = inflater.inflate(R.layout.frag_submissions_post, container, false);
        // The selector and post views are inflated without a parent so the display methods can
        // swap them in and out of mainView.
        attachmentSelectorView = inflater.inflate(R.layout.view_submissions_post_attachment_selector, null);

        postView = inflater.inflate(customPostViewId, null);

        mPostButton = (Button) postView.findViewById(R.id.button_post);

        mCancelButton = (Button) postView.findViewById(R.id.button_cancel);

        mAttachmentCancelButton = (Button) attachmentSelectorView.findViewById(R.id.button_cancel);

        mMessageEditText = (EditText) postView.findViewById(R.id.post_message_edit);

        mAttachmentButton = (ImageButton) postView.findViewById(R.id.post_attachment_image);
        selectedAttachmentView = (PostAttachmentView) postView.findViewById(R.id.attachment_view);
        // A restored attachment URI is applied only when the custom layout contains an attachment
        // view.
        if (selectedAttachmentView != null && savedAttachmentUri != null) {
            selectedAttachmentView.setUri(savedAttachmentUri);
        }


        //GRID
        attachmentGridView = (GridView) attachmentSelectorView.findViewById(R.id.attachment_type_gridview);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMe = getActivity().getIntent().getParcelableExtra("user.userKey");

        getDialog().setCanceledOnTouchOutside(false);

        if (attachmentGridView != null) {
            attachmentGridView.setAdapter(new AttachmentTypeAdapter(getActivity(), attachmentGridView));
        }

        if (selectedAttachmentView == null) {
            // A fallback that is not placed in the layout, so the hasAttachment and getFileUri
            // calls elsewhere always have a target.
            selectedAttachmentView = new PostAttachmentView(getActivity());
        }

        if (savedInstanceState != null) {
            // If there was a message being edited, re-enter it when restoring this activity.
            String messageText = savedInstanceState.getString(KEY_MESSAGE);
            // A null or empty saved message becomes "", so the field is always reset to a definite
            // value.
            if (TextUtils.isEmpty(messageText)) {
                messageText = "";
            }
            mMessageEditText.setText(messageText);
        }

        if (selectedAttachmentView != null) {
            selectedAttachmentView.setListener(new PostAttachmentView.RemoveAttachmentListener() {
                @Override
                public void onAttachmentRemoved() {
                    onAttachmentStateChange();
                }
            });
        }

        // The back key acts like the cancel button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Acting only on ACTION_UP handles a back press once rather than on both down and
                // up. Returning true consumes it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    handleCancelClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Sets up the buttons and shows either the attachment selector or the post view.
     */
    protected void setup() {
        // Listeners must be attached first, because the text watcher sets the post button's
        // initial enabled state.
        setupButtons();

        if (isShowingAttachmentSelector) {
            displayAttachmentSelector();
        } else {
            displayPostView();
        }
    }

    /**
     * Called when the attachment state has been changed (attachment or removed). Fragments that extend
     * this class should override to utilize this callback.
     */
    protected void onAttachmentStateChange() {
    }

    protected void setupButtons() {
        if (attachmentGridView != null) {
            attachmentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    // Each grid item is an attachment type, and each type leads to its own picker,
                    // the camera, or straight back to the post view.
                    switch ((AttachmentTypeAdapter.AttachmentType) parent.getItemAtPosition(position)) {
                        case CHOOSE_IMAGE:
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                            break;
                        case TAKE_IMAGE:
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            try {
                                // The output file is created before the camera starts. Its path is
                                // stored so attachCameraPicture can find the image later. If
                                // creation fails, an error is shown and the camera is not
                                // launched.
                                File file = AttachmentsUtil.savePhotoFile(getResources());
                                mCurrentPhotoPath = file.getAbsolutePath();
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            } catch (IOException ex) {
                                displayError(R.string.attach_error_unknown);
                                break;
                            }

                            startActivityForResult(Intent.createChooser(intent, "Select Camera"), TAKE_PICTURE);
                            break;
                        case CHOOSE_FILE:
                            intent = FileUtils.createGetContentIntent();
                            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                            break;
                        case NO_ATTACHMENT:
                            displayPostView();
                            break;

                    }
                }
            });
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel action based on current input
                handleCancelClick();
            }
        });

        if (mAttachmentCancelButton != null) {
            mAttachmentCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel action based on current input
                    handleCancelClick();
                }
            });
        }

        // The post button is found by id inside itself, which yields the same button that gets the
        // click listener.
        mPostButton.findViewById(R.id.button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing needed
            }

            @Override
            public void afterTextChanged(Editable s) {
                // posting is only enabled if the text is not blank
                mPostButton.setEnabled(s.toString().trim().length() > 0);
            }
        };
        mMessageEditText.addTextChangedListener(watcher);
        // Running the watcher once by hand sets the button state for text that is already present,
        // such as a restored message, before any edit fires it.
        watcher.afterTextChanged(mMessageEditText.getText());

        if (mAttachmentButton != null) {
            mAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAttachmentSelector();
                }
            });
        }
    }


    /**
     * Handle a cancel click. If the user has entered text, or attached a file, confirm
     * the discard decision.
     */
    protected void handleCancelClick() {
        // Discard dialog logic
        boolean discard = true;
        // This check does not trim, so a message of only spaces still counts as content and
        // triggers the discard prompt.
        boolean hasComment = !TextUtils.isEmpty(mMessageEditText.getText());

        boolean attachmentToDiscard = selectedAttachmentView.hasAttachment();
        // From the selector, cancel just returns to the post view and never closes the dialog.
        if (isShowingAttachmentSelector) {
            // canceled from the attachment selector, go back to the post view
            displayPostView();
        } else {
            // canceled from the post view, handle discard
            if (hasComment || attachmentToDiscard) {
                // display a "discard changes" dialog
                discard = false;
                // With text "hi" and no attachment, the prompt appears. onDialogConfirm then
                // dismisses the dialog, and onDialogCancel returns focus to the message field.
                ConfirmationDialog.show(getActivity(), R.string.confirmation_dialog_msg_discard, R.string.confirmation_dialog_yes, R.string.confirmation_dialog_no, PostFragment.this);
            }
            // With an empty message and no attachment, discard stays true and the dialog closes at
            // once.
            if (discard) {
                dismiss();
            }
        }
    }

    /**
     * Show the attachment selector view.
     */
    protected void displayAttachmentSelector() {
        // attachmentGridView must be non-null here, unlike in setupButtons, which guards against
        // null.
        attachmentGridView.requestFocus();
        ((ViewGroup) mainView).removeAllViews();
        ((ViewGroup) mainView).
                addView(attachmentSelectorView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Updating the flag after the swap keeps cancel handling and saved state in step with what
        // is on screen.
        isShowingAttachmentSelector = true;
    }

    /**
     * Show the post view.
     */
    protected void displayPostView() {
        ((ViewGroup) mainView).removeAllViews();
        ((ViewGroup) mainView).addView(postView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isShowingAttachmentSelector = false;
    }

    /**
     * Sub-classes should override to send the post.
     */
    protected void post() {
        // default empty implementation
    }

    /**
     * Attach a file at a given URI to this post.
     */
    public void attachFile(Uri fileUri) {
        // Checks run in order: missing URI, then size through the content resolver. Only a URI
        // that passes both is attached.
        if (fileUri == null) {
            displayError(R.string.attach_error_unknown);
        } else if (AttachmentsUtil.exceedsMaxFileSize(fileUri, getActivity().getContentResolver(), getMaxAttachmentSize())) {
            displayError(getAttachmentSizeErrorMessageId());
        } else {
            selectedAttachmentView.setUri(fileUri);
            // The URI is set before the callback so an overriding subclass sees the new
            // attachment.
            onAttachmentStateChange();
            displayPostView();
        }
    }

    /**
     * Attach the image file that was saved by the camera.
     */
    public void attachCameraPicture() {
        // The path comes from mCurrentPhotoPath as set when the camera was launched, or as
        // restored from saved state.
        File file = new File(mCurrentPhotoPath); // recreate from stored absolute path
        if (file.exists()) {
            // Builds a file-scheme URI from the absolute path for the size check and the
            // attachment view.
            Uri fileUri = new Uri.Builder().scheme("file").path(file.getAbsolutePath()).build();
            if (AttachmentsUtil.exceedsMaxAttachmentSize(fileUri, getActivity(), getMaxAttachmentSize())) {
                displayError(getAttachmentSizeErrorMessageId());
            } else {
                selectedAttachmentView.setUri(fileUri);
                onAttachmentStateChange();
                // Rotation and the gallery update run only after the image passes the size check
                // and is attached.
                AttachmentsUtil.rotateImageIfNeeded(mCurrentPhotoPath);
                AttachmentsUtil.galleryAddPic(mCurrentPhotoPath, getActivity());
                displayPostView();
            }
        } else {
            displayError(R.string.attach_error_unknown);
        }
    }

    /**
     * Get the maximum size of a file attachment in bytes for this post fragment. Fragments that extend
     * this class should override to utilize this callback.
     */
    protected int getMaxAttachmentSize() {
        // 20 × 1024 × 1024 = 20971520 bytes. Subclasses can override this to change the limit used
        // by both attach methods.
        return 20971520;
    }

    /**
     * Get the string resource id for a "file too large" error message.
     */
    protected int getAttachmentSizeErrorMessageId() {
        return R.string.attach_error_max_file_size;
    }

    public void displayError(int errorMessageId) {
        Toast toast = Toast.makeText(getActivity(), errorMessageId, Toast.LENGTH_LONG);
        // The toast is centred vertically so it shows over the dialog.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static final int SELECT_PICTURE = 1;

    /**
     * Receive a file attachment of some type, and then attach it to the post.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK shows an error, including the user backing out of a
        // picker.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE:
                case SELECT_FILE:
                    // A picker result with no data intent is ignored silently, with no error
                    // shown.
                    if (data != null) {
                        attachFile(data.getData());
                    }
                    break;
                case TAKE_PICTURE:
                    attachCameraPicture();
                    break;
                default:
                    // An unrecognised request code counts as an attachment failure.
                    displayError(R.string.attach_error_unknown);
                    break;
            }
        } else {
            displayError(R.string.attach_error_unknown);
        }
    }

    @Override
    public void onDialogConfirm(DialogInterface dialog) {
        // Called from the discard prompt shown by handleCancelClick; confirming closes the dialog
        // and drops the input.
        dismiss();
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        mMessageEditText.requestFocus();
    }
}
