/*
 * Shows one discussion response as a root: its HTML description, attachments, author and date
 * appear in list headers and the action bar, and the responses in its tree fill a ListView below.
 * The root arrives either as a parcel in the arguments or as bare ids; with bare ids it is picked
 * out of the cursor that the LoadWrapper delivers. Each cursor load is merged into, or replaces, a
 * ResponsesModel. That model chooses the visible rows that UserDiscussionResponsesAdapter renders,
 * and row clicks go back to the model, whose returned list replaces the adapter data. The model
 * and the list's scroll position survive through the saved-state bundle. The menu respond action,
 * the empty-state view and each row's post action all open the same post dialog.
 */
package com.lanrenix.discussions;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lanrenix.R;
import com.lanrenix.util.AvatarUtil;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.view.AvatarDrawable;
import com.lanrenix.view.OpenClassWebView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.DiscussionAttachmentListDownloader;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements four callbacks: sheet wiring, attachment taps, the attachment download result and
 * pull-to-refresh, all feeding back into the same header and list state.
 */
public class DiscussionsResponseTreeFragment extends Fragment implements ISheetFragment, AttachmentView.AttachmentClickListener,
        DiscussionAttachmentListDownloader.DiscussionAttachmentListDownloadListener, OnRefreshListener {

    private static final String TAG = LogUtils.makeLogTag(DiscussionsResponseTreeFragment.class);

    /**
     * Argument key for the root response parcel; when it is absent, onActivityCreated falls back
     * to the responseId, responseCourseId, responseThreadId and responseTopicId longs.
     */
    public static final String USER_DISCUSSION_RESPONSE_KEY_STRING = "com.dratetia.openclass.discussions.DiscussionResponseTreeKey";
    /**
     * Argument key for a boolean; when true, rootDiscussionLoaded skips filling the headers from
     * the root and leaves that to a later cursor load.
     */
    public static final String DISPLAY_TOP_LEVEL_RESPONSE_KEY_STRING = "com.dratetia.openclass.discussions.DisplayTopLevel";
    public static final String FRAG_KEY = "com.lanrenix.discussions.DiscussionsResponseTreeFragment";


    /**
     * Tag for the post dialog; startPostResponse removes any fragment holding it before showing a
     * new one, so at most one is shown.
     */
    private static final String POST_DIALOG_TAG = "com.lanrenix.share.DiscussionsResponseTreeFragment#PostDialog";

    private static final String DOWNLOADER_TAG = "DiscussionAttachmentDownloaderFragmentTag";

    /**
     * Saved-state keys for the scroll position kept in mListPosition and mTopOffset.
     */
    private static final String LIST_FIRST_VISIBLE_POSITION = "_listFirstVisiblePos";
    private static final String LIST_TOP_SCROLL_OFFSET = "_listTopScrollOffset";
    /**
     * Saved-state key for the parcelled ResponsesModel; the arguments carry the initial response
     * list under a separate literal key.
     */
    private static final String KEY_RESPONSES_MODEL = "ResponsesModelKey";

    private boolean mIsPhoneMode;

    /**
     * Header with the description web view, the count view and the attachment container; inflated
     * once by updateContentHeader and always kept above mListHeader.
     */
    private View mContentHeader;

    /**
     * Second header, created only when updateListHeader gets some non-empty text.
     */
    private View mListHeader;

    /**
     * Empty-state row, created lazily by the adapter and reused for every empty bind.
     */
    private View mEmptyStateView;

    private DiscussionResponse mRootDiscussionResponse;

    /**
     * Id used to spot the root row in each cursor when only ids were passed; rootDiscussionLoaded
     * resets it from the root object.
     */
    private long mRootDiscussionResponseId;
    private boolean mDisplayTopLevel;
    private LoadWrapper mDiscussionResponsesLoader;
    /**
     * Current user from the activity intent; its id is passed when the cursor path builds a new
     * model.
     */
    private User me;

    /**
     * Holds the response tree and decides which rows are visible; it is merged or replaced on each
     * load and parcelled in onSaveInstanceState.
     */
    private ResponsesModel mResponsesModel;

    // CONTENT
    private ListView mList;
    UserDiscussionResponsesAdapter mResponsesAdapter;
    private TextView mResponseCountView;
    private ActionBar mActionBar;

    /**
     * Handed to every newly inflated tree row; taken from the activity in onActivityCreated when
     * it was not set before.
     */
    private ISheetListener mSheetListener;

    private LinearLayout mAttachmentHeaderContainer;
    /**
     * Pending attachment download started by populateData; it is cancelled when attachments arrive
     * or the fragment is destroyed.
     */
    private DiscussionAttachmentListDownloader mAttachmentListDownloader;

    /**
     * First visible list position, header views included, recorded on each scroll state change and
     * reapplied after every adapter update.
     */
    private int mListPosition;

    /**
     * Pixel top of the first visible child relative to the list, negative when that child is
     * partly scrolled off.
     */
    private int mTopOffset;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Turns each finished cursor into model and view updates, and drives the pull-to-refresh
     * indicator around fetches.
     */
    LoadWrapper.LoadWrapperListener mResponsesLoaderListener = new LoadWrapper.LoadWrapperListener() {
        @Override
        public void onCursorLoaded(final Cursor data) {
            // The finally block closes the cursor on every path, including the early return when
            // the fragment is detached.
            try {
                if (isDetached()) {
                    return;
                }
                int count = data.getCount();
                Timber.i("Responses Loaded :: Count = " + count);
                ArrayList<DiscussionResponse> allResponses = new ArrayList<DiscussionResponse>(count);
                // Builds the full list while watching for the root id; on a match the root is
                // replaced by the fresh row, and rootDiscussionLoaded reattaches the adapter and
                // item listener and reloads the avatar.
                if (data.moveToFirst()) {
                    while (!data.isAfterLast()) {
                        DiscussionResponse item = DiscussionResponse.DiscussionResponseContract.fromCursor(data);
                        allResponses.add(item);
                        data.moveToNext();
                        if (mRootDiscussionResponseId == item.getId()) {
                            mRootDiscussionResponse = item;
                            rootDiscussionLoaded();
                        }
                    }
                }

                // An empty cursor changes nothing, so rows already shown stay in place.
                if (count > 0) {
                    // Keeps the existing model when mergeData accepts the rows; otherwise a new
                    // model is built from them, carrying over the old model's mResponseMap so that
                    // map outlives the rebuild.
                    if (mResponsesModel != null && mResponsesModel.mergeData(allResponses)) {
                        // model data merged
                    } else {
                        HashMap map = null;
                        if (mResponsesModel != null) {
                            map = mResponsesModel.mResponseMap;
                        }
                        mResponsesModel = new ResponsesModel(allResponses, me.getId(), map);
                    }
                    // Needs mRootDiscussionResponse, set either from the arguments or by the loop
                    // above.
                    long rootResponseId = mRootDiscussionResponse.getId();
                    mResponsesModel.setTreeRoot(rootResponseId);

                    ArrayList<ResponseVO> responses = mResponsesModel.getTreeVisibleResponses();
                    mResponsesAdapter.updateData(responses);

                    // Header and count are refreshed only when the model knows the root id; the
                    // count shown is the number of visible tree rows.
                    DiscussionResponse rootResponse = mResponsesModel.responseForId(rootResponseId);
                    if (rootResponse != null) {

                        populateData(rootResponse);
                        setResponseCount(mResponsesModel.getTreeVisibleResponses().size());
                    }


                }
            } finally {
                if (data != null) {
                    data.close();
                }
            }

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

    /**
     * Tap on a tree row view: the model gets the clicked response id and returns the new visible
     * rows, which replace the adapter data.
     */
    View.OnClickListener mResponseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DiscussionResponseTreeItemView treeItemView = (DiscussionResponseTreeItemView) v;
            DiscussionResponse response = treeItemView.getResponseVO().response;
            ArrayList<ResponseVO> updatedList = mResponsesModel.setTreeItemClicked(response.getId());
            mResponsesAdapter.updateData(updatedList);
        }
    };

    /**
     * The post action inside a row opens the post dialog for that row's response rather than for
     * the root.
     */
    View.OnClickListener mResponsePostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscussionResponseTreeItemView treeItemView = (DiscussionResponseTreeItemView) v;
            DiscussionResponse response = treeItemView.getResponseVO().response;
            startPostResponse(response);
        }
    };

    /**
     * Empty public constructor so the framework can recreate the fragment; its state comes from
     * the arguments and the saved bundle.
     */
    public DiscussionsResponseTreeFragment() {

    }

    @Override
    public void setSheetListener(ISheetListener listener) {
        mSheetListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the list and refresh layout are found here; headers, adapter and loader are wired
        // in onActivityCreated once the activity exists.
        View view = inflater.inflate(R.layout.frag_discussions_response_tree, container, false);

        mList = (ListView) view.findViewById(android.R.id.list);
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

        ((ViewGroup) getView()).setClipChildren(false);

        // Scroll position is read back before any adapter update, so the first updateData can jump
        // back to it.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt(LIST_FIRST_VISIBLE_POSITION);
            mTopOffset = savedInstanceState.getInt(LIST_TOP_SCROLL_OFFSET);
        }

        // Potentially get sheet listener from activity.
        if (mSheetListener == null && getActivity() instanceof ISheetListener) {
            mSheetListener = (ISheetListener) getActivity();
        }

        // All setup below depends on the arguments; with none, no adapter, loader or scroll
        // listener is created.
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<DiscussionResponse> allResponses = args.getParcelableArrayList("com.lanrenix.discussions.ResponsesModel.KEY_RESPONSES_MODEL");
            mRootDiscussionResponse = args.getParcelable(USER_DISCUSSION_RESPONSE_KEY_STRING);
            mDisplayTopLevel = args.getBoolean(DISPLAY_TOP_LEVEL_RESPONSE_KEY_STRING);

            mActionBar = getActivity().getActionBar();
            if (mActionBar != null) {
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                // Placeholder icon until loadAvatar replaces it with the author's picture.
                mActionBar.setIcon(getResources().getDrawable(R.drawable.missing_avatar));

                mActionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, getResources().getColor(R.color.action_bar_discussions),
                        getResources().getDisplayMetrics()));

                // The options menu is requested only when the activity has an action bar.
                setHasOptionsMenu(true);
            }

            PullToRefreshUtil.setupPullToRefresh(getActivity(), getResources().getColor(R.color.action_bar_discussions), this, mPullToRefreshLayout);

            mResponsesAdapter = new UserDiscussionResponsesAdapter(getActivity());


            final long rootResponseDiscussionCourseId;
            final long rootResponseDiscussionId;
            final long rootResponseThreadId;

            // Creating the content header here, before any load, ensures mResponseCountView exists
            // before setResponseCount first runs, and adds the header before the adapter is set.
            updateContentHeader("");
            updateListHeader("", "");

            // Without a root parcel, the query ids come from argument longs and the root is found
            // later in the cursor; with one, the ids come from the root and its headers are filled
            // at once.
            if (mRootDiscussionResponse == null) {

                rootResponseDiscussionCourseId = args.getLong("responseCourseId");
                rootResponseThreadId = args.getLong("responseThreadId");
                rootResponseDiscussionId = args.getLong("responseTopicId");

                mRootDiscussionResponseId = args.getLong("responseId");

            } else {

                rootResponseDiscussionCourseId = mRootDiscussionResponse.getCourseId();
                rootResponseThreadId = mRootDiscussionResponse.getThreadId();
                rootResponseDiscussionId = mRootDiscussionResponse.getTopicId();
                rootDiscussionLoaded();

            }

            // The LoadWrapper gets the saved bundle, so after recreation its data state can
            // already be non-zero and no new query starts.
            mDiscussionResponsesLoader = new LoadWrapper(this, savedInstanceState, mResponsesLoaderListener);
            me = getActivity().getIntent().<User>getParcelableExtra("user.userKey");

            // Only start loading when no data has been loaded yet
            if (mDiscussionResponsesLoader.currentDataState() == 0) {
                // The query is built from the course, thread and topic ids passed as strings; the
                // root id is not part of it, and setTreeRoot applies the root afterwards.
                QueryArgs responseQueryArgs = DiscussionResponse.DiscussionResponseContract.generateQueryArgsForResponses(String.valueOf(rootResponseDiscussionCourseId),
                        String.valueOf(rootResponseThreadId), String.valueOf(rootResponseDiscussionId));
                mDiscussionResponsesLoader.start(responseQueryArgs, true);
            }

            // A parcelled model from saved state takes precedence over the response list in the
            // arguments.
            if (savedInstanceState != null) {
                mResponsesModel = savedInstanceState.getParcelable(KEY_RESPONSES_MODEL);
            }

            if (mResponsesModel == null) {

                // The argument list is used only for a fresh model and needs the root parcel,
                // whose id serves both as the constructor argument and as the tree root.
                if (allResponses != null) {
                    mResponsesModel = new ResponsesModel(allResponses, mRootDiscussionResponse.getId());
                    mResponsesModel.setTreeRoot(mRootDiscussionResponse.getId());

                    ArrayList<ResponseVO> responses = mResponsesModel.getTreeVisibleResponses();
                    setResponseCount(responses != null ? responses.size() : 0);
                    mResponsesAdapter.updateData(responses);
                }
            }

            // Position is recorded whenever the scroll state changes, including when a drag or
            // fling comes to rest.
            mList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    saveScrollOffset();
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i2, int i3) {

                }
            });

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_menu_discussions, menu);
        // On larger screens the first menu item becomes a text button with an icon; on phones the
        // inflated item is left as is and handled in onOptionsItemSelected.
        if (!mIsPhoneMode) {
            MenuItem item = menu.getItem(0);
            Button view = new Button(getActivity());
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparent_blue));
            view.setText(getString(R.string.respond));
            view.setTextColor(getResources().getColor(R.color.action_bar_discussions));
            // The 20dp side padding and 4dp icon gap are converted to pixels for the screen
            // density, so 20dp becomes 40px at density 2.0; the height reuses actionbar_height.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                    .getDisplayMetrics());
            view.setPadding(padding, 0, padding, 0);
            view.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.header_respond_blue), null, null, null);
            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                    .getDisplayMetrics());
            view.setCompoundDrawablePadding(padding);
            padding = (int) getResources().getDimension(R.dimen.actionbar_height);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, padding));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPostResponse(mRootDiscussionResponse);
                }
            });
            item.setActionView(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.add_new_document: {
                startPostResponse(mRootDiscussionResponse);
                break;
            }
        }

        // Returns true for every item, so the selection is reported as consumed here.
        return true;
    }


    @Override
    public void onRefreshStarted(View view) {
        refreshData();
    }

    /**
     * Pull-to-refresh reloads through the same loader, and the result arrives in
     * mResponsesLoaderListener like the first load.
     */
    private void refreshData() {
        mDiscussionResponsesLoader.refresh();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_RESPONSES_MODEL, mResponsesModel);
        outState.putInt(LIST_FIRST_VISIBLE_POSITION, mListPosition);
        outState.putInt(LIST_TOP_SCROLL_OFFSET, mTopOffset);
    }

    /**
     * Runs once the root is known, from onActivityCreated or on each cursor match; because the
     * adapter is set here, the list shows rows only after a root exists.
     */
    private void rootDiscussionLoaded() {

        mRootDiscussionResponseId = mRootDiscussionResponse.getId();

        if (!mDisplayTopLevel) {
            populateData(mRootDiscussionResponse);
        }

        mList.setAdapter(mResponsesAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // ListView positions count header views first, so with two headers a tap at
                // position 2 is adapter row 0; negative results are header taps and are ignored.
                position -= mList.getHeaderViewsCount();

                if (position >= 0) {
                    handleListItemClicked(position);
                }

            }

        });


        PearsonAccountManager pam = PearsonAccountManager.get();
        String authToken = pam.findAuthToken(getActivity());
        loadAvatar(authToken);
    }


    /**
     * Fills the headers and action bar from the given response; the description goes through the
     * web view and the title through Html.fromHtml, so both may contain markup.
     */
    private void populateData(DiscussionResponse discussionResponse) {

        updateContentHeader(discussionResponse.getDescription());

        updateListHeader("", "");

        setupActionBarTitle(Html.fromHtml(discussionResponse.getTitle()));

        setupActionBarSubtitle(prepareSubHeader(discussionResponse));

        // List of attachments
        ArrayList<DiscussionResponseAttachment> attachments = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.blockingGetAttachmentsForResponse(getActivity(),
                mRootDiscussionResponse.getCourseId(), mRootDiscussionResponse.getThreadId(), mRootDiscussionResponse.getTopicId(), mRootDiscussionResponse.getId());

        // Attachments come from the local store first; only when none are stored does a download
        // start, and its result reaches setAttachments through onAttachmentListLoaded.
        if (attachments.isEmpty()) {
            final PearsonAccountManager pam = PearsonAccountManager.get();
            final String authToken = pam.findAuthToken(getActivity());
            mAttachmentListDownloader = new DiscussionAttachmentListDownloader(getActivity(), authToken, this);
            mAttachmentListDownloader.execute(discussionResponse);
        } else {
            setAttachments(attachments);
        }
    }

    private void loadAvatar(final String authToken) {

        // Skipped without a token, root or author; on completion the action bar icon becomes the
        // bitmap, while failure or cancel leaves the placeholder.
        if (authToken != null && mRootDiscussionResponse != null && mRootDiscussionResponse.getAuthor() != null) {

            AvatarUtil.asyncLoadAvatar(mRootDiscussionResponse.getAuthor().getPersonaId(),
                    authToken,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (mActionBar != null) {
                                mActionBar.setIcon(new AvatarDrawable(bitmap));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        }
    }

    private CharSequence prepareSubHeader(DiscussionResponse discussionResponse) {

        // The pattern gives the full month name, a two-digit day, the literal word at, 12-hour
        // time and an AM/PM marker, in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd 'at' h:mmaa");
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        final String subHeaderStringResource = getResources().getString(R.string.topic_author_date);
        final User author = discussionResponse.getAuthor();
        final long pubDateTimestamp = discussionResponse.getPostedDate();
        final String name;
        // The name is used only when both parts exist; otherwise it is empty and the bold span has
        // zero length.
        if (author.getFirstName() != null && author.getLastName() != null) {
                 name = getString(R.string.fullname, author.getFirstName(), author.getLastName());
        } else {
            name = "";
        }
        final String dateString = formatter.format(new Date(pubDateTimestamp));
        final String subHeaderText = String.format(subHeaderStringResource, name, dateString);
        final SpannableString formattedText = new SpannableString(subHeaderText);
        // Bold covers the first name.length() characters, so it lands on the name only when the
        // topic_author_date format puts the name first; a 9-character name bolds characters 0 to
        // 8.
        formattedText.setSpan(boldSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return formattedText;
    }


    /**
     * Zero picks a dedicated string; other counts use the plural resource with the count as both
     * quantity and argument, so 1 and 5 get different forms. Requires updateContentHeader to have
     * run.
     */
    public void setResponseCount(int numResponses) {
        final Resources res = getResources();
        final String countText;

        if (numResponses == 0) {
            countText = res.getString(R.string.discussions_tree_no_response);
        } else {
            countText = res.getQuantityString(R.plurals.responses_count, numResponses, numResponses);
        }
        mResponseCountView.setText(countText);
    }

    private void setupActionBarTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    private void setupActionBarSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    /**
     * Shows the model's visible rows, or a single empty-state row when there are none.
     */
    class UserDiscussionResponsesAdapter extends BaseAdapter {
        final LayoutInflater mInflater;
        final Resources mRes;
        ArrayList<ResponseVO> mResponseVOs;
        private boolean mIsResponseEmpty = false;
        private View.OnClickListener mEmptyStateViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPostResponse(mRootDiscussionResponse);
            }
        };

        public UserDiscussionResponsesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mRes = context.getResources();
        }

        /**
         * Replaces the list wholesale, then reapplies the saved scroll position so a click or
         * reload does not move the list away from where it was.
         */
        public void updateData(ArrayList<ResponseVO> responses) {
            mResponseVOs = responses;
            notifyDataSetInvalidated();
            notifyDataSetChanged();

            restoreScrollOffset();
        }

        /**
         * The empty-state row is disabled, so list taps there never reach handleListItemClicked;
         * its own click listener handles it instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return !mIsResponseEmpty;
        }

        /**
         * Also recomputes mIsResponseEmpty, which isEnabled, getItem and getView read, so they
         * rely on getCount having run since the last data change.
         */
        @Override
        public int getCount() {
            mIsResponseEmpty = mResponseVOs == null || mResponseVOs.size() == 0;
            return (mIsResponseEmpty) ? 1 : mResponseVOs.size();
        }

        @Override
        public ResponseVO getItem(int position) {
            // Returns null for the empty-state row.
            return (mIsResponseEmpty) ? null : mResponseVOs.get(position);
        }

        /**
         * Ids are plain positions, so they do not follow a response when rows are added, removed
         * or reordered.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view;

            // The empty-state view is a single instance held by the fragment, not recycled through
            // convertView.
            if (mIsResponseEmpty && position == 0) {
                if (mEmptyStateView == null) {
                    prepareEmptyStateView();
                }
                view = mEmptyStateView;
            } else {
                DiscussionResponseTreeItemView treeItemView = null;
                // Only tree rows are reused; a convertView of another type, such as the
                // empty-state view, leads to a new inflate.
                if (convertView != null && convertView instanceof DiscussionResponseTreeItemView) {
                    treeItemView = (DiscussionResponseTreeItemView) convertView;
                }
                if (treeItemView == null) {

                    // Listeners that do not depend on the row's data are set once per inflated
                    // view; the response and attachment listener are set on every bind.
                    treeItemView = (DiscussionResponseTreeItemView) mInflater.inflate(R.layout.item_discussions_response_tree, viewGroup, false);

                    treeItemView.setOnClickListener(mResponseClickListener);
                    treeItemView.setPostClickListener(mResponsePostClickListener);
                    treeItemView.setSheetListener(mSheetListener);

                }

                ResponseVO responseVO = mResponseVOs.get(position);

                treeItemView.setResponseVO(responseVO);
                treeItemView.setAttachmentClickListener(DiscussionsResponseTreeFragment.this);

                int paddingL = treeItemView.getPaddingLeft();
                int paddingR = treeItemView.getPaddingRight();
                // The last row gets a bottom padding equal to its left padding, other rows get
                // none, and top is always zero; with left padding 16 the last row gets bottom 16.
                boolean isLastItem = (position == getCount() - 1);

                lockdownTreeItemPadding(treeItemView, paddingL, paddingR, isLastItem, paddingL);
                view = treeItemView;
            }
            return view;
        }

        private void lockdownTreeItemPadding(DiscussionResponseTreeItemView treeItemView,
                                             int paddingL, int paddingR, boolean showBottomPadding, int paddingB) {
            if (!showBottomPadding) {
                paddingB = 0;
            }
            treeItemView.setPadding(paddingL, 0, paddingR, paddingB);
        }

        private void prepareEmptyStateView() {
            // Inflated without a parent, so layout attributes on the layout's root are not turned
            // into layout params.
            mEmptyStateView = mInflater.inflate(R.layout.share_stream_no_comments, null);

            mEmptyStateView.setOnClickListener(mEmptyStateViewClickListener);
            TextView noOneHasCommentedView = (TextView) mEmptyStateView.findViewById(R.id.no_one_has_commented);
            TextView buttonTextView = (TextView) mEmptyStateView.findViewById(R.id.share_stream_add_comment);

            // Each child is optional in the layout, so missing ones are skipped.
            if (noOneHasCommentedView != null) {
                noOneHasCommentedView.setText(R.string.discussions_tree_no_response);
            }


            if (buttonTextView != null) {
                buttonTextView.setText(R.string.post_a_response);
                buttonTextView.setClickable(true);
                buttonTextView.setOnClickListener(mEmptyStateViewClickListener);

            }

            ImageView icon = (ImageView) mEmptyStateView.findViewById(R.id.icon);
            if (icon != null) {
                icon.setImageResource(R.drawable.course_discussions);
            }
        }
    }

    /**
     * Takes an adapter position already stripped of header views; the model returns the rows to
     * show after the click.
     */
    public void handleListItemClicked(int position) {

        ResponseVO item = mResponsesAdapter.getItem(position);
        ArrayList<ResponseVO> updatedList = mResponsesModel.setTreeItemClicked(item.response.getId());
        mResponsesAdapter.updateData(updatedList);

    }

    /**
     * Inflates the content header once and refreshes its HTML on every call, so repeated calls do
     * not add duplicate headers.
     */
    public void updateContentHeader(String content) {
        // Inflate content header first time around
        if (mContentHeader == null) {

            mContentHeader = LayoutInflater.from(getActivity()).inflate(R.layout.item_discussions_content_header, mList, false);
            mResponseCountView = (TextView) mContentHeader.findViewById(R.id.post_count_header);
            // The count view starts hidden; setResponseCount only sets its text.
            mResponseCountView.setVisibility(View.GONE);

            mAttachmentHeaderContainer = (LinearLayout) mContentHeader.findViewById(R.id.attachment_container);

            // If the list header was added first, it is removed and re-added after the content
            // header so the description stays on top; both are added as non-selectable.
            if (mListHeader != null) {
                mList.removeHeaderView(mListHeader);
                mList.addHeaderView(mContentHeader, null, false);
                mList.addHeaderView(mListHeader, null, false);

            } else {
                mList.addHeaderView(mContentHeader, null, false);
            }
        }
        // Update content
        OpenClassWebView description = (OpenClassWebView)mContentHeader.findViewById(R.id.webview);
        PearsonAccountManager accountMgr = PearsonAccountManager.get();
        // The web view gets the current auth token before the HTML loads, with no base URL.
        description.setAuthToken(accountMgr.findAuthToken(getActivity()));
        description.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        View spacer = mContentHeader.findViewById(R.id.spacer);
        // The spacer is kept only in phone mode.
        if (spacer != null && !mIsPhoneMode) {
            spacer.setVisibility(View.GONE);
        }
    }


    public void updateListHeader(String numResponsesText, String respondersText) {
        // When both texts are empty, no header is created and any existing one is left unchanged;
        // the calls in this fragment pass two empty strings.
        if (!TextUtils.isEmpty(numResponsesText) || !TextUtils.isEmpty(respondersText)) {
            // Inflate list header first time around
            if (mListHeader == null) {
                mListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.item_discussions_tree_list_header, mList, false);
                mList.addHeaderView(mListHeader, null, false);
            }

            TextView responseCount = (TextView) mListHeader.findViewById(R.id.tree_responses_count);
            responseCount.setText(numResponsesText);

            TextView whoResponded = (TextView) mListHeader.findViewById(R.id.tree_who_responded);
            whoResponded.setText(respondersText);
        }
    }

    /**
     * Builds a fresh post dialog for the given response; any dialog under the same tag is removed
     * in the same transaction, and the back stack entry lets Back close the dialog.
     */
    void startPostResponse(DiscussionResponse response) {

        Bundle args = new Bundle();

        args.putParcelable("com.lanrenix.discussionResponseKey", response);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DiscussionsPostFragment frag = DiscussionsPostFragment.newInstance(args);
        // The target fragment and request code let the dialog report back to this fragment.
        frag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
        frag.show(ft, POST_DIALOG_TAG);
    }

    /**
     * Cancels any pending download first, since attachments already in hand make it redundant.
     */
    public void setAttachments(ArrayList<DiscussionResponseAttachment> attachments) {

        if (mAttachmentListDownloader != null) {
            mAttachmentListDownloader.cancel(true);
            mAttachmentListDownloader = null;
        }

        // Null or empty hides the whole attachment area; otherwise the area is cleared and rebuilt
        // with one view per attachment, in list order.
        if (attachments == null || attachments.size() == 0) {
            mAttachmentHeaderContainer.setVisibility(View.GONE);
        } else {

            mAttachmentHeaderContainer.setVisibility(View.VISIBLE);
            mAttachmentHeaderContainer.removeAllViews();

            for (final DiscussionResponseAttachment attachment : attachments) {
                AttachmentView attachmentView = new AttachmentView(getActivity());
                attachmentView.setAttachment(attachment, attachment.getName());
                attachmentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AttachmentView attachmentView = (AttachmentView) view;
                        // Logs the name, then opens the download dialog through the same path that
                        // AttachmentClickListener uses.
                        Timber.d(((DiscussionResponseAttachment) attachmentView.getAttachment()).getName());
                        onAttachmentViewClicked(attachmentView);
                    }
                });
                mAttachmentHeaderContainer.addView(attachmentView, attachments.indexOf(attachment));
            }
            mList.invalidate();
        }
    }

    @Override
    public void onAttachmentListLoaded(ArrayList<DiscussionResponseAttachment> attachments) {
        setAttachments(attachments);
    }

    @Override
    public void onAttachmentViewClicked(AttachmentView attachmentView) {


        // Retrieve attachment from db
        DiscussionResponseAttachment attachment = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.blockingGetAttachmentsForAttachment(getActivity(), ((DiscussionResponseAttachment) attachmentView.getAttachment()).getId());

        // The dialog is shown in the child fragment manager, so it belongs to this fragment, and
        // it receives the copy re-read by id rather than the one held by the view.
        DiscussionsAttachmentDownloadFragment dialogFrag = DiscussionsAttachmentDownloadFragment.newInstance(attachment);
        dialogFrag.show(getChildFragmentManager(), DOWNLOADER_TAG);

    }

    @Override
    public void onDestroy() {
        // The loader is destroyed and any pending download cancelled before calling super.
        if (mDiscussionResponsesLoader != null) {
            mDiscussionResponsesLoader.destroy();
        }

        if (mAttachmentListDownloader != null) {
            mAttachmentListDownloader.cancel(true);
            mAttachmentListDownloader = null;
        }
        super.onDestroy();
    }

    /**
     * Records the ListView's first item and its top scroll offset
     */
    private void saveScrollOffset() {

        // The position counts header views; if no child is laid out, the offset falls back to 0.
        mListPosition = mList.getFirstVisiblePosition();

        View v = mList.getChildAt(0);
        mTopOffset = (v == null) ? 0 : v.getTop();

    }

    /**
     * Restores the ListView's first item and its top scroll offset
     */
    private void restoreScrollOffset() {
        // Applies both saved values at once; with position 3 and offset -40, the fourth list item
        // sits 40px above the list's top edge.
        mList.setSelectionFromTop(mListPosition, mTopOffset);
    }
}
