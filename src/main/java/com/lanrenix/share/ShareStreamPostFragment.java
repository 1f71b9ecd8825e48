/*
 * Lets the user compose a share stream post with an optional title, a message and one attachment,
 * and choose whether it goes to followers or to one active course. newInstance fills the
 * arguments; onCreateView finds the title field and spinner; onActivityCreated loads the courses,
 * builds and preselects the spinner, restores the title and wires the post button's enabled state.
 * post builds the item, attaches either the selected file or a video link found in the message,
 * inserts it through the content resolver, notifies the target fragment and dismisses the dialog.
 */
package com.lanrenix.share;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lanrenix.R;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.ConfirmationDialog;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.util.UriUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Post fragment to share "news".
 */
public class ShareStreamPostFragment extends PostFragment
        implements ConfirmationDialog.ConfirmationDialogListener {

    public static final String POST_TYPE = "com.lanrenix.share.ShareStreamPostFragment.POST_TYPE";
    public static final String COURSE_ID = "com.lanrenix.share.ShareStreamPostFragment.COURSE_ID";
    public static final int TYPE_NEW_POST = 0;
    private static final String KEY_MESSAGE_TITLE = "_keyMessageTitle";
    private static final String TAG = "OC.ShareStreamPostFragment";

    /**
     * Type of post being created
     */
    private int mPostType;
    /**
     * Title EditText
     */
    private EditText mTitleEditText;
    /**
     * Drop down view for selecting who to post to
     */
    private Spinner mSpinner;

    private ArrayList<Course> courses;

    public static ShareStreamPostFragment newInstance(Bundle args, long courseId) {
        ShareStreamPostFragment fragment = new ShareStreamPostFragment();
        // A caller may pass no bundle; a new one is made so the defaults below can be stored.
        if (args == null) {
            args = new Bundle();
        }
        // A post type already in the bundle is kept, while the course id is always overwritten.
        if (!args.containsKey(POST_TYPE)) {
            args.putInt(POST_TYPE, TYPE_NEW_POST);
        }
        args.putLong(COURSE_ID, courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent inflates the layout and sets postView and mainView; the returned mainView is
        // the outer view, and postView holds the fields looked up here.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.frag_share_stream_post);
        mTitleEditText = (EditText) postView.findViewById(R.id.post_title_edit);
        mSpinner = (Spinner) postView.findViewById(R.id.post_to_spinner);
        return mainView;
    }

    @Override
    protected int getMaxAttachmentSize() {
        return 5242880; // 5 MB
    }

    @Override
    protected int getAttachmentSizeErrorMessageId() {
        return R.string.attach_error_share_stream_max_file_size;
    }

    private void preparePostToSpinner(final Spinner spinner) {
        // The followers entry always sits at position 0, followed by one entry per active course
        // in the order returned.
        final ArrayList<PostToVO> vos = new ArrayList<>(courses.size() + 1); // following, courses
        vos.add(new PostToVO(getString(R.string.followers)));
        for (Course course : courses) {
            vos.add(new PostToVO(course));
        }

        final ArrayAdapter<PostToVO> spinnerAdapter
                = new ArrayAdapter<>(getActivity(), R.layout.item_dialog_spinner_item, vos);
        spinnerAdapter.setDropDownViewResource(R.layout.share_post_spinner_dropdown);

        spinner.setAdapter(spinnerAdapter);
        this.mSpinner = spinner;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must run before preparePostToSpinner, which reads courses; the call blocks until
        // the courses are loaded.
        courses = Course.CourseContract.blockingGetActiveCourses(getActivity());
        preparePostToSpinner(mSpinner);

        // initialize mPostType
        long courseId = -1;
        Bundle args = getArguments();
        if (args != null) {
            mPostType = args.getInt(POST_TYPE, TYPE_NEW_POST);
            courseId = args.getLong(COURSE_ID);
        }
        // The first entry whose courseId equals the requested id is selected; the followers entry
        // has courseId 0, so a course id of 0 selects it.
        for (int i = 0; i < mSpinner.getCount(); i++) {
            PostToVO vo = (PostToVO) mSpinner.getItemAtPosition(i);
            if (vo.courseId == courseId) {
                mSpinner.setSelection(i);
                break;
            }
        }

        if (savedInstanceState != null) {
            String titleText = savedInstanceState.getString(KEY_MESSAGE_TITLE);
            // A missing saved title becomes an empty string, so the field is always reset.
            if (TextUtils.isEmpty(titleText)) {
                titleText = "";
            }
            mTitleEditText.setText(titleText);
        }

        updatePostTypeLayout();
        setup();
        // Setup of the attachments requires this method in order to set button initial state
        // correctly
        onAttachmentStateChange();
        // post button enabling only if some text is filled or an attachment is selected
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace alone does not count as text; for example "   " trims to length 0, so
                // the button stays disabled unless an attachment is present.
                mPostButton.setEnabled(editable.toString().trim().length()>0 || selectedAttachmentView.hasAttachment());
            }
        };
        mMessageEditText.addTextChangedListener(textWatcher);
        // Runs once on the current text so the button starts in the right state before any typing.
        textWatcher.afterTextChanged(mMessageEditText.getText());
    }

    @Override
    protected void onAttachmentStateChange() {
        // the views may not be created yet
        if (mSpinner != null && selectedAttachmentView != null && mAttachmentButton != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSpinner.getLayoutParams();

            int margin = 0;
            if (selectedAttachmentView.hasAttachment()) {
                // Shifts the spinner's right edge past the wider attachment view; for example, a
                // 300 px attachment view beside a 100 px button gives a 200 px right margin.
                margin = selectedAttachmentView.getWidth() - mAttachmentButton.getWidth();
            }
            mPostButton.setEnabled(mMessageEditText.getText().toString().trim().length()>0
                    || selectedAttachmentView.hasAttachment());
            params.setMargins(0, 0, margin, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE_TITLE, mTitleEditText.getText().toString());
    }

    /**
     * Parse the text of the post for an embedded video link
     *
     * @return embedded link
     */
    private String messageVideoLink() {
        // Links are tried in order and the first match of the first pattern wins; group 0 is
        // returned, so the whole link including any trailing query text is used.
        String youtubeRegex = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\\\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
        String vimeoRegex = "http:\\/\\/(?:.*?)\\.?(youtube|vimeo)\\.com\\/(watch\\?[^#]*v=(\\w+)|(\\d+))";

        String message = mMessageEditText.getText().toString();
        // An empty message skips both patterns and gives null.
        if (!TextUtils.isEmpty(message)) {
            Pattern pattern = Pattern.compile(youtubeRegex,  Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(message);
            if(matcher.find()){
                return matcher.group(0);
            } else {
                pattern = Pattern.compile(vimeoRegex,  Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(message);
                if(matcher.find()){
                    return matcher.group(0);
                }
            }
        }
        return null;
    }

    private void updatePostTypeLayout() {
        switch (mPostType) {
            case TYPE_NEW_POST:
                break;
        }
    }

    @Override
    protected void post() {
        // The selected entry's id is the audience sent with the post, either the followers id or
        // "course_" plus the course's campus id.
        String postToId = ((PostToVO) mSpinner.getSelectedItem()).id;

        String title;
        if (mTitleEditText != null) {
            title = mTitleEditText.getText().toString();
        } else {
            title = "";
        }
        String message = mMessageEditText.getText().toString();
        String videoUrl = messageVideoLink();

        // Nothing is posted and the dialog stays open when the message is empty and no file is
        // attached.
        if (!TextUtils.isEmpty(message) || selectedAttachmentView.hasAttachment()) {
            ShareStreamItem post = ShareStreamItem.createStreamPost(
                    title, message,
                    new String[]{"manhattanUI"},
                    new String[]{postToId}, mMe);

            // A selected file takes precedence, so a video link in the message is ignored whenever
            // an attachment exists.
            if (selectedAttachmentView.hasAttachment()) {
                Uri localAttachmentUri = AttachmentsUtil.cacheFileLocally(
                        getActivity(), selectedAttachmentView.getFileUri(), selectedAttachmentView.getFileName());

                Media.MediaType type;
                String mimeType = UriUtil.guessMimeTypeForUri(getActivity(), localAttachmentUri);
                // Any MIME type containing "image" is posted as an image, which the stream shows
                // inline; anything else becomes a downloadable file.
                if (mimeType.contains("image")) {
                    type = Media.MediaType.IMAGE;
                } else {
                    type = Media.MediaType.FILE;
                }

                Media media = Media.createMediaPost(type, selectedAttachmentView.getFileName(), localAttachmentUri);
                post.setMedia(media);
            } else if (videoUrl != null) {
                Media media = Media.createMediaVideoPost(videoUrl);
                post.setMedia(media);
            }

            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = cr.insert(ShareStreamItem.ShareStreamItemContract.CONTENT_URI,
                    ShareStreamItem.ShareStreamItemContract.getContentValues(post, true));

            Timber.d("Post saved : uri = " + uri);

            // The target fragment is told of the new post with the same request code used when the
            // dialog was opened, then the dialog closes.
            getTargetFragment().onActivityResult(REQUEST_CODE_POST, RESULT_CODE_POSTED, null);
            dismiss();
        }
    }

    /**
     * One spinner entry; ArrayAdapter displays each entry through toString, so the entry shows
     * courseName.
     */
    private static class PostToVO {
        public String courseName;
        public String id;
        public long courseId;

        public PostToVO(Course course) {
            this.courseName = course.getTitle();
            this.id = "course_" + course.getCampusId();
            this.courseId = course.getCampusId();
        }

        public PostToVO(String following) {
            this.courseName = following;
            // courseId is left at 0 for the followers entry.
            this.id = "__myschool";
        }

        @Override
        public String toString() { return courseName; }
    }

}
