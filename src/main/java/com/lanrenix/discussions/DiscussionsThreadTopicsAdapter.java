/*
 * Shows discussion topics in a list filled from cursors delivered to mLoaderListener, which a
 * LoadWrapper obtains through getLoaderListener(). In phone mode each row holds one topic;
 * otherwise each row pairs two topics side by side in a DiscussionsResponseViewHolder. Each bound
 * topic view stores its list index in a TopicTag. A tap reads that index back and opens a
 * DiscussionsListFragment sheet for the topic. setListener must be called before any load or tap,
 * because the listener callbacks use mParentFragment without a null check.
 */
package com.lanrenix.discussions;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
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
import com.lanrenix.view.DiscussionsResponseViewHolder;
import com.dratetia.api.data.DiscussionTopic;
import com.dratetia.api.data.ResponseCount;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.loader.LoadWrapper;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

public class DiscussionsThreadTopicsAdapter extends BaseAdapter {

    /**
     * This stays null until the first non-empty cursor arrives; an empty cursor leaves the
     * previous list in place.
     */
    private ArrayList<UserDiscussionTopic> mTopics;
    private final LayoutInflater mInflater;
    private boolean mIsPhoneMode;

    /**
     * The three format strings are read once here and used in TopicTag.updateView.
     */
    private String mTopicsUnread;
    private String mTopicsByYou;
    private String mTopicsTotal;

    private DiscussionsListFragment mParentFragment;
    private ISheetListener mSheetListener;
    
    /**
     * Put into the sheet arguments on every click.
     */
    private long mThreadId;
    
    public DiscussionsThreadTopicsAdapter(final Activity activity){
        mInflater = LayoutInflater.from(activity);
        mIsPhoneMode = OCUtil.isPhoneMode(activity);

        final Resources resources = activity.getResources();
        mTopicsUnread = resources.getString(R.string.unread_count);
        mTopicsByYou = resources.getString(R.string.discussions_topics_unread_by_you_count);
        mTopicsTotal = resources.getString(R.string.total_count);
    }
    
    /**
     * The loader callbacks need the parent fragment, and clicks are ignored unless both values are
     * non-null.
     */
    public void setListener(DiscussionsListFragment parent, ISheetListener l){
    	mParentFragment = parent;
    	mSheetListener = l;
    }
    
    public void setThreadId(long threadId) {
    	mThreadId = threadId;
    }
      
    private final LoadWrapper.LoadWrapperListener mLoaderListener = new LoadWrapper.LoadWrapperListener(){

        @Override
        public void onCursorLoaded(Cursor cursor) {
            final int size = cursor.getCount();
            // The post count is taken from the raw cursor count and is reported even when it is
            // zero.
            mParentFragment.setPostCount(size);
            final ArrayList<UserDiscussionTopic> topicArray = new ArrayList<UserDiscussionTopic>(size);

            try {
                // An empty cursor skips the swap and notifyDataSetChanged, so any old topics stay
                // on screen.
                if (cursor.moveToFirst()){

                    while (!cursor.isAfterLast()){
                        UserDiscussionTopic obj = UserDiscussionTopic.UserDiscussionTopicContract.fromCursor(cursor);
                        topicArray.add(obj);
                        cursor.moveToNext();
                    }

                    mTopics = topicArray;
                    notifyDataSetChanged();
                }
                // The load indicator is removed after every load, whether the cursor was empty or
                // not.
                mParentFragment.removeLoadIndicator();
            }
            finally {
                // The cursor is closed here, so callers must not use it after this callback.
                cursor.close();
            }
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

    public final LoadWrapper.LoadWrapperListener getLoaderListener() {
        return mLoaderListener;
    }
    
    
    @Override
    public int getCount() {
        if (mTopics != null) {
            final int size = mTopics.size();
            // Tablet rows round up. For example, 5 topics give 5/2 + 5%2 = 3 rows, and the last
            // row's right slot is empty.
            return mIsPhoneMode ? size : size / 2 + size % 2;
        }
        else {
            return 0;
        }
    }

    @Override
    public UserDiscussionTopic getItem(int position) {        
        // Always returns null, because a row can stand for two topics; clicks use
        // TopicTag.position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DiscussionsResponseViewHolder view;
        
        // A view is reused only when it is the holder type; otherwise a new holder is inflated.
        if (convertView != null && convertView instanceof DiscussionsResponseViewHolder) {
            view = (DiscussionsResponseViewHolder) convertView;
        }
        else {
            view = (DiscussionsResponseViewHolder) mInflater.inflate(R.layout.item_discussions_topic_response_holder, parent, false);
        }

        if (mIsPhoneMode) {
            final View firstView = prepareResponseView(view.getLeftView(), parent, position);
            view.attachSingleChildView(firstView);
        }
        else {
            // Row 2 maps to topics 4 and 5.
            final int pos = position * 2;
            final View firstView = prepareResponseView(view.getLeftView(), parent, pos);
            // pos+1 can be past the end, which makes secondView null for the last odd row.
            final View secondView = prepareResponseView(view.getRightView(), parent, pos+1);
            view.attachChildViews(firstView, secondView);
        }

        return view;
    }
    
    private View prepareResponseView(View v, ViewGroup parent, int position){        
        
        // mTopics is non-null here, because getCount returns 0 while it is null.
        if (position >= mTopics.size()){
            return null;
        }
        else {            
             final View view =  v == null ? mInflater.inflate(R.layout.item_discussions_thread_topics, parent, false) : v;
             // A new tag is made on every bind, so the stored position always matches the topic
             // shown.
             final TopicTag tag = new TopicTag(view);
             final UserDiscussionTopic udt = mTopics.get(position);
             view.setTag(tag);
             tag.position = position;
             tag.updateView(udt);
             view.setOnClickListener(mClickListener);
             return view;
        }        
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final Object objectTag = v.getTag();
            
            final TopicTag tag = objectTag != null && objectTag instanceof TopicTag ? (TopicTag) objectTag : null;
            final int position = tag != null ? tag.position : -1;
            // Position is -1 when the view has no TopicTag, and the click is then ignored.
            if (position > -1 && mParentFragment != null && mSheetListener != null){
                final UserDiscussionTopic udt = mTopics.get(position);
                
        	    final Bundle args = new Bundle();
                args.putLong("discussionThreadId", mThreadId);
                args.putParcelable("com.lanrenix.discussions.DiscussionsListFragment#UserTopicKey", udt);
                args.putInt("com.lanrenix.discussions.DiscussionsListFragment#KeyMode", 1);
                SheetDescriptor desc = new SheetDescriptor(DiscussionsListFragment.class, args);
                mSheetListener.addSheetFragment(desc);
            }  
        }
    };
  
    
    /**
     * Holds a topic view's two text views and its index into mTopics.
     */
    final class TopicTag {
        
        public TextView title;
        public TextView unreadCount;
        public int position;

        public TopicTag(View root)
        {
            title = (TextView)root.findViewById(R.id.thread_topic_title);
            unreadCount = (TextView)root.findViewById(R.id.response_unread_count);
        }

        public void updateView(UserDiscussionTopic udt)
        {
            final DiscussionTopic dt = udt.getTopic();
            
            title.setText(Html.fromHtml(dt.getTitle()));

            final ResponseCount count = udt.getChildResponseCounts();
            // The long counts are cast to int for the format strings.
            final int unread = (int)count.getUnreadResponseCount();
            final int byYou = (int)count.getPersonalResponseCount();
            final int total = (int)count.getTotalResponseCount();

            final String unreadTxt = String.format(mTopicsUnread ,unread);
            final StyleSpan spanBold = new StyleSpan(Typeface.BOLD);
            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(unreadTxt);
            ssb.append(String.format(mTopicsByYou, byYou));
            ssb.append(String.format(mTopicsTotal, total));
            // Only the unread part is bolded; for example, an unreadTxt of 8 characters gets a
            // span covering 0 to 8.
            ssb.setSpan(spanBold, 0, unreadTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final SpannedString spannedString = new SpannedString(ssb);
            unreadCount.setText(spannedString);
        }
    };
}
