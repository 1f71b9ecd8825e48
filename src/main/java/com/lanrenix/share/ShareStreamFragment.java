/*
 * Shows a scrolling stream of shared items in one of three modes: a person's profile when a
 * "personaId" argument is given, a single course when the activity intent carries a
 * "courseParcel", and otherwise a dashboard with a filter spinner. Data comes in on two paths. A
 * LoadWrapper query reaches onCursorLoaded, which keeps the rows that fit the mode, converts them
 * to ShareStreamVOs on a background task and replaces the list. Scrolling to the end makes
 * PagingAdapter start a LoaderManager loader, whose page is saved to the content resolver and
 * appended in handleNewItemsLoaded. Both paths end in StreamAdapter.updateData, which shares
 * mShareStreamVOs, mSelectedFilterIndex and mListPosition with the fragment. setHeaderView must
 * run before onActivityCreated, which builds the adapters and starts the query; each onResume
 * re-queries.
 */
package com.lanrenix.share;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.lanrenix.R;
import com.lanrenix.discussions.DiscussionsListFragment;
import com.lanrenix.util.EndlessAdapter;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.ContainerInfo;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.DiscussionTopic;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.ShareStreamItem.EntryType;
import com.dratetia.api.data.ShareStreamItem.ShareStreamItemContract;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.fetcher.ShareStreamFetcher;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.loader.ShareStreamPageLoader;
import com.dratetia.api.loader.ShareStreamProfileStreamLoader;
import com.dratetia.api.util.DateUtil;
import com.tack.android.util.AsyncTask;
import com.tack.android.util.ConfigUtil;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ShareStreamFragment extends Fragment implements LoadWrapper.LoadWrapperListener,
    AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, ISheetFragment,
    AttachmentView.AttachmentClickListener, OnRefreshListener
{
    /**
     * Bundle key for the list's first visible position; onActivityCreated reads it back into
     * mListPosition, and StreamAdapter then selects that row after the next data update.
     */
    private static final String LIST_FIRST_VISIBLE_POSITION = "_listFirstVisiblePos";
    /**
     * Bundle key for the spinner position, restored into mSelectedFilterIndex so a filtered view
     * stays filtered after recreation.
     */
    private static final String SELECTED_FILTER_INDEX       = "_selectedFilterIndex";
    /**
     * Fragment tag for the post dialog; showPostDialog looks it up so that an existing dialog is
     * removed in the same transaction that shows the new one.
     */
    private static final String POST_DIALOG_TAG             = "com.lanrenix.share.ShareStreamFragment#PostDialog";
    /**
     * Tag for the attachment download dialog, which is shown through the child fragment manager.
     */
    private static final String DOWNLOADER_TAG = "ShareAttachmentDownloadFragmentTag";

    /**
     * Set in onActivityCreated in both modes and reports back through onCursorLoaded, onFetchStart
     * and onFetchEnded; refreshStream does nothing while it is null.
     */
    private LoadWrapper                                          mLoader;
    // UI
    private Spinner                                              mShareSpinner;
    private View                                                 mUpButton;
    private View                                                 mAllActivityHeader;
    private ShareStreamListView                                  mList;
    /**
     * The adapter the list actually uses. It wraps mStreamAdapter and adds a pending row at the
     * end, and that row is what starts the next page load.
     */
    PagingAdapter                                                mPagingAdapter;
    StreamAdapter                                                mStreamAdapter;

    // Data and state
    List<ShareStreamVO>                                          mShareStreamVOs;
    /**
     * Non-null once the "personaId" argument is read, which puts the fragment in profile mode. In
     * loading, cursor filtering, paging and avatar clicks, this check comes before the course
     * check.
     */
    private String                                               mPersonaId;
    /**
     * -1 means no course. Only values above 0 are treated as course mode, and the value comes from
     * the course's campus id.
     */
    private long                                                 mCourseId        = -1;
    /**
     * -1 means no position is pending. Any other value is selected by StreamAdapter's delayed
     * runnable, which then resets the field to -1.
     */
    private int                                                  mListPosition    = -1;
    /**
     * Index of the spinner entry. Index 0 shows everything. updateData re-runs filterStream only
     * when the index is exactly 1 and the incoming data is not already filtered.
     */
    private int                                                  mSelectedFilterIndex;
    private ShareStreamContainerView                             mShareStreamContainerView;
    /**
     * Becomes true once the first cursor result is shown. Until then cacheInBackground starts no
     * page loader, so paging can't begin before the first query result has filled the list.
     */
    private boolean                                              initialLoadComplete;
    /**
     * True when the last page returned fewer than ShareStreamFetcher.ITEMS_PER_PAGE items.
     * cacheInBackground returns its negation to tell the endless adapter whether more may follow.
     */
    private boolean                                              noMoreItems;
    /**
     * Inflated without a parent so it can be handed out as the endless adapter's pending row.
     */
    private View                                                 pageLoadingView;
    private LinearLayout                                         mNoPostsMessageContainer;
    // Callbacks
    // -------------------------------------------
    private OnClickListener                                      mPostButtonClickListener = new OnClickListener() {
                                                                                              @Override
                                                                                              public void onClick(
                                                                                                  View v)
                                                                                              {
                                                                                                  showPostDialog();
                                                                                              }
                                                                                          };
    /*
     * Loads the next page of a person's profile stream.
     */
    private LoaderCallbacks<ArrayList<ShareStreamItem>> shareStreamPersonDetailLoader = new LoaderCallbacks<ArrayList<ShareStreamItem>>()
                                                                                          {

                                                                                              @Override
                                                                                              public Loader<ArrayList<ShareStreamItem>> onCreateLoader(
                                                                                                  int loaderId,
                                                                                                  Bundle bundle)
                                                                                              {
                                                                                                  // Builds a profile loader for mPersonaId with the
                                                                                                  // current auth token. Its start point is
                                                                                                  // getLastItemDate, so the request is anchored at the
                                                                                                  // last item already listed.
                                                                                                  PearsonAccountManager pam = PearsonAccountManager
                                                                                                      .get();

                                                                                                  String token = pam
                                                                                                      .findAuthToken(getActivity());
                                                                                                  return new ShareStreamProfileStreamLoader(
                                                                                                      getActivity(),
                                                                                                      mPersonaId,
                                                                                                      token,
                                                                                                      getLastItemDate());
                                                                                              }

                                                                                              @Override
                                                                                              public void onLoadFinished(
                                                                                                  Loader<ArrayList<ShareStreamItem>> loader,
                                                                                                  ArrayList<ShareStreamItem> items)
                                                                                              {
                                                                                                  // Each result page is appended to the existing list,
                                                                                                  // not substituted for it.
                                                                                                  handleNewItemsLoaded(items);
                                                                                              }

                                                                                              @Override
                                                                                              public void onLoaderReset(
                                                                                                  Loader<ArrayList<ShareStreamItem>> loader)
                                                                                              {
                                                                                              }
                                                                                          };
    private boolean                                              mIsPhoneMode;
    private View                                                 mPostViewContainer;

    /**
     * Callbacks for the next page of the dashboard or course stream. Loader id 0 is shared with
     * the profile callbacks, and each page load recreates the loader.
     */
    private LoaderCallbacks<ArrayList<ShareStreamItem>>          shareStreamPagerLoader   = new LoaderCallbacks<ArrayList<ShareStreamItem>>()
                                                                                              {

                                                                                                  @Override
                                                                                                  public Loader<ArrayList<ShareStreamItem>> onCreateLoader(
                                                                                                      int loaderId,
                                                                                                      Bundle bundle)
                                                                                                  {
                                                                                                      PearsonAccountManager pam = PearsonAccountManager
                                                                                                          .get();
                                                                                                      String token = pam
                                                                                                          .findAuthToken(getActivity());
                                                                                                      // Stays null on the dashboard; in course mode it is
                                                                                                      // built from mCourseId and passed to the page
                                                                                                      // loader.
                                                                                                      String groupId = null;

                                                                                                      if (mCourseId > 0)
                                                                                                      {
                                                                                                          groupId = ShareStreamItem
                                                                                                              .makeCourseGroupFromId(mCourseId);
                                                                                                      }

                                                                                                      return new ShareStreamPageLoader(
                                                                                                          getActivity(),
                                                                                                          getLastItemDate(),
                                                                                                          token,
                                                                                                          groupId);
                                                                                                  }

                                                                                                  @Override
                                                                                                  public void onLoadFinished(
                                                                                                      Loader<ArrayList<ShareStreamItem>> loader,
                                                                                                      ArrayList<ShareStreamItem> items)
                                                                                                  {
                                                                                                      handleNewItemsLoaded(items);
                                                                                                  }

                                                                                                  @Override
                                                                                                  public void onLoaderReset(
                                                                                                      Loader<ArrayList<ShareStreamItem>> loader)
                                                                                                  {
                                                                                                  }
                                                                                              };

    /**
     * The arguments may hold a "personaId" string; without one the fragment takes its mode from
     * the activity intent instead.
     */
    public static ShareStreamFragment newInstance(Bundle fragArgs)
    {
        ShareStreamFragment frag = new ShareStreamFragment();
        frag.setArguments(fragArgs);
        return frag;
    }

    public ShareStreamFragment()
    {
        // Created here so getLastItemDate and handleNewItemsLoaded have a list to read and append
        // to before the first cursor result arrives.
        mShareStreamVOs = new ArrayList<ShareStreamVO>();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    /**
     * This allows a fragment that is instaniating this fragment to set a
     * custom header view on the ShareStream.
     * @param headerView
     */
    public void setHeaderView(View headerView)
    {
        // Only takes effect when called before onActivityCreated, which adds this view as a list
        // header. On phones, updateData also looks inside it for an empty_stream_message view to
        // show when the stream is empty.
        mHeaderView = headerView;
    }

    private View mHeaderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Phone mode is decided each time the view is created; the layout choices in
        // onActivityCreated and updateData depend on it.
        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
        View rootView = inflater.inflate(R.layout.frag_share_stream, container, false);
        mList = (ShareStreamListView)rootView.findViewById(android.R.id.list);
        mShareSpinner = (Spinner)rootView.findViewById(R.id.share_spinner);
        mAllActivityHeader = rootView.findViewById(R.id.all_activities);
        mShareStreamContainerView = (ShareStreamContainerView)rootView
            .findViewById(R.id.share_stream_container);
        mShareStreamContainerView.setContentView(rootView.findViewById(R.id.share_stream_view));
        mRefreshButton = (ImageButton)rootView.findViewById(R.id.refresh_button);
        mPostShareButton = (Button)rootView.findViewById(R.id.post_share_button);
        mActionBar = (RelativeLayout)rootView.findViewById(R.id.actionbar);
        mUpButton = rootView.findViewById(R.id.up_container);
        // Inflated without a parent so that PagingAdapter can return it as the trailing loading
        // row.
        pageLoadingView = inflater.inflate(R.layout.view_page_loader, null);
        mNoPostsMessageContainer = (LinearLayout)rootView.findViewById(R.id.share_stream_no_posts);
        mPullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        // May be absent from the inflated layout; onActivityCreated checks for null before using
        // it.
        mPostViewContainer = rootView.findViewById(R.id.share_stream_post_container_for_phone);
        return rootView;
    }

    private PullToRefreshLayout mPullToRefreshLayout;

    private RelativeLayout mActionBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The window flag is only set when ConfigUtil.hasV11 reports that the platform version
        // supports it.
        if (ConfigUtil.hasV11())
        {
            // Enable hardware acceleration for the window
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // The container only gets a ShareStreamListener when the hosting activity implements that
        // interface.
        if (getActivity() instanceof ShareStreamContainerView.ShareStreamListener)
        {
            mShareStreamContainerView
                .setShareStreamListener((ShareStreamContainerView.ShareStreamListener)getActivity());
        }

        if (getActivity() instanceof ISheetListener)
        {
            // Item clicks and item views use this listener to open sheets; setSheetListener can
            // also supply it later.
            mSheetListener = (ISheetListener)getActivity();
        }
        // ---------
        // Stream
        mStreamAdapter = new StreamAdapter();
        mPagingAdapter = new PagingAdapter(mStreamAdapter);
        // cacheInBackground only starts LoaderManager loaders. The fetch runs in those loaders,
        // and its results come back through handleNewItemsLoaded.
        mPagingAdapter.setRunInBackground(false);

        if (mHeaderView != null)
        {
            // The header is added before setAdapter, which ListView requires on older platform
            // versions.
            mList.addHeaderView(mHeaderView);
        }
        mList.setAdapter(mPagingAdapter);
        mList.setOnItemClickListener(this);
        // Pause image fetching while the list is flinging, for smooth
        // scrolling.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false,
            true);
        // In phone mode with a post container, StreamScrollListener later replaces this listener,
        // so image pausing on fling applies only outside that case.
        mList.setOnScrollListener(listener);

        // Check for previous state of this fragment.
        if (savedInstanceState != null)
        {
            // Restore UI selections.
            // List view position.
            mListPosition = savedInstanceState.getInt(LIST_FIRST_VISIBLE_POSITION);
            // Filter selection
            mSelectedFilterIndex = savedInstanceState.getInt(SELECTED_FILTER_INDEX);
        }
        else
        {
            // A fresh start has no list position to restore and shows the unfiltered stream.
            mListPosition = -1;
            mSelectedFilterIndex = 0;
        }
        if (getArguments() != null)
        {
            // A missing argument leaves mPersonaId null, which selects course or dashboard mode
            // below.
            mPersonaId = getArguments().getString("personaId");
        }
        if (mPersonaId != null)
        {
            // Profile mode keeps the stream container permanently shown with no action bar, and
            // locks it on phones.
            mShareStreamContainerView.setNeverHideStream(true);
            mActionBar.setVisibility(View.GONE);
            mShareStreamContainerView.show(false);
            if (mIsPhoneMode)
            {
                mShareStreamContainerView.setLocked(true);
            }
            mLoader = new LoadWrapper(this, savedInstanceState, this);
            // Queries this user's items. The dashboard and course path below passes true as the
            // second argument where this passes false.
            mLoader.start(ShareStreamItemContract.getQueryArgsForUser(mPersonaId), false);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mList
                .getLayoutParams();
            // The profile stream gets the same margin on all four sides, and the container's
            // padding is cleared in its place.
            int margin = getResources().getDimensionPixelSize(R.dimen.share_stream_list_margin);
            if (mlp != null)
            {
                mlp.setMargins(margin, margin, margin, margin);
            }
            mShareStreamContainerView.setPadding(0, 0, 0, 0);
        }
        else
        {
            // The course comes from the activity's intent, not the fragment arguments; when it is
            // absent the stream acts as the dashboard.
            Course course = getActivity().getIntent().getParcelableExtra("courseParcel");
            boolean isDashboard = false;

            if (course != null)
            {
                isDashboard = false;
            }
            else
            {
                isDashboard = true;
            }

            if (course != null)
            {
                mCourseId = course.getCampusId();
            }

            if (isDashboard)
            {
                // Only the dashboard offers the filter spinner; its entries come from
                // share_stream_filter_options, and position 0 means all activity.
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.share_spinner_text_view,
                    getResources().getStringArray(R.array.share_stream_filter_options));
                spinnerAdapter.setDropDownViewResource(R.layout.share_spinner_dropdown);
                mShareSpinner.setAdapter(spinnerAdapter);
                mShareSpinner.setOnItemSelectedListener(this);
                mShareSpinner.setVisibility(View.VISIBLE);
            }
            else
            {
                // A course stream has no filter and shows the all-activities header instead.
                mAllActivityHeader.setVisibility(View.VISIBLE);
            }
            mRefreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    refreshStream();
                }
            });
            mPostShareButton.setOnClickListener(mPostButtonClickListener);
            mUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The up control collapses the stream container.
                    mShareStreamContainerView.hide();
                }
            });
            if (mIsPhoneMode)
            {
                // On phones the stream fills the screen: the action bar is hidden, and the
                // container is shown and locked so it can't be collapsed.
                mActionBar.setVisibility(View.GONE);
                mShareStreamContainerView.setNeverHideStream(true);
                mShareStreamContainerView.setEnabled(false);
                mShareStreamContainerView.setLocked(true);
                mShareStreamContainerView.show(false);
                // setup the pull to refresh
                if (isDashboard)
                {
                    // The dashboard uses the standard pull-to-refresh style and a course stream
                    // uses the dark one, both in the share action bar colour.
                    PullToRefreshUtil.setupPullToRefresh(getActivity(),
                        getResources().getColor(R.color.action_bar_share), this,
                        mPullToRefreshLayout);
                }
                else
                {
                    PullToRefreshUtil.setupDarkPullToRefresh(getActivity(),
                        getResources().getColor(R.color.action_bar_share), this,
                        mPullToRefreshLayout);
                }
                // onFetchEnded only clears the refresh indicator after this has been set.
                mIsPullToRefreshSetup = true;
                if (mPostViewContainer != null)
                {
                    mPostViewContainer.setVisibility(View.VISIBLE);
                    mPostViewContainer.setOnClickListener(mPostButtonClickListener);
                    // Replaces the image-pausing scroll listener set above, so that scrolling
                    // slides the post container in and out.
                    mList.setOnScrollListener(new StreamScrollListener());
                }
            }
            mLoader = new LoadWrapper(this, savedInstanceState, this);
            mLoader.start(ShareStreamItemContract.getQueryArgs(), true);
        }
    }

    private boolean mIsPullToRefreshSetup;

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one just after onActivityCreated started the
        // loader, so the stream is re-queried each time the fragment returns to the foreground.
        refreshStream();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mAsyncTask != null)
        {
            // Cancels any cursor-to-VO conversion still running from onCursorLoaded.
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    private ISheetListener                    mSheetListener;
    private ImageButton                       mRefreshButton;
    private Button                            mPostShareButton;
    /**
     * Holds at most one conversion at a time: onCursorLoaded cancels the previous one before
     * starting another, and onPostExecute clears the field once the result is applied.
     */
    private AsyncTask<ArrayList<ShareStreamItem>, Void, ArrayList<ShareStreamVO>> mAsyncTask;

    @Override
    public void setSheetListener(ISheetListener listener)
    {
        mSheetListener = listener;
    }

    /**
     * show(ft, tag) commits the transaction itself, so the commit this lint check looks for is
     * done by the dialog. Any earlier post dialog is removed in the same transaction, and the
     * transaction goes on the back stack.
     */
    @SuppressLint("CommitTransaction")
    public void showPostDialog()
    {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ShareStreamPostFragment postFrag = ShareStreamPostFragment.newInstance(null, mCourseId);
        // The post fragment targets this fragment with REQUEST_CODE_POST; it is created with no
        // item and the current mCourseId, which is -1 outside course mode.
        postFrag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
        postFrag.show(ft, POST_DIALOG_TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Get the current index from the UI.
        int topVisiblePosition;
        // State can be saved when no view exists; -1 then matches the "no position" value used by
        // mListPosition.
        if (mList != null)
        {
            topVisiblePosition = mList.getFirstVisiblePosition();
        }
        else
        {
            topVisiblePosition = -1;
        }
        int spinnerPosition;
        if (mShareSpinner != null)
        {
            // The spinner's current selection is saved whether or not the spinner is visible; 0 is
            // used when there is no spinner.
            spinnerPosition = mShareSpinner.getSelectedItemPosition();
        }
        else
        {
            spinnerPosition = 0;
        }

        // Save to the bundle.
        outState.putInt(LIST_FIRST_VISIBLE_POSITION, topVisiblePosition);
        outState.putInt(SELECTED_FILTER_INDEX, spinnerPosition);
    }

    public void enableShareStreamContainer()
    {
        // Unlocked before enabling; disableShareStreamContainer does the same two steps in reverse
        // order.
        mShareStreamContainerView.setLocked(false);
        mShareStreamContainerView.setEnabled(true);
    }

    public void disableShareStreamContainer()
    {
        mShareStreamContainerView.setEnabled(false);
        mShareStreamContainerView.setLocked(true);
    }

    @Override
    public void onRefreshStarted(View arg0)
    {
        // A pull gesture runs the same refresh as the refresh button.
        refreshStream();
    }

    /**
     * Refreshes the stream to query for new data from the backend.
     */
    public void refreshStream()
    {
        if (mLoader != null)
        {
           Timber.d("Refreshing stream");
           // Hides both the list and the empty message; they come back only when updateData
           // receives the query result.
           showProgressIndicator();
           // The result arrives later through onCursorLoaded, which replaces the whole list, so
           // pages added by paging are dropped on each refresh.
           mLoader.refresh();
        }

    }

    /**
     * Hides the list and the empty message while loading.
     */
    private void showProgressIndicator()
    {
        mNoPostsMessageContainer.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.INVISIBLE);
    }

    private void loadStreamPageBeforeLastItem()
    {
        LoaderManager loaderManager = getLoaderManager();
        // Destroying loader 0 before initLoader makes onCreateLoader run again with the current
        // last-item date; otherwise initLoader would return the existing loader built with the old
        // date. forceLoad then starts the fetch.
        loaderManager.destroyLoader(0);
        loaderManager.initLoader(0, getArguments(), shareStreamPagerLoader).forceLoad();
    }

    private void loadPersonDetailShareStream()
    {
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(0);
        // Same pattern as loadStreamPageBeforeLastItem, but for the profile callbacks, which share
        // loader id 0.
        loaderManager.initLoader(0, getArguments(), shareStreamPersonDetailLoader).forceLoad();
    }

    private long getLastItemDate()
    {
        // Returns -1 only when the list is null. An empty list gives the current time, and
        // otherwise the date of the last listed entry is used, converted with
        // DateUtil.getTimeInGmt.
        long gmtTime = -1;
        if (mShareStreamVOs == null)
        {
            gmtTime = -1;
        }
        else
        {
            if (!mShareStreamVOs.isEmpty())
            {
                ShareStreamVO lastItem = mShareStreamVOs.get(mShareStreamVOs.size() - 1);
                long date = lastItem.streamSortDate;
                // When the last entry groups posts, the last post's sort date is used instead of
                // the entry's own. For example, an entry dated 1000 whose final post is dated 900
                // yields 900 before conversion.
                if (lastItem.posts != null && !lastItem.posts.isEmpty())
                {
                    date = lastItem.posts.get(lastItem.posts.size() - 1).streamSortDate;
                }
                gmtTime = DateUtil.getTimeInGmt(date);
            }
            else
            {
                gmtTime = DateUtil.getTimeInGmt(System.currentTimeMillis());
            }
        }
        return gmtTime;
    }

    void handleNewItemsLoaded(ArrayList<ShareStreamItem> items)
    {
        // A null page changes nothing, including noMoreItems.
        if (items != null)
        {
            // For example, if ITEMS_PER_PAGE were 20, a page of 12 items sets noMoreItems, and the
            // next cacheInBackground call returns false.
            noMoreItems = items.size() < ShareStreamFetcher.ITEMS_PER_PAGE;
            if (items.size() >= 0)
            {
                // The items are saved through the content resolver. The boolean flag is true in
                // course or profile mode and false on the dashboard.
                ShareStreamFetcher.saveResults(getActivity().getContentResolver(), items,
                    (mCourseId > 0 || mPersonaId != null), getActivity());
                mShareStreamVOs.addAll(ShareStreamVO.generateList(getResources(), items));
            }

            // Passes false so that, when the spinner sits on index 1, the combined list is
            // filtered again instead of being shown whole.
            mStreamAdapter.updateData(mShareStreamVOs, false);
            mPagingAdapter.onItemsReady();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> list)
    {
    }

    /**
     * Handler for spinner selection changes.  Applies a filter to the stream based on the selected private group
     */
    @Override
    public void onItemSelected(AdapterView<?> list, View view, int position, long id)
    {
        // The list stays hidden until updateData, directly or through filterStream, shows the
        // chosen data.
        showProgressIndicator();

        mSelectedFilterIndex = position;

        switch (position)
        {
            case 0: // All Activity
                // Shows the full unfiltered list; true stops updateData from filtering it again.
                mStreamAdapter.updateData(mShareStreamVOs, true);
                mPagingAdapter.onDataReady();
                break;
            default: // Private Group Activity
                // Every non-zero index takes this path, so all of them apply the same filter.
                filterStream();
                break;
        }
    }

    private void  filterStream() {
        // The list is copied first so the background loop iterates over a snapshot; entries
        // appended to mShareStreamVOs later are not seen.
        final List<ShareStreamVO> source = new ArrayList<ShareStreamVO>(mShareStreamVOs);
        new AsyncTask<Void, Void, ArrayList<ShareStreamVO>>() {
            @Override
            protected ArrayList<ShareStreamVO> doInBackground(Void... params) {
                ArrayList<ShareStreamVO> shareStreamForCourse = new ArrayList<ShareStreamVO>();
                for (ShareStreamVO shareStreamItem : source) {
                    if (shareStreamItem != null) {
                        if (shareStreamItem.item != null) {
                            // Keeps only entries whose item belongs to no course; null entries and
                            // entries without an item are dropped.
                            if (!shareStreamItem.item.isItemInAnyCourse()) {
                                shareStreamForCourse.add(shareStreamItem);
                            }
                        }
                    }
                }
                return shareStreamForCourse;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareStreamVO> shareStreamVOs) {
                // Passing true makes updateData show this result instead of calling filterStream
                // again, so no loop occurs.
                mStreamAdapter.updateData(shareStreamVOs, true);
                mPagingAdapter.onDataReady();
            }
        }.execute();
    }

    /**
     * Item clicks bring the sheet of the item into view.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id)
    {
        // The position is resolved through the list's own adapter, which accounts for any header
        // row before reaching StreamAdapter's items.
        ShareStreamVO vo = (ShareStreamVO)list.getAdapter().getItem(position);

        // A threaded discussion opens the discussions list sheet for a topic rebuilt from the VO's
        // fields; any other entry opens the detail sheet by its entry id.
        if (vo.entryType == ShareStreamItem.EntryType.THREADED_DISCUSSION)
        {
            UserDiscussionTopic topic = new UserDiscussionTopic();
            DiscussionTopic targetTopic = new DiscussionTopic();
            targetTopic.setDescription(vo.topic.getContent());
            targetTopic.setTitle(vo.topic.getTitle());
            targetTopic.setId(vo.topicId);
            ContainerInfo containerInfo = new ContainerInfo();
            containerInfo.setCourseID(vo.courseId);
            containerInfo.setCourseTitle(vo.courseTitle);
            containerInfo.setContentItemID(vo.threadId);
            targetTopic.setContainerInfo(containerInfo);
            topic.setTopic(targetTopic);

            Bundle args = new Bundle();
            // The keys are written as literal strings, so they must match the ones
            // DiscussionsListFragment reads.
            args.putInt("com.lanrenix.discussions.DiscussionsListFragment#KeyMode", 1);
            args.putParcelable("com.lanrenix.discussions.DiscussionsListFragment#UserTopicKey", topic);
            SheetDescriptor descriptor = new SheetDescriptor(DiscussionsListFragment.class, args);
            // Needs a sheet listener, supplied either by an activity implementing ISheetListener
            // or through setSheetListener.
            mSheetListener.addSheetFragment(descriptor);
        }
        else
        {
            Bundle args = new Bundle();
            args.putString("shareStreamItemEntryId", vo.entryId);

            SheetDescriptor descriptor = new SheetDescriptor(ShareDetailFragment.class, args);
            mSheetListener.addSheetFragment(descriptor);
        }
    }

    @Override
    public void onCursorLoaded(Cursor cursor)
    {
        // Keeps only the rows that fit the current mode. Profile mode keeps items shared with
        // followers, course mode keeps items in mCourseId, and the dashboard keeps items cached
        // from the dashboard stream.
        ArrayList<ShareStreamItem> itemList = new ArrayList<ShareStreamItem>(cursor.getCount());

        // Marshal results to a new list so we can filter them after.
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                ShareStreamItem item = ShareStreamItemContract.fromCursor(cursor);
                if (mPersonaId != null)
                {
                    if (item.isSharedWithFollowers())
                    {
                        itemList.add(item);
                    }
                }
                // if we are in course mode, filter out items not for that
                // course.
                else if (mCourseId > 0)
                {
                    if (item.isItemInCourse(mCourseId))
                    {
                        itemList.add(item);
                    }
                }
                else
                {
                    if (item.isCachedFromDashStream())
                    {
                        itemList.add(item);
                    }
                }

                cursor.moveToNext();
            }
        }
        // The cursor is closed here once it has been copied, so the caller must not use it
        // afterwards.
        cursor.close();

        // Parse the ShareStreamVOs off the UI thread because this here's CPU
        // time sucking slow.
        if (mAsyncTask != null)
        {
            // A newer cursor wins over any conversion still running for an older one.
            mAsyncTask.cancel(true);
        }
        mAsyncTask = new AsyncTask<ArrayList<ShareStreamItem>, Void, ArrayList<ShareStreamVO>>() {

            @Override
            protected ArrayList<ShareStreamVO> doInBackground(ArrayList<ShareStreamItem>... params)
            {
                // generateList runs off the UI thread, because converting items into
                // ShareStreamVOs is slow.
                return ShareStreamVO.generateList(getResources(), params[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<ShareStreamVO> result)
            {
                // The result is dropped if the fragment has detached while the conversion ran.
                if (getActivity() != null && isAdded())
                {
                    // Replaces the whole list instead of appending, so a re-query resets paging
                    // back to the query result.
                    mShareStreamVOs = result;
                    mStreamAdapter.updateData(result, false);
                    mPagingAdapter.onDataReady();
                    // From here on cacheInBackground may start page loaders.
                    initialLoadComplete = true;
                    // re-enable the sharestream container
                    mShareStreamContainerView.setEnabled(true);
                    mAsyncTask = null;
                }
            }
        };

        if (isAdded())
        {
            // When the fragment is not added, the task is created but never started, and
            // mAsyncTask keeps referring to it.
            mAsyncTask.execute(itemList);
        }
    }

    @Override
    public void onFetchStart()
    {
        if (mIsPhoneMode && mIsPullToRefreshSetup)
        {
        }
    }

    @Override
    public void onFetchEnded()
    {
        if (mIsPhoneMode && mIsPullToRefreshSetup)
        {
            // Stops the pull-to-refresh indicator once the fetch has ended.
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Adds the trailing loading row to StreamAdapter. Reaching that row calls cacheInBackground,
     * and the loaded page is reported back through onItemsReady.
     */
    class PagingAdapter extends EndlessAdapter {

        PagingAdapter(StreamAdapter wrapped)
        {
            super(wrapped);
        }

        @Override
        protected View getPendingView(ViewGroup parent)
        {

            // Always returns the same inflated view, so only one loading row is in use at a time.
            return pageLoadingView;
        }

        /**
         * Starts loading the next page of the stream once the initial load is
         * done. Returns whether more items may follow.
         */
        @Override
        protected boolean cacheInBackground() throws Exception
        {
            // Before the first cursor result nothing is loaded, but the return value still comes
            // from noMoreItems, which starts as false.
            if (initialLoadComplete && mPersonaId == null)
            {
                loadStreamPageBeforeLastItem();
            }
            else if (initialLoadComplete)
            {
                loadPersonDetailShareStream();
            }
            return !noMoreItems;
        }

        /**
         * This is called by the stream fragment when new cached items are ready
         * to append.
         */
        public void onItemsReady()
        {
            // Tells the endless adapter that the page appended by handleNewItemsLoaded is ready.
            this.onDataReady();
        }

        @Override
        protected void appendCachedData()
        {
            // If want to append items to the CourseActivityAdapter.  Not used as of now.
        }
    }

    /**
     * Feeds stream entries to the list. It also handles visibility of the list and the empty
     * message, and the delayed restore of mListPosition.
     */
    private class StreamAdapter extends BaseAdapter {

        List<ShareStreamVO> mItems = new ArrayList<ShareStreamVO>();
        private Handler mListPositionHandler;
        /**
         * Selects the pending position and then clears it to -1, so the next update measures the
         * position afresh.
         */
        private Runnable mListPositionSelector = new Runnable() {

            @Override
            public void run()
            {
                mList.setSelection(mListPosition);
                mListPosition = -1;
            }
        };

        public StreamAdapter()
        {
        }

        /**
         * With isFiltered false and filter index 1, it only starts filterStream and leaves views
         * alone; the filtered result comes back here with true. Otherwise a non-empty list is
         * shown and its position restored. An empty list shows the no-posts message, except in
         * phone profile mode, where the list and the header's empty message stay visible.
         */
        public void updateData(List<ShareStreamVO> items, boolean isFiltered)
        {
            View emptyViewForPhone = null;
            if (!isFiltered && 1 == mSelectedFilterIndex)
            {
                filterStream();
            }
            else
            {
            	if ( mIsPhoneMode && mHeaderView != null)
            	{
            		emptyViewForPhone = mHeaderView.findViewById(R.id.empty_stream_message);
            	}
                if (items!=null && items.size()>0)
                {
                    // The adapter keeps a reference to the given list rather than a copy, so later
                    // appends to mShareStreamVOs reach it before notifyDataSetChanged.
                    mItems = items;
                    notifyDataSetChanged();

                    mNoPostsMessageContainer.setVisibility(View.INVISIBLE);
                    mList.setVisibility(View.VISIBLE);
                    // With no restored position pending, the current first visible row is kept, so
                    // the list does not jump when new data arrives.
                    mListPosition = (mList != null && mListPosition == -1)
                        ? mList.getFirstVisiblePosition()
                        : mListPosition;
                    mListPositionHandler = (mListPositionHandler == null) ? new Handler()
                        : mListPositionHandler;
                    // Selection is posted with a delay so the list handles the data change before
                    // setSelection runs; one Handler is created lazily and reused.
                    mListPositionHandler.postDelayed(mListPositionSelector, 50);
                    if (emptyViewForPhone != null) {
                    	emptyViewForPhone.setVisibility(View.GONE);
                    }
                }
                else
                {
                	// In phone profile mode the list stays visible, because the header carries its
                	// own empty-stream message.
                	if (mIsPhoneMode && !TextUtils.isEmpty(mPersonaId)) {
                		mNoPostsMessageContainer.setVisibility(View.INVISIBLE);
                		mList.setVisibility(View.VISIBLE);
                		if ( emptyViewForPhone != null) {
                			emptyViewForPhone.setVisibility(View.VISIBLE);
                		}
                	} else {
	                    mList.setVisibility(View.INVISIBLE);
	                    mNoPostsMessageContainer.setVisibility(View.VISIBLE);
                	}
                }
            }

        }

        @Override
        public int getCount()
        {
            // A null item list counts as empty.
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public ShareStreamVO getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            ShareStreamVO vo = getItem(position);
            // Dirty entries are reported as disabled, so the list does not deliver clicks on them.
            return !vo.isDirty;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Two row classes are used, chosen by entry type; convertView is reused only when it
            // is already the class this entry needs, and otherwise a new view is built.
            ShareStreamVO item = getItem(position);
            boolean clickAvatar = true;
            RelativeLayout v = null;
            // show the profile view and don't open the sheet if we are in the context of a profile.
            if (!TextUtils.isEmpty(mPersonaId))
            {
                // In a profile context avatar clicks must not open another profile sheet.
                clickAvatar = false;
            }
            if (item.entryType == EntryType.THREADED_DISCUSSION)
            {
                ShareStreamItemTopicView topicView = null;
                if (!(convertView instanceof ShareStreamItemTopicView))
                {
                    // Topic rows get the phone-mode flag, while item rows below are always built
                    // with false.
                    topicView = new ShareStreamItemTopicView(getActivity(), mIsPhoneMode);
                    v = topicView;
                }
                else
                {
                    topicView = (ShareStreamItemTopicView)convertView;
                    v = topicView;
                }
                // Topic rows always get the sheet listener together with the clickAvatar flag;
                // item rows instead get a null listener when avatars should not be clickable.
                topicView.setShareStreamItems(item, mSheetListener, clickAvatar);
            }
            else
            {
                ShareStreamItemView itemView = null;
                if (!(convertView instanceof ShareStreamItemView))
                {
                    itemView = new ShareStreamItemView(getActivity(), false);
                    v = itemView;
                }
                else
                {
                    itemView = (ShareStreamItemView)convertView;
                    v = itemView;
                }
                itemView.setShareStreamItemAndListeners(item, clickAvatar ? mSheetListener : null, ShareStreamFragment.this);
                itemView.setParentFrag(ShareStreamFragment.this);
            }
            return v;
        }
    }

    /**
     * TOP means the content is moving up through the list, which hides the post container; BOTTOM
     * means it is moving down, which reveals it.
     */
    private enum SwipeDirection {
        TOP, BOTTOM, NONE
    };

    /**
     * Slides the phone post container out of view while the user drags content up and back in
     * while dragging down. It compares each callback's first visible item and its screen top with
     * the values from the previous callback.
     */
    private class StreamScrollListener implements OnScrollListener
    {
        /**
         * Starts at -1 so that the first callback, with item 0 or more, counts as moving up.
         */
        private int  mFirstVisibleItem = -1;
        private int  mTop              = 0;

        private int  mScrollState;
        private int  mScaledTouchSlop;

        private AnimatorListener mSlideUpListener = new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mIsAnimationInProgress = false;
                mIsPostContainerVisible = true;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        };
        private AnimatorListener mSlideDownListener = new AnimatorListener()
                                                    {

                                                        @Override
                                                        public void onAnimationStart(
                                                            Animator animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(
                                                            Animator animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(
                                                            Animator animation)
                                                        {
                                                            mIsAnimationInProgress = false;
                                                            mIsPostContainerVisible = false;
                                                        }

                                                        @Override
                                                        public void onAnimationCancel(
                                                            Animator animation)
                                                        {
                                                        }
                                                    };
        /**
         * The container starts on screen, so the first upward drag slides it down.
         */
        private boolean              mIsPostContainerVisible = true;
        private boolean              mIsAnimationInProgress  = false;
        private int                  mOffsetY;
        private Interpolator         mInterpolator;

        StreamScrollListener()
        {
            // The slide distance equals the container's height, so sliding down by it moves the
            // container fully out of view.
            mOffsetY = getResources().getDimensionPixelSize(
                R.dimen.share_stream_post_container_height);
            mInterpolator = new AccelerateDecelerateInterpolator();
            final ViewConfiguration viewConfiguration = ViewConfiguration
                .get(getActivity());
            mScaledTouchSlop = viewConfiguration.getScaledTouchSlop();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Remembers the state so onScroll only reacts during finger drags, not flings or idle
            // callbacks.
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
        {

            SwipeDirection direction;

            // An empty list has no first child, so the callback is ignored and the stored values
            // stay as they were.
            View firstVisibleView = listView.getChildAt(0);
            if (firstVisibleView != null)
            {
                direction = SwipeDirection.NONE;
                int[] location = new int[2];
                firstVisibleView.getLocationOnScreen(location);
                int top = location[1];
                int offset = Math.abs(mTop - top);
                // Direction comes from a change of first visible item when there is one. Otherwise
                // the pixel top decides, so a row moving from y=300 to y=280 counts as TOP and an
                // unchanged top also counts as TOP.
                if (firstVisibleItem > mFirstVisibleItem)
                {
                    direction = SwipeDirection.TOP;
                }
                else if (firstVisibleItem < mFirstVisibleItem)
                {
                    direction = SwipeDirection.BOTTOM;
                }
                if (direction == SwipeDirection.NONE)
                {
                    if (top <= mTop)
                    {
                        direction = SwipeDirection.TOP;
                    }
                    else
                    {
                        direction = SwipeDirection.BOTTOM;
                    }
                }
                if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                {
                    // For example, with a scaled touch slop of 16 px, a move of 8 px or more
                    // triggers a slide, and no new slide starts while one is running.
                    if (offset >= mScaledTouchSlop / 2
                        && !mIsAnimationInProgress)
                    {
                        if (direction == SwipeDirection.TOP)
                        {
                            slideDown();
                        }
                        else
                        {
                            slideUp();
                        }
                    }
                }
                // Saved on every callback with a first child, so the next comparison is always
                // against the latest frame.
                mFirstVisibleItem = firstVisibleItem;
                mTop = top;
            }
        }

        private synchronized void slideUp()
        {
            // Only slides up when the container is currently hidden.
            if (!mIsPostContainerVisible)
            {
                slide(mOffsetY, 0, mSlideUpListener);
            }
        }

        private synchronized void slideDown()
        {
            // Only slides down when the container is currently visible.
            if (mIsPostContainerVisible)
            {
                slide(0, mOffsetY, mSlideDownListener);
            }
        }

        private void slide(float from, float to, AnimatorListener listener)
        {
            // Set before starting the animation; the listener's onAnimationEnd clears it and
            // records the new visibility.
            mIsAnimationInProgress = true;
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(
                mPostViewContainer, "translationY", new float[] {
                    from, to
                });
            // Each slide lasts 300 ms with accelerate-decelerate easing.
            slideAnimator.setDuration(300);
            slideAnimator.setInterpolator(mInterpolator);
            slideAnimator.addListener(listener);
            slideAnimator.start();
        }

    }
    
	@Override
	public void onAttachmentViewClicked(AttachmentView v) {
	    // A stored URI takes precedence over a remote URL; if neither is set, the attachment's own
	    // Media object is passed on.
	    Media media = (Media)v.getAttachment();
	    
	    // replace the passed in media with one that has downloaded content stored in the db
	    if (!TextUtils.isEmpty(media.getUri())) {
	    	// The lookup blocks the calling thread, here the click handler, and the media returned
	    	// from the database replaces the one held by the view.
	    	media = ShareStreamItemContract.blockingGetMediaForUri(getActivity(), media.getUri());
	    } else if (!TextUtils.isEmpty(media.getUrl())) {
	    	media = ShareStreamItemContract.blockingGetMediaForUrl(getActivity(), media.getUrl());
	    } 
	    ShareAttachmentDownloadFragment download = ShareAttachmentDownloadFragment.newInstance(media);
	    // Shown through the child fragment manager, so the download dialog belongs to this
	    // fragment rather than to the activity.
	    download.show(getChildFragmentManager(), DOWNLOADER_TAG);
	}
}
