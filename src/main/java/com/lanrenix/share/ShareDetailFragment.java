/*
 * Shows one share-stream post as a non-selectable list header, with its comments as the rows below
 * it. The post comes from the arguments or saved state, either as a parcelable item or as an entry
 * id. An entry id is first resolved through the item LoadWrapper, whose listener then fills the
 * header and starts the comment LoadWrapper. Comment rows go into the inner adapter, which may
 * show a single no-comments row instead. Pull-to-refresh and a returned post result reload the
 * comments, list clicks and the comment menu item open a posting dialog, and both loaders are
 * destroyed in onDestroy.
 */
package com.lanrenix.share;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.loader.LoadWrapper;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ShareDetailFragment extends Fragment implements ISheetFragment,
        AdapterView.OnItemClickListener, AttachmentView.AttachmentClickListener, OnRefreshListener {

    /**
     * Bundle key for the parcelable item, read in onActivityCreated and written back in
     * onSaveInstanceState.
     */
    public static final String SHARE_STREAM_ITEM = "shareStreamItem";

    /**
     * Tag for finding the existing post dialog so showPopup can remove it before showing a new
     * one.
     */
    private static final String POST_DIALOG_TAG = "com.lanrenix.share.ShareDetailFragment#PostDialog";
    
    /**
     * Tag for the download dialog, which is shown in the child fragment manager.
     */
    private static final String DOWNLOADER_TAG = "ShareAttachmentDownloadFragmentTag";

    private ISheetListener mSheetListener;
    
    /**
     * The post being shown; stays null until it comes from the bundle or from the first row of the
     * item loader.
     */
    private ShareStreamItem mShareStreamItem;

    /**
     * Built from mShareStreamItem; while it is null, showPopup does nothing.
     */
    private ShareStreamVO mShareStreamVO;

    /**
     * Kept only when no item was passed, so onSaveInstanceState can store the id and the query can
     * run again after a restore.
     */
    private String mEntryId;

    private ListView mList;
    
    private ActionBar mActionBar;

    /**
     * Padding in pixels that getView puts around comment rows.
     */
    private int mListItemMargin;

    private ShareDetailAdapter mAdapter;

    private ShareStreamItemView mHeaderView;
    
    private LinearLayout mNoCommentMessageContainer;

    /**
     * The item loader turns an entry id into a post, and the comment loader fetches the comments
     * for that post's entry id; both drive the same refresh indicator.
     */
    private LoadWrapper mItemLoadWrapper, mCommentLoadWrapper;
    
    private boolean mIsPhoneMode;

    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public void setSheetListener(ISheetListener l) {
        mSheetListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.frag_share_detail, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        // Inflated without a parent, so the adapter can hand back this view as a row.
        mNoCommentMessageContainer = (LinearLayout) inflater.inflate(
                R.layout.share_stream_no_comments, null, false);
        mPullToRefreshLayout = (PullToRefreshLayout) view
                .findViewById(R.id.ptr_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
        
        // For example, on a display with density 2.0 this gives 10px in phone mode and 50px
        // otherwise.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                (mIsPhoneMode ? 5 : 25), getResources().getDisplayMetrics());
        mListItemMargin = margin;

        // A restored fragment reads what it saved itself and does not use the original arguments
        // here.
        Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);

        if (args.containsKey(SHARE_STREAM_ITEM)) {
            mShareStreamItem = (ShareStreamItem) args
                    .getParcelable(SHARE_STREAM_ITEM);
        }

        mHeaderView = new ShareStreamItemView(getActivity(), true);
        mHeaderView.setParentFrag(this);
        // Hidden until setHeaderData has data to show.
        mHeaderView.setVisibility(View.INVISIBLE);
        // Added before setAdapter so the header sits above the comment rows; list positions are
        // then offset by the header count.
        mList.addHeaderView(mHeaderView, null, false);

        mAdapter = new ShareDetailAdapter();
        // Before comments load, the placeholder row is chosen only when a known item reports zero
        // comments; an unknown item is treated as having some.
        mAdapter.hasComments = (mShareStreamItem == null || mShareStreamItem.getCommentCount() > 0);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        mItemLoadWrapper = new LoadWrapper(this, savedInstanceState,
                itemLoadWrapperCursorListener);
        mCommentLoadWrapper = new LoadWrapper(this, savedInstanceState,
                commentLoadWrapperCursorListener);

        mActionBar = getActivity().getActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setIcon(getResources().getDrawable(
                    R.drawable.header_stream));

            int bgColor = getResources().getColor(R.color.action_bar_share);

            mActionBar.setBackgroundDrawable(new ActionBarDrawable(
                    mIsPhoneMode, bgColor, getResources().getDisplayMetrics()));
            
            // Pull-to-refresh and the options menu are set up only when the activity has an action
            // bar.
            PullToRefreshUtil.setupPullToRefresh(getActivity(), bgColor, this, mPullToRefreshLayout);
            
            setHasOptionsMenu(true);
        }

        // Both paths reach setHeaderData and loadComments; for an entry id this happens later, in
        // itemLoadWrapperCursorListener.
        if (mShareStreamItem != null) {
            setHeaderData();
            loadComments(mShareStreamItem);
        } else if (args.containsKey("shareStreamItemEntryId")) {
            mEntryId = args.getString("shareStreamItemEntryId");
            loadItemWithEntryId(mEntryId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the whole item lets a restore skip the entry-id query.
        if (mShareStreamItem != null) {
            outState.putParcelable(SHARE_STREAM_ITEM, mShareStreamItem);
        } else if (mEntryId != null) {
            outState.putString("shareStreamItemEntryId", mEntryId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mItemLoadWrapper != null) {
            mItemLoadWrapper.destroy();
            mItemLoadWrapper = null;
        }
        if (mCommentLoadWrapper != null) {
            mCommentLoadWrapper.destroy();
            mCommentLoadWrapper = null;
        }
    }

    private LoadWrapper.LoadWrapperListener itemLoadWrapperCursorListener = new LoadWrapper.LoadWrapperListener() {

        @Override
        public void onCursorLoaded(Cursor cursor) {
            // Only the first row is used; on an empty cursor the header stays hidden and no
            // comments are loaded.
            if (cursor.moveToFirst()) {
                mShareStreamItem = ShareStreamItem.ShareStreamItemContract.fromCursor(cursor);
                ShareDetailFragment.this.setHeaderData();
                ShareDetailFragment.this.loadComments(mShareStreamItem);
            }

            // The listener closes the cursor itself once it has read from it.
            cursor.close();
        }

        @Override
        public void onFetchStart() {
            mPullToRefreshLayout.setRefreshing(true);
        }

        @Override
        public void onFetchEnded() {
            mPullToRefreshLayout.setRefreshComplete();
        }
    };

    private LoadWrapper.LoadWrapperListener commentLoadWrapperCursorListener = new LoadWrapper.LoadWrapperListener() {

        @Override
        public void onCursorLoaded(Cursor cursor) {
            // Each row is copied into a ShareComment before the cursor is closed, so the adapter
            // never holds the cursor.
            ArrayList<ShareComment> items = new ArrayList<ShareComment>(
                    cursor.getCount());
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    items.add(ShareComment.ShareCommentContract.fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            // The count is read before close, because the cursor is not used after that.
            final int itemsCount = cursor.getCount();

            cursor.close();

            mHeaderView.setDetailCommentCount(itemsCount);
            
            // Example: zero rows loaded while the item's own count is 3 gives hasComments true, so
            // getCount returns 0 and no placeholder is shown; zero and zero gives the placeholder.
            mAdapter.hasComments = (itemsCount > 0 || mShareStreamItem.getCommentCount() > 0);
            mAdapter.updateData(items);

            // The commentId comes from the original arguments, so after every comment load the
            // list jumps to that comment if it is present.
            String commentId = getArguments().getString("commentId");
            scrollToCommentId(commentId);
        }

        @Override
        public void onFetchStart() {
            mPullToRefreshLayout.setRefreshing(true);
        }

        @Override
        public void onFetchEnded() {
            mPullToRefreshLayout.setRefreshComplete();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_menu_share_detail, menu);
        // Outside phone mode, the first menu item gets a custom button as its action view, and the
        // button's click calls showPopup directly.
        if (!mIsPhoneMode) {
            MenuItem menuItem = (MenuItem) menu.getItem(0);
            Button button = new Button(getActivity());
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparent_blue));
            button.setText(getString(R.string.comment));
            button.setTextColor(getResources().getColor(R.color.dark_grey));
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            button.setPadding(padding, 0, padding, 0);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.header_respond_grey), null, null, null);
            button.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
            int height = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    height));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShareDetailFragment.this.showPopup();
                }
            });
            menuItem.setActionView(button);
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the add item does anything here.
        if (item.getItemId() == R.id.add_new_post_or_comment) {
            showPopup();
        }
        return true;
    }

    // ====== Loader Methods ======

    void loadItemWithEntryId(String id) {
        // A null or empty id starts no query, and the header stays hidden.
        if (!TextUtils.isEmpty(id)) {
            mItemLoadWrapper.start(
                    ShareStreamItem.ShareStreamItemContract.getQueryArgsForEntryId(id), true);
        }
    }

    void loadComments(ShareStreamItem item) {
        if (item != null) {
            // The view model is rebuilt here as well, so showPopup has it even if setHeaderData
            // was not called first.
            mShareStreamVO = ShareStreamVO.generateVO(item, getResources());
            
            mCommentLoadWrapper.start(ShareComment.ShareCommentContract.getQueryArgs(item
                    .getEntryId()), true);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        refreshData();
    }

    private void refreshData() {
        refreshComments();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The post dialog is created with this fragment as target under REQUEST_CODE_POST; only a
        // successful post reloads the comments.
        if (requestCode == PostFragment.REQUEST_CODE_POST && resultCode == PostFragment.RESULT_CODE_POSTED) {
            refreshComments();
        }
    };

    private void refreshComments() {
        // The wrapper is null after onDestroy, so a late refresh does nothing.
        if (mCommentLoadWrapper != null) {
            mCommentLoadWrapper.refresh();
        }
    }

    private void setHeaderData() {
        mShareStreamVO = ShareStreamVO.generateVO(mShareStreamItem, getResources());

        mHeaderView.setShareStreamItemAndListeners(mShareStreamVO, mSheetListener, this);
        mHeaderView.setVisibility(View.VISIBLE);

        if (mActionBar != null) {
            // Needs the item to have an author.
            mActionBar.setTitle(mShareStreamItem.getAuthor().getFirstName()+" said...");
        }
    }

    /**
     * Searches the adapter rows in order and stops at the first comment whose id matches. Adding
     * the header count turns an adapter index into a list position; a match at index 2 with one
     * header gives setSelection(3). A null id or no match leaves the scroll where it is.
     */
    private void scrollToCommentId(String commentId) {
        if (commentId == null) return;
        
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            ShareComment item = mAdapter.getItem(i);
            // getItem returns null when there are no comments.
            if (item == null) continue;
            
            if (commentId.equals(item.getId())) {
                ListView lv = mList;
                lv.setSelection(i + lv.getHeaderViewsCount());
                break;
            }
        }
    }

    private void showPopup() {
        // Before the item is known, there is nothing to comment on, so no dialog opens.
        if (mShareStreamVO != null) {
            Bundle args = new Bundle();
            args.putParcelable("com.lanrenix.shareStreamItemKey",
                    mShareStreamVO.item);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
            // Removing the earlier dialog in the same transaction keeps a single copy on screen,
            // and the back stack entry lets back dismiss it.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ShareCommentPostFragment postFrag = ShareCommentPostFragment
                    .newInstance(args);
            postFrag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
            postFrag.show(ft, POST_DIALOG_TAG);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only rows that isEnabled allows can reach this method.
        showPopup();
    }

    // ====== Other ======
    
    @Override
    public void onAttachmentViewClicked(AttachmentView v) {
        // The attachment is cast to Media and looked up again by its uri, or by its url if the uri
        // is empty. If both are empty, the attached object goes to the download dialog unchanged.
        Media media = (Media) v.getAttachment();
        if (!TextUtils.isEmpty(media.getUri())) {
            media = ShareStreamItem.ShareStreamItemContract.blockingGetMediaForUri(getActivity(), media.getUri());
        } else if (!TextUtils.isEmpty(media.getUrl())) {
            media = ShareStreamItem.ShareStreamItemContract.blockingGetMediaForUrl(getActivity(), media.getUrl());
        }
        
        ShareAttachmentDownloadFragment f = ShareAttachmentDownloadFragment.newInstance(media);
        f.show(this.getChildFragmentManager(), DOWNLOADER_TAG);
    }
    
    // ====== Inner Classes ======

    private class ShareDetailAdapter extends BaseAdapter {
        /**
         * Stays null until the first comment load calls updateData.
         */
        private ArrayList<ShareComment> mComments = null;

        /**
         * True shows real comment rows; false shows the no-comments view.
         */
        public boolean hasComments = true;
        
        public ShareDetailAdapter() {
            
        }
        
        public void updateData(ArrayList<ShareComment> comments) {
            mComments = comments;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // Examples: hasComments true with 4 comments gives 4, and with null gives 0.
            // hasComments false with null or an empty list gives 1, and with 3 comments gives 3.
            int count = 1;
            
            if(hasComments){
                count = mComments != null ? mComments.size() : 0;
            }else{
                count = mComments != null ? Math.max(mComments.size(), 1) : 1;
            }
            
            return count;
        }

        @Override
        public ShareComment getItem(int position) {
            // An empty or null list gives null; otherwise the position must lie within the list.
            return mComments != null && mComments.size() > 0 ? mComments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Only the placeholder row is clickable, so taps on comment rows never reach
            // onItemClick.
            return !hasComments && position == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareDetailCommentView view = null;
            if(!hasComments){
                // The same placeholder instance is returned for every row and convertView is
                // ignored.
                return mNoCommentMessageContainer;
            }else if (convertView != null && convertView instanceof ShareDetailCommentView) {
                view = (ShareDetailCommentView) convertView;
            } else {
                view = new ShareDetailCommentView(getActivity());
            }
            // The first row gets the top margin and the last row the bottom margin, so a single
            // comment is padded on all four sides.
            RelativeLayout itemContainer = (RelativeLayout) view.findViewById(R.id.item_container);
            int i = mListItemMargin;
            itemContainer.setPadding(i, (position == 0 ? i : 0), i,
                    (getCount() == position + 1 ? i : 0));
            ShareComment item = getItem(position);
            view.setShareCommentAndListener(item, mSheetListener);
            
            return view;
        }
    }

}
