/*
 * Binds a discussion topic's top-level responses to a list: one response per row in phone mode,
 * otherwise two side by side. The LoadWrapper listener from getLoaderListener turns each cursor
 * into a ResponsesModel, refreshes the list, and reports the load indicator, a subheader with
 * total and unread counts, and the post count to the parent DiscussionsListFragment. That listener
 * and the click handler call the parent fragment and sheet listener, so setListener comes before
 * any load or tap. Tapping a response marks it read through the ContentResolver, lowers its
 * topic's unread count, and pushes a DiscussionsResponseTreeFragment sheet with the response's
 * IDs.
 */
package com.lanrenix.discussions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.DiscussionsResponseViewHolder;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.ResponseCount;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.loader.LoadWrapper;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class DiscussionsTopicResponsesAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private static final String TAG = DiscussionsTopicResponsesAdapter.class.getSimpleName();

    /**
     * Decided once from the activity at construction, so getCount and getView always use the same
     * layout for the adapter's lifetime.
     */
    private boolean mIsPhoneMode;

    /**
     * Created from the first non-empty cursor and updated in place afterwards; until then getCount
     * returns 0.
     */
    ResponsesModel mResponsesModel;
    private final long mUserId;
    private Context mCtx;

    private DiscussionsListFragment mParentFragment;
    private ISheetListener mSheetListener;

    /**
     * With Locale.US this yields text such as "March 05 at 3:07PM".
     */
    private static final String DATE_FORMAT = "MMMM dd 'at' h:mmaa";
    private final SimpleDateFormat sdf;
    private final String subFullNameString;
    private final String subAuthorDateString;
    private String mResponsesUnread;
    private String mResponsesByYou;
    private String mResponsesTotal;

    public DiscussionsTopicResponsesAdapter(Activity activity, long userId) {
        mIsPhoneMode = OCUtil.isPhoneMode(activity);
        mCtx = activity;
        mInflater = LayoutInflater.from(activity);

        mUserId = userId;

        sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        // get our string representations
        Resources res = activity.getResources();
        subFullNameString = res.getString(R.string.fullname);
        subAuthorDateString = res.getString(R.string.topic_author_date);
        mResponsesUnread = res.getString(R.string.unread_count);
        mResponsesByYou = res.getString(R.string.discussions_topics_unread_by_you_count);
        mResponsesTotal = res.getString(R.string.total_count);
    }

    /**
     * Also forwards fetch start and end to the parent fragment, which shows and hides its load
     * indicator.
     */
    private final LoadWrapper.LoadWrapperListener mLoaderListener = new LoadWrapper.LoadWrapperListener() {


        @Override
        public void onCursorLoaded(Cursor cursor) {
            // The count covers every response row in the cursor, not only the top-level ones that
            // become list rows.
            int count = cursor.getCount();
            int unreadCount = 0;
            Timber.d("DiscussionListFragment data loaded :: count = " + count);

            ArrayList<DiscussionResponse> responseList = new ArrayList<>(count);

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        DiscussionResponse response = DiscussionResponse.DiscussionResponseContract.fromCursor(cursor);
                        responseList.add(response);
                        // Every unread row adds one, whether it is a top-level response or a
                        // reply.
                        unreadCount += (response.isMarkedAsRead() ? 0 : 1);
                        cursor.moveToNext();
                    }
                    // An empty cursor skips this block, so the old model and rows stay and no
                    // change is notified.
                    if (mResponsesModel == null) {
                        mResponsesModel = new ResponsesModel(responseList, mUserId);
                    } else {
                        mResponsesModel.updateData(responseList);
                    }
                    DiscussionsTopicResponsesAdapter.this.notifyDataSetChanged();
                }
                // Called inside try, so the indicator is removed for empty cursors too, but not
                // when parsing throws.
                mParentFragment.removeLoadIndicator();
            } finally {
                cursor.close();
            }

            Resources resources = mCtx.getResources();

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            // The plural form is chosen by count, and count is also the value placed into the
            // string.
            String mTopicCount = resources.getQuantityString(R.plurals.discussion_response_topic_count,
                    count, count);

            String mTopicUnreadCount = String.format(resources.getString(R.string.discussion_header_unread_count), unreadCount);
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            ssb.append(mTopicCount);
            // The unread text follows the count text directly; any separator must come from the
            // string resources.
            ssb.append(mTopicUnreadCount);

            if(unreadCount > 0){
                // Bold starts where the count text ends, so only the unread part is bold; if the
                // count text is 12 characters long, bold runs from index 12 to the end. With no
                // unread responses nothing is bold.
                ssb.setSpan(boldSpan, mTopicCount.length(),
                        ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mParentFragment.setSubHeader(new SpannedString(ssb));

            // The post count is the number of top-level responses, or 0 before any model exists.
            mParentFragment.setPostCount(mResponsesModel != null ? mResponsesModel.topLevelResponsesCount() : 0);
        }

        @Override
        public void onFetchStart() {
            mParentFragment.addLoadIndicator();
            mParentFragment.onFetchStart();
        }

        @Override
        public void onFetchEnded() {
            mParentFragment.removeLoadIndicator();
            mParentFragment.onFetchEnded();
        }
    };

    /**
     * Passed to whoever creates the LoadWrapper, so that loader's results reach this adapter.
     */
    public final LoadWrapper.LoadWrapperListener getLoaderListener() {
        return mLoaderListener;
    }

    /**
     * We must call this as soon as we instantiate our adapter to
     * register it's mParentFragment so we can set byline text
     */
    public void setListener(DiscussionsListFragment parent, ISheetListener sheetListener) {
        mParentFragment = parent;
        mSheetListener = sheetListener;
    }

    @Override
    public int getCount() {
        int count = 0;

        if (mResponsesModel != null) {

            int responseNum = mResponsesModel.topLevelResponsesCount();

            // In phone mode each response is a row; otherwise responses are paired and the count
            // rounds up, so 5 responses give 5/2 + 5%2 = 3 rows.
            count = mIsPhoneMode ? responseNum : responseNum / 2 + responseNum % 2;
        }
        return count;
    }

    @Override
    public DiscussionResponse getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussionsResponseViewHolder mainViewHolder;

        // A recycled view is reused only when it is already a DiscussionsResponseViewHolder;
        // anything else gets a fresh holder.
        if (convertView == null || !(convertView instanceof DiscussionsResponseViewHolder)) {
            mainViewHolder = (DiscussionsResponseViewHolder) mInflater
                    .inflate(R.layout.item_discussions_topic_response_holder, parent, false);
        } else {
            mainViewHolder = (DiscussionsResponseViewHolder) convertView;
        }

        // prepare layout and content of responses view(s)
        // and attach these views to main view holder
        if (mIsPhoneMode == true) {
            // Phone mode uses the holder's left slot for its single response.
            View singleChildView = prepareResponseView(mainViewHolder.getLeftView(), parent, position);
            mainViewHolder.attachSingleChildView(singleChildView);
        } else {
            // Row p shows responses 2p and 2p+1; with 5 responses, row 2 shows index 4 on the left
            // and a null right view, since index 5 is out of range.
            View leftView = prepareResponseView(mainViewHolder.getLeftView(), parent, 2*position);
            View rightView = prepareResponseView(mainViewHolder.getRightView(), parent, 2*position + 1);
            mainViewHolder.attachChildViews(leftView, rightView);
        }

        return mainViewHolder;
    }


    // fill response data into given view
    private View prepareResponseView(View rootView, ViewGroup parent, int responseInd) {
        View result;
        if (responseInd < mResponsesModel.topLevelResponsesCount()) {
            View view;
            if (rootView == null) {
                view = mInflater.inflate(R.layout.item_discussions_topic_responses, parent, false);
            } else {
                view = rootView;
            }

            // A new tag is built on every bind, looking up the child views again and recording the
            // response index for the click handler.
            ResponseTag tag = new ResponseTag(view);
            tag.position = responseInd;
            view.setTag(tag);
            tag.updateView(mResponsesModel.topLevelResponse(responseInd));
            // One listener serves every response view; it finds the response through the view's
            // tag.
            view.setOnClickListener(mClickListener);
            result = view;
        } else {
            result = null;
        }
        return result;
    }


    /**
     * Handles tapping on a viewtopic response and loading it's child thread(s)
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get response at this cell
            ResponseTag tag;
            Object objectTag = v.getTag();
            // instanceof is already false for null, so views without a ResponseTag give position
            // -1.
            if (objectTag != null && objectTag instanceof ResponseTag) {
                tag = (ResponseTag) objectTag;
            } else {
                tag = null;
            }
            int responsePosition = tag != null ?  tag.position : -1;
            // Clicks are ignored when the position is -1 or setListener has not supplied both the
            // parent and sheet listener.
            if (responsePosition > -1 && mParentFragment != null && mSheetListener != null) {
                // load the response
                DiscussionResponse response = mResponsesModel.topLevelResponse(responsePosition);

                // mark as read if applicable
                handleUnread(response);

                // add a ResponseTreeFragment to this sheet
                Bundle args = mParentFragment.getArguments();
                // These keys go into the parent fragment's own argument Bundle, so they stay there
                // after the new sheet is pushed.
                args.putLong("responseCourseId", response.getCourseId());
                args.putLong("responseThreadId", response.getThreadId());
                args.putLong("responseTopicId", response.getTopicId());
                args.putLong("responseId", response.getId());

                SheetDescriptor desc = new SheetDescriptor(DiscussionsResponseTreeFragment.class, args);
                mSheetListener.addSheetFragment(desc);
            }
        }
    };

    /**
     * If the user has tapped on a response this moment, that
     * has previously not been read, then update it's read status
     * in the database.
     */
    private void handleUnread(DiscussionResponse response) {
        // Responses already read cost nothing; only the first tap on an unread one writes to the
        // provider.
        if (!response.isMarkedAsRead()) {
            ContentResolver resolver = mCtx.getContentResolver();

            // update the Response
            response.setMarkedAsRead(true);
            response.setDirtyReadStatus(true);
            String courseId = String.valueOf(response.getCourseId());
            String threadId = String.valueOf(response.getThreadId());
            String topicId = String.valueOf(response.getTopicId());
            ContentValues contentValues = DiscussionResponse.DiscussionResponseContract.getContentValues(response);
            Uri contentUri = DiscussionResponse.DiscussionResponseContract.buildContentUri(courseId, threadId, topicId);
            // The updated response row is written with insert on the URI for its course, thread
            // and topic.
            resolver.insert(contentUri, contentValues);

            // update the UserDiscussion topic as well
            UserDiscussionTopic topic = UserDiscussionTopic.UserDiscussionTopicContract
                    .blockingGetTopic(mCtx, courseId, topicId);
            // When no topic is found, only the response row is updated.
            if (topic != null) {
                // decrement the unread response count
                ResponseCount counts = topic.getChildResponseCounts();
                long unreadResponses = counts.getUnreadResponseCount();
                // Each first read of a response lowers its topic's unread count by exactly one.
                unreadResponses--;
                counts.setUnreadResponseCount(unreadResponses);
                topic.setChildResponseCounts(counts);
                ContentValues topicContentValues = UserDiscussionTopic.UserDiscussionTopicContract
                        .getContentValues(topic, Long.parseLong(courseId));
                Uri topicContentUri = UserDiscussionTopic.UserDiscussionTopicContract.CONTENT_URI;
                resolver.insert(topicContentUri, topicContentValues);
            }
        }
    }

    /**
     * Utility Class for view holder pattern
     */
    final class ResponseTag {
        AvatarView avatarView;
        TextView titleTextView;
        TextView authorAndDateTextView;
        TextView unreadText;
        TextView discussionCountBubble;
        View unreadIndicator;

        /**
         * Index into the top-level responses; in two-column mode it differs from the list row
         * position.
         */
        int position;

        public ResponseTag(View v) {
            avatarView = (AvatarView) v.findViewById(R.id.avatar_view);
            titleTextView = (TextView) v.findViewById(R.id.response_title_text);
            authorAndDateTextView = (TextView) v.findViewById(R.id.response_author_and_date_text);
            unreadText = (TextView) v.findViewById(R.id.response_unread_text);
            discussionCountBubble = (TextView) v.findViewById(R.id.discussion_count);
            unreadIndicator = v.findViewById(R.id.response_unread_indicator);
        }

        public void updateView(DiscussionResponse response) {
            User author = response.getAuthor();

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            // update avatar and listeners
            avatarView.setPersonaIdAndListener(author.getAffinityId(), mSheetListener);

            // setting mark and listener for response as unread if it is so
            int markVisibility = response.isMarkedAsRead() ? View.GONE : View.VISIBLE;
            unreadIndicator.setVisibility(markVisibility);

            // Titles are HTML and are rendered as styled text.
            titleTextView.setText(Html.fromHtml(response.getTitle()));

            // create a style for the author and date
            String fullNamePart = String.format(subFullNameString, author.getFirstName(), author.getLastName());
            String datePart = sdf.format(new Date(response.getPostedDate()));
            String authorDate = String.format(subAuthorDateString, fullNamePart, datePart);
            SpannableStringBuilder ssb = new SpannableStringBuilder(authorDate);
            // The first fullNamePart.length() characters are made bold, and those are the name
            // only when the author/date string starts with it.
            ssb.setSpan(boldSpan, 0, fullNamePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            authorAndDateTextView.setText(new SpannedString(ssb));

            long id = response.getId();
            // Reply counts come from the model by response ID, not from the row's position.
            int total = mResponsesModel.totalResponsesForResponse(id);
            int unread = mResponsesModel.unreadResponsesForResponse(id);
            int byUser = mResponsesModel.userResponsesForResponse(id);

            String topicsUnreadText = String.format(mResponsesUnread, unread);
            SpannableStringBuilder responseCountsText = new SpannableStringBuilder();
            responseCountsText.append(topicsUnreadText);
            responseCountsText.append(String.format(mResponsesByYou, byUser));
            responseCountsText.append(String.format(mResponsesTotal, total));
            // Only the unread part of the counts line is bold.
            responseCountsText.setSpan(boldSpan, 0, topicsUnreadText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            unreadText.setText(new SpannedString(responseCountsText));

            // hide the topic count
            discussionCountBubble.setVisibility(View.GONE);
        }
    }
}
