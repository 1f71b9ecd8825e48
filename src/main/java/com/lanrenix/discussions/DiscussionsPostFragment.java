/*
 * Shows a dialog for writing either a response to a discussion topic or a reply to an existing
 * response; which one depends on which parcelable the arguments carry. onActivityCreated reads the
 * arguments, picks the post type, adjusts the views in setStyles, restores a saved title and
 * attachment, then calls setup(). The post button starts a PostTask. The task builds the response
 * off the main thread and, through the activity's ContentResolver, stores it, any attachment and
 * the topic's raised response counts. It then hands the response to the target fragment and
 * dismisses the instance held in the static currentInstance field.
 */
package com.lanrenix.discussions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.ConfirmationDialog;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.ResponseCount;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.util.TextUtil;

public class DiscussionsPostFragment extends PostFragment implements ConfirmationDialog.ConfirmationDialogListener{

    private static final String TAG = "OC.DiscussionsPostFragment";
    
    /**
     * Selects which fields are shown, which fields must be non-blank before posting, and where
     * PostTask takes its ids from.
     */
    private enum PostType {
        DISCUSSION_TOPIC,
        DISCUSSION_RESPONSE
    }
    
    /**
     * Argument key for the topic being answered; if this key's value is present, the dialog is in
     * topic mode.
     */
    public static final String DISCUSSION_TOPIC_KEY = "com.lanrenix.discussionTopicKey";
    /**
     * Argument key for the response being replied to; PostTask also uses it as the extra name for
     * the new response in the result intent.
     */
    public static final String DISCUSSION_RESPONSE_KEY = "com.lanrenix.discussionResponseKey";
    /**
     * Saved-state key for the title field, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String KEY_MESSAGE_TITLE = "_keyMessageTitle";

    /**
     * In topic mode this is non-null, and setStyles and PostTask dereference it.
     */
    private UserDiscussionTopic mDiscussionTopic;
    /**
     * Read in every mode but used only in response mode, where setStyles and PostTask dereference
     * it without a null check.
     */
    private DiscussionResponse mDiscussionResponse;
    
    private TextView mRespondingToName;
    private View mRespondingToLabel;
    private AvatarView mRespondingToAvatar;
    private EditText mTitleText;
    private ProgressBar mLoadingIndicator;
    private TextView mDialogTitle;
    
    private PostType mPostType;
    private RelativeLayout titleTextContainer;

    /**
     * The caller must put a topic or a response under the keys above; with null arguments,
     * onActivityCreated sets none of the fields and skips setup().
     */
    public static DiscussionsPostFragment newInstance(Bundle args) {
        DiscussionsPostFragment instance = new DiscussionsPostFragment();
        instance.setArguments(args);
        return instance;
    }

    // Tracks the currently shown instance so the post task can dismiss it.
    private static DialogFragment currentInstance = null;
    /**
     * Returns whichever instance last ran onCreate, or null once an instance has been destroyed.
     */
    private static DialogFragment getCurrentInstance() {
    	return currentInstance;
    }
    
    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	// Lets PostTask.onPostExecute dismiss the live instance instead of the one that created
    	// the task.
    	currentInstance = this;
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Clearing the field makes onPostExecute skip the dismiss when the task finishes after
    	// destruction.
    	currentInstance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call must fill postView and mainView, because the lookups below read postView
        // and the method returns mainView.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.view_discussions_post);

        mLoadingIndicator = (ProgressBar)postView.findViewById(R.id.progressBar);
        titleTextContainer = (RelativeLayout) postView.findViewById(R.id.post_title_edits_container);
        mTitleText = (EditText) postView.findViewById(R.id.post_title_edit);
        mRespondingToName = (TextView) postView.findViewById(R.id.responding_to_student);
        mRespondingToLabel = postView.findViewById(R.id.responding_to_text);
        mRespondingToAvatar = (AvatarView) postView.findViewById(R.id.small_avatar);
        mDialogTitle = (TextView)postView.findViewById(R.id.title);
        
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments, mPostType stays null and setStyles and setup() are not run.
        if (getArguments() != null){

            // Prevent closing by clicking outside dialog
            getDialog().setCanceledOnTouchOutside(false);

            final Bundle args = getArguments();
            mDiscussionTopic = args.getParcelable(DISCUSSION_TOPIC_KEY);
            mDiscussionResponse = args.getParcelable(DISCUSSION_RESPONSE_KEY);

            // Determine the post type.
            if (mDiscussionTopic != null) {
                // Topic mode wins when both keys are present.
                mPostType = PostType.DISCUSSION_TOPIC;
            } else {
                // Response mode is chosen even when the response argument is missing too, and
                // setStyles then dereferences the null mDiscussionResponse.
                mPostType = PostType.DISCUSSION_RESPONSE;
            }

            // Must follow the mPostType assignment, because setStyles switches on it.
            setStyles();

            if (savedInstanceState != null){
                String titleText = savedInstanceState.getString(KEY_MESSAGE_TITLE);
                // Turns a missing or null saved title into "", so setText never receives null.
                if (TextUtils.isEmpty(titleText)) {
                    titleText = "";
                }
                mTitleText.setText(titleText);

                // The attachment URI is restored only when the saved bundle has this key;
                // selectedAttachmentView must already exist here.
                if (savedInstanceState.containsKey("file_attachment_url")) {
                    selectedAttachmentView.setUri(savedInstanceState.getParcelable("file_attachment_url"));
                }
            }

            // Runs only after the type, the styles and the restored field values are in place.
            setup();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the title is saved here; anything else must be saved by the super call.
        outState.putString(KEY_MESSAGE_TITLE, mTitleText.getText().toString());
    }

    /**
     * Topic mode hides the responding-to name, label and avatar. Response mode fills the name and
     * avatar from the author, hides the title field and sets the dialog heading.
     */
    private void setStyles(){
        switch (mPostType){
            case DISCUSSION_TOPIC:
                mRespondingToAvatar.setVisibility(View.GONE);
                mRespondingToName.setVisibility(View.GONE);
                mRespondingToLabel.setVisibility(View.GONE);   
                break;
            case DISCUSSION_RESPONSE:                
                mRespondingToName.setText(TextUtil.fullname(getResources(), mDiscussionResponse.getAuthor()));
                mRespondingToAvatar.setPersonaId(mDiscussionResponse.getAuthor().getPersonaId());
                titleTextContainer.setVisibility(View.GONE);
                mDialogTitle.setText(getString(R.string.respond));
                break;
        }
    }

    @Override
    protected void setupButtons(){
        super.setupButtons();

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invisible button gets no clicks, so a second tap cannot start another task
                // while the spinner shows.
                mPostButton.setVisibility(View.INVISIBLE);
                mLoadingIndicator.setVisibility(View.VISIBLE);
                new PostTask().execute();
            }
        });

        // One watcher is shared by both fields, so an edit in either field re-checks the whole
        // rule.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                switch (mPostType){
                    case DISCUSSION_TOPIC:
                        // Both fields must hold text once trimmed; for example, title "Hi" with
                        // message "   " gives a trimmed length of 0, so the button stays disabled.
                        mPostButton.setEnabled(mMessageEditText.getText().toString().trim().length() > 0
                                               && mTitleText.getText().toString().trim().length() > 0);
                        break;
                    case DISCUSSION_RESPONSE:
                        // The title is ignored here, because setStyles hides the title field in
                        // response mode.
                        mPostButton.setEnabled(mMessageEditText.getText().toString().trim().length() > 0);
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

        mMessageEditText.addTextChangedListener(textWatcher);
        mTitleText.addTextChangedListener(textWatcher);
        // Sets the first enabled state from the current text, including restored text, before any
        // edit fires the watcher.
        textWatcher.afterTextChanged(mMessageEditText.getText());
    }
    
    /**
     * Left empty so the base class's posting does not run; PostTask does the posting instead.
     */
    @Override
    protected void post() {
    	// Do nothing - we'll be doing our own posting logic here.
    }

    /**
     * doInBackground reads the fragment's fields and text views and writes to the ContentResolver
     * off the main thread; onPostExecute reports the result and closes the dialog on the main
     * thread.
     */
    private class PostTask extends AsyncTask<Void, Void, DiscussionResponse> {
        // Captured on the main thread when the task is created, while the fragment is attached.
        private final Activity mActivity = getActivity();

        @Override
        protected DiscussionResponse doInBackground(Void... params) {
            // These -1 defaults remain only if neither case of the switch runs.
            long courseId = -1;
            long threadId = -1;
            long topicId = -1;
            DiscussionResponse parent = null;
            String title = null;

            // Get the values we need to make a post.
            switch (mPostType){
                case DISCUSSION_TOPIC:
                    title = mTitleText.getText().toString();
                    courseId = mDiscussionTopic.getTopic().getContainerInfo().getCourseID();
                    threadId = mDiscussionTopic.getTopic().getContainerInfo().getContentItemID();
                    topicId = mDiscussionTopic.getTopic().getId();
                    break;
                case DISCUSSION_RESPONSE:
                    title =  mDiscussionResponse.getTitle();
                    // A reply to a top-level response (parent id <= 0) gets the re_space prefix,
                    // and a reply to a nested reply keeps the title as it is. For example, "Week
                    // 1" with parent id 0 becomes re_space + "Week 1", while "Week 1" with parent
                    // id 42 stays "Week 1".
                    if (mDiscussionResponse.getParentResponseId() <= 0) {
                        title = mActivity.getString(R.string.re_space) + mDiscussionResponse.getTitle();
                    }

                    courseId = mDiscussionResponse.getCourseId();
                    threadId = mDiscussionResponse.getThreadId();
                    topicId = mDiscussionResponse.getTopicId();
                    // Only replies carry a parent; topic responses pass null.
                    parent = mDiscussionResponse;
                    break;
            }

            // The response is built locally, and its id keys the attachment row inserted below.
            final DiscussionResponse response = DiscussionResponse.newDiscussionResponsePost(title, 
                                                                                            mMessageEditText.getText().toString(), 
                                                                                            mMe, 
                                                                                            courseId, 
                                                                                            threadId, 
                                                                                            topicId, 
                                                                                            parent);

            //Update the local cursor to reflect the newly created post.
            ContentResolver contentResolver = mActivity.getContentResolver();

            boolean hasAttachment = selectedAttachmentView.hasAttachment();
            if (hasAttachment) {
                String fileName = selectedAttachmentView.getFileName();
                Uri fileAttachmentUri = selectedAttachmentView.getFileUri();
                // The attachment row receives this local copy's URI, not the URI the user picked.
                Uri cachedFileLocally = AttachmentsUtil.cacheFileLocally(mActivity,
                        fileAttachmentUri, fileName);

                DiscussionResponseAttachment discussionResponseAttachment = DiscussionResponseAttachment.createAttachment(
                        fileName, cachedFileLocally, courseId, threadId, topicId, response.getId());

                Uri attachmentUri = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.contentUriForCourse(
                        threadId, topicId, response.getId(), courseId);

                ContentValues attachmentValues = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.getContentValues(discussionResponseAttachment,
                        response.getCourseId(), response.getThreadId(), response.getTopicId(), response.getId());
                contentResolver.insert(attachmentUri, attachmentValues);
            }

            Uri discussionResponseContentUri = DiscussionResponse.DiscussionResponseContract.buildContentUri(String.valueOf(courseId),
            		                                                                      String.valueOf(threadId),
            		                                                                      String.valueOf(topicId));
            
            
            ContentValues values = DiscussionResponse.DiscussionResponseContract.getContentValues(response);
            // The response row is inserted under a URI built from course, thread and topic ids.
            contentResolver.insert(discussionResponseContentUri, values);

            // A blocking read is acceptable here because doInBackground runs off the main thread.
            UserDiscussionTopic udt = UserDiscussionTopic.UserDiscussionTopicContract.blockingGetTopic(mActivity,
                                                                                                       String.valueOf(courseId),
                                                                                                       String.valueOf(topicId));
            // If the topic is not found, its counts are not touched, but the response is still
            // returned.
            if (udt != null) {
                // Update the number of responses on the user-discussion-topic.
                final ResponseCount responseCount = udt.getChildResponseCounts();
                long totalResponses = responseCount.getTotalResponseCount();
                final long personalResponseCount = responseCount.getPersonalResponseCount();
                // Both counts go up by one, for example total 10 and personal 2 become 11 and 3;
                // the unread count is left as it was.
                totalResponses++;
                final long newPersonalResponseCount = personalResponseCount + 1;
                responseCount.setTotalResponseCount(totalResponses);
                responseCount.setPersonalResponseCount(newPersonalResponseCount);
                
                udt.setChildResponseCounts(responseCount);
                final ContentValues topicContentValues = UserDiscussionTopic.UserDiscussionTopicContract.getContentValues(udt, courseId);
                Uri topicContentUri = UserDiscussionTopic.UserDiscussionTopicContract.CONTENT_URI;
                // The topic with its new counts is written back with an insert on the topic
                // content URI.
                contentResolver.insert(topicContentUri, topicContentValues);
            }

            // onPostExecute receives this value on the main thread.
            return response;
        }

        @Override
        protected void onPostExecute(DiscussionResponse response) {
            // Pass our response back to the target fragment.
            Intent intent = new Intent();
            intent.putExtra(DISCUSSION_RESPONSE_KEY, response);
            // The caller must have set a target fragment, because getTargetFragment() is
            // dereferenced here.
            getTargetFragment().onActivityResult(REQUEST_CODE_POST, RESULT_CODE_POSTED, intent);

            // Close this dialog.
            DialogFragment activeInstance = getCurrentInstance();
            if (activeInstance != null) {
            	activeInstance.dismiss();
            }
        }
    }
    
}
