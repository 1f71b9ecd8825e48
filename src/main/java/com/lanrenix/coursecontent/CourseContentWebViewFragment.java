/*
 * Shows one course menu item's web content in an OpenClassWebView, inside a flingable panel on
 * handsets or laid out directly on tablets. Selecting an item goes through
 * onCourseMenuItemSelected, which opens supported course tools as sheets and otherwise runs
 * loadMenuItem and courseMenuHTMLItemSelected. That path either shows an unsupported-content
 * message or queries the item's child rows through the LoadWrapper. onCursorLoaded passes the
 * first child's tokenized href to setCurrentHref. loadCurrentHref needs both that href and the
 * session info from the DotNeXT loader, so it runs after whichever arrives last; it swaps in the
 * session token, sets the session cookies and loads the URL. The href, session, selected item,
 * last URL, message and panel state are saved in onSaveInstanceState and restored in
 * onActivityCreated.
 */
package com.lanrenix.coursecontent;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.OpenClassWebView;
import com.dratetia.api.account.NextSessionHelper;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.CourseTool;
import com.dratetia.api.data.DotNeXTSessionInfo;
import com.dratetia.api.data.HttpFileLoaderInfo;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.loader.DotNeXTSessionInfoLoader;
import com.dratetia.api.loader.HttpFileLoader;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

/**
 * Receives the child-item query results from LoadWrapper through onCursorLoaded, and the results
 * of WebView downloads through onFileLoaded and onFileFailed.
 */
public class CourseContentWebViewFragment extends Fragment implements LoadWrapper.LoadWrapperCursorListener, HttpFileLoader.Listener {

    private View instructionsView;
    private ViewGroup mWebviewActionHeader;
    private CourseContentFlingableView mFlingView;
    private ViewGroup mFlingViewContent;
    private ImageButton mCollapseButton;
    private TextView mContentTitle;
    private View mUnsupportedView;
    private TextView mUnsupportedText;
    private OpenClassWebView mWebView;
    private SmoothProgressBar mWebViewProgressBar;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mRefreshButton;

    private ProgressBar progressBar;
    private LoadWrapper loaderWrapper;

    private User mMe;
    private long mCourseId;
    /**
     * The href for the current content, still holding the session-token placeholder; null means no
     * content is selected. The token is substituted only in loadCurrentHref, so a refreshed
     * session can rebuild the URL from this value.
     */
    private String currentTokenizedHref;
    private DotNeXTSessionInfo currentDotNeXTSessionInfo;
    /**
     * Set whenever a new URL is handed to the WebView, and consumed by clearHistoryIfNecessary
     * once the page finishes, so Back cannot reach pages of a previously selected item.
     */
    private boolean mShouldResetHistory;
    /**
     * The substituted URL last given to the WebView; loadCurrentHref skips a URL equal to it. It
     * is reset to "" on a load error and in clearCurrentHref so the same URL can be loaded again.
     */
    private String mLastLoadedUrl;
    /**
     * -1 means no item is selected; 0 is the root entry, which shows the instructions view instead
     * of web content.
     */
    private long mMenuItemId = -1;
    private boolean mUserIsInstructor;
    private ISheetListener mSheetListener;
    private Callback mCallback;
    private CourseMenuItem mSelectedMenuItem;

    /**
     * True when the layout has no fling view; expand, collapse, hide and peek then do nothing, and
     * isContentExpanded always reports true.
     */
    private boolean mIsTablet;

    private static final String TAG = LogUtils.makeLogTag(CourseContentWebViewFragment.class);
    private static final String DOT_NEXT_SESSION_INFO_KEY = "keyDotNextSessionInfo";
    private static final String TOKENIZED_HREF_BUNDLE_KEY = "keyTokenizedHref";
    private static final String MENU_ITEM_ID_KEY = "keyMenuItemId";
    private static final String LAST_LOADED_URL_KEY = "keyLastLoadedUrl";
    private static final String KEY_IS_UNSUPPORTED_CONTENT_MESSAGE = "keyIsSupportedContentMsg";
    private static final String KEY_IS_UNSUPPORTED_CONTENT = "keyIsSupportedContent";
    private static final String KEY_CONTENT_TITLE = "keyContentTitle";
    private static final String KEY_FLING_VIEW_STATE = "keyFlingViewState";
    /**
     * These IDs keep the download loader and the session loader apart in this fragment's
     * LoaderManager.
     */
    private static final int HTTP_LOADER_ID = 1;
    private static final int DOT_NEXT_LOADER_ID = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_course_content_web_view, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFlingView = (CourseContentFlingableView)view.findViewById(R.id.fling_view);
        // A first guess taken from the layout alone; onActivityCreated computes it again with the
        // phone-mode check added.
        mIsTablet = mFlingView == null;

        // for handset devices, listen for fling view state changes
        if (!mIsTablet) {
            mFlingView.setCallback(mFlingViewCallback);
        }

        mWebviewActionHeader = (ViewGroup)view.findViewById(R.id.webview_action_header);
        mFlingViewContent = (ViewGroup)view.findViewById(R.id.fling_view_content);
        mCollapseButton = (ImageButton)view.findViewById(R.id.collapse_button);
        mContentTitle = (TextView)view.findViewById(R.id.content_title_text);
        mWebView = (OpenClassWebView)view.findViewById(R.id.webview);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setDownloadListener(webViewListener);
        mWebView.getSettings().setBuiltInZoomControls(true);
        progressBar = (ProgressBar)view.findViewById(R.id.progressIndicator);
        mBackButton = (ImageButton)view.findViewById(R.id.back_button);
        mForwardButton = (ImageButton)view.findViewById(R.id.forward_button);
        mRefreshButton = (ImageButton)view.findViewById(R.id.refresh_button);
        instructionsView = view.findViewById(R.id.instructions_view);
        mUnsupportedView = view.findViewById(R.id.unsupported_view);
        mUnsupportedText = (TextView)view.findViewById(R.id.unsupported_text);
        mWebViewProgressBar = (SmoothProgressBar)view.findViewById(R.id.smooth_progress_bar);

        // Some layouts have no collapse button. Where it exists it toggles between EXPANDED and
        // PEEKED.
        if (mCollapseButton != null) {
            mCollapseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mFlingView.isExpanded()) {
                            peek();
                        } else {
                            expand();
                        }
                    }
                }
            );
        }

        mBackButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            }
        );

        mForwardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mWebView.canGoForward()) {
                            mWebView.goForward();
                        }
                    }
                }
        );

        mRefreshButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.reload();
                }
            }
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ISheetListener) {
            mSheetListener = (ISheetListener) getActivity();
        }

        if (getActivity() instanceof Callback) {
            mCallback = (Callback)getActivity();
        }

        // Recomputed once the activity is attached: the fragment is treated as a tablet only when
        // there is no fling view and OCUtil does not report phone mode.
        mIsTablet = mFlingView == null && !OCUtil.isPhoneMode(getActivity());
        Intent intent = getActivity().getIntent();
        // A missing extra gives -1, which fails the positive-id check below, so mUserIsInstructor
        // then keeps its default of false.
        mCourseId = intent.getLongExtra("courseCampusId", -1);
        mMe = intent.getParcelableExtra("user.userKey");
        Bundle intentArgs = getActivity().getIntent().getBundleExtra("sheetArgs");
        // An explicit flag in the sheet arguments takes priority. Otherwise the role is read from
        // the stored user-course info, but only when both the course id and the user id are
        // positive.
        if (intentArgs != null && intentArgs.containsKey("isInstructorForCourse")) {
            mUserIsInstructor = intentArgs.getBoolean("isInstructorForCourse", false);
        } else if (mCourseId > 0 && mMe.getId() > 0) {
            UserCourseInfo userCourseInfo = UserCourseInfo.UserCourseInfoContract.blockingGetUserInfoForCourse(getActivity(), String.valueOf(mMe.getId()), String.valueOf(mCourseId));
            mUserIsInstructor = userCourseInfo.isUserIsInstructorForCourse();
        }

        // Created only once. The saved bundle is passed in so the wrapper can restore what it
        // wrote in onSaveInstanceState.
        if (loaderWrapper == null) {
            loaderWrapper = new LoadWrapper(this, savedInstanceState, this);
        }

        // Starts the session loader, or reconnects to an existing one. Its result reaches
        // onLoadFinished, which calls loadCurrentHref.
        getLoaderManager().initLoader(DOT_NEXT_LOADER_ID, getArguments(), dotNeXTSessionInfoLoaderCallbacks);

        // restore the state, if it exists
        if (savedInstanceState != null) {
            currentTokenizedHref = savedInstanceState.getString(TOKENIZED_HREF_BUNDLE_KEY);
            currentDotNeXTSessionInfo = savedInstanceState.getParcelable(DOT_NEXT_SESSION_INFO_KEY);
            mMenuItemId = savedInstanceState.getLong(MENU_ITEM_ID_KEY, -1);
            mLastLoadedUrl = savedInstanceState.getString(LAST_LOADED_URL_KEY);
            if (mContentTitle != null) {
                mContentTitle.setText(savedInstanceState.getString(KEY_CONTENT_TITLE));
            }
            boolean isUnsupportedContent = savedInstanceState.getBoolean(KEY_IS_UNSUPPORTED_CONTENT);
            String unsupportedContentMessage = savedInstanceState.getString(KEY_IS_UNSUPPORTED_CONTENT_MESSAGE);

            // The saved WebView state is restored only when there was an href. Otherwise the
            // unsupported message is shown again if it was visible when the state was saved.
            if (!TextUtils.isEmpty(currentTokenizedHref)) {
                mWebView.restoreState(savedInstanceState);
                hideUnsupportedView();
            } else if (isUnsupportedContent) {
                showUnsupportedView(unsupportedContentMessage);
            }

            // restore the fling view's state
            if (savedInstanceState.getBoolean(KEY_FLING_VIEW_STATE)) {
                expand();
            } else {
                hide();
            }

        } else {
            hide();
        }

        // handle the intent
        if (intentArgs != null && intentArgs.containsKey("courseMenuItemId")) {
            String courseMenuItemId = intentArgs.getString("courseMenuItemId");
            CourseMenuItem courseMenuItem = CourseMenuItem.CourseMenuItemContract.blockingGetCourseMenuItemByIdAndCourse(getActivity(), courseMenuItemId, String.valueOf(mCourseId));
            mMenuItemId = -1;
            onCourseMenuItemSelected(courseMenuItem);
        }

        // Restored WebView history may allow Back or Forward, so the buttons are synced now.
        updateWebViewControls();
    }

    private LoaderManager.LoaderCallbacks<DotNeXTSessionInfo> dotNeXTSessionInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<DotNeXTSessionInfo>() {
        @Override
        public Loader<DotNeXTSessionInfo> onCreateLoader(int id, Bundle args) {
            DotNeXTSessionInfoLoader loader = new DotNeXTSessionInfoLoader(getActivity(), mMe.getId(), mCourseId);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<DotNeXTSessionInfo> loader, DotNeXTSessionInfo data) {
            // A null result is treated as an expired session. showWebError also clears the current
            // href.
            if (data != null) {
                currentDotNeXTSessionInfo = data;
                loadCurrentHref();
            } else {
                showWebError("session expired");
            }
        }

        @Override
        public void onLoaderReset(Loader<DotNeXTSessionInfo> loader) {
        }
    };

    /**
     * Downloads are passed to HttpFileLoader rather than handled by the WebView. restartLoader
     * replaces any earlier download under the same ID, and forceLoad starts it at once. The
     * spinner shown here is hidden again in onFileLoaded or onFileFailed.
     */
    private DownloadListener webViewListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Bundle b = new Bundle();
            b.putString("HTTP_FILE_URL", url);
            HttpFileLoader.Callback loaderCallback = new HttpFileLoader.Callback(getActivity(), CourseContentWebViewFragment.this);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            getLoaderManager().restartLoader(HTTP_LOADER_ID, b, loaderCallback).forceLoad();
        }
    };

    private OpenClassWebView.OpenClassWebViewClient webViewClient = new OpenClassWebView.OpenClassWebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewLoadStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewLoadComplete();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Clearing the last URL lets the next loadCurrentHref retry the same URL instead of
            // skipping it as already loaded.
            mLastLoadedUrl = "";
            webViewLoadComplete();
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // This can run for the same page as onPageFinished. The repeat does no harm because
            // clearHistoryIfNecessary resets its flag on the first call.
            if (newProgress == 100) {
                webViewLoadComplete();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the session again if it is missing or expired. forceLoad is needed because
        // initLoader returns an existing loader together with its cached result.
        if (currentDotNeXTSessionInfo == null || currentDotNeXTSessionInfo.isExpired()) {
            getLoaderManager().initLoader(DOT_NEXT_LOADER_ID, getArguments(), dotNeXTSessionInfoLoaderCallbacks).forceLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loaderWrapper != null) {
            loaderWrapper.saveInstanceState(outState);
        }
        outState.putString(TOKENIZED_HREF_BUNDLE_KEY, currentTokenizedHref);

        outState.putParcelable(DOT_NEXT_SESSION_INFO_KEY, currentDotNeXTSessionInfo);

        outState.putLong(MENU_ITEM_ID_KEY, mMenuItemId);

        outState.putString(LAST_LOADED_URL_KEY, mLastLoadedUrl);

        // Saved so that onActivityCreated can show the message again when no href is restored.
        outState.putBoolean(KEY_IS_UNSUPPORTED_CONTENT, mUnsupportedView.getVisibility() == View.VISIBLE);

        String unsupportedText = (mUnsupportedText.getText() != null) ? mUnsupportedText.getText().toString() : "";
        outState.putString(KEY_IS_UNSUPPORTED_CONTENT_MESSAGE, unsupportedText);

        // On tablets this is always true, because isContentExpanded reports tablets as expanded.
        outState.putBoolean(KEY_FLING_VIEW_STATE, isContentExpanded());
        outState.putString(KEY_CONTENT_TITLE, mContentTitle != null ? mContentTitle.getText().toString() : "");


        // The WebView writes its history into the same bundle; onActivityCreated restores it only
        // when the saved href is non-empty.
        mWebView.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderWrapper != null) {
            loaderWrapper.destroy();
            loaderWrapper = null;
        }
    }

    // Public API

    public void expand() {
        if (!mIsTablet) {
            // EXPANDED is the state isContentExpanded treats as expanded. collapse and hide both
            // pass PEEKED.
            updateViewState(CourseContentFlingableView.State.EXPANDED);
        }
    }

    /**
     * Moves the handset panel to PEEKED, which leaves the title header visible with the content
     * collapsed.
     */
    public void collapse() {
        if (!mIsTablet) {
            updateViewState(CourseContentFlingableView.State.PEEKED);
        }
    }

    /**
     * Same state as collapse, with animation requested.
     */
    public void hide() {
        hide(true);
    }

    /**
     * The animated flag is passed on to updateViewState together with the PEEKED state.
     */
    public void hide(boolean animated) {
        if (!mIsTablet) {
            updateViewState(animated, CourseContentFlingableView.State.PEEKED);
        }
    }

    public void peek() {
        if (!mIsTablet) {
            collapse();
        }
    }

    /**
     * Tablets always count as expanded, so loadMenuItem leaves their content on screen. Handsets
     * compare the fling view's state with EXPANDED.
     */
    public boolean isContentExpanded() {
        return mIsTablet || (mFlingView != null && mFlingView.getState() == CourseContentFlingableView.State.EXPANDED);
    }

    /**
     * Returns true only when a handset panel was expanded and has been collapsed; otherwise it
     * returns false so the caller handles Back itself.
     */
    public boolean onBackPressed() {
        boolean returnValue = false;
        if (!mIsTablet && isContentExpanded()) {
            collapse();
            returnValue = true;
        }
        return returnValue;
    }

    private void updateViewState(int newState) {
        updateViewState(true, newState);
    }

    private void updateViewState(boolean animated, int newState) {
        // Skipped when there is no fling view (tablet) or the fragment is detached from its
        // activity.
        if (mFlingView != null && !isDetached()) {
            mFlingView.updateState(newState);
        }
    }

    public void onCourseMenuItemSelected(CourseMenuItem menuItem) {
        // Tool items that are not supported for the user's role go to loadMenuItem, where
        // courseMenuHTMLItemSelected fails its support check and shows the unsupported message.
        // Supported tools open as a sheet over the root view when a descriptor and a sheet
        // listener exist; otherwise they load as web content.
        if (menuItem.isCourseTool()) {
            if (!CourseToolHelper.courseMenuItemToolIsSupported(menuItem, mUserIsInstructor)) {
                loadMenuItem(menuItem);
            } else {
                SheetDescriptor sheetDescriptorForCourseTool = CourseToolHelper.sheetDescriptorForCourseMenuItem(menuItem, getArguments());
                if (sheetDescriptorForCourseTool != null && mSheetListener != null) {
                    showRootView();
                    mSheetListener.addSheetFragment(sheetDescriptorForCourseTool);
                } else {
                    loadMenuItem(menuItem);
                }
            }
        } else {
            loadMenuItem(menuItem);
        }
    }

    @Deprecated
    public void loadMenuItem(long menuItem) {
        hide();
        if (mMenuItemId != menuItem) {
            mMenuItemId = menuItem;
            // if the menuItem is zero, its the root directory
            if (menuItem == 0) {
                showRootView();
            } else {
                courseMenuHTMLItemSelected(menuItem);
            }
        }
    }

    public void loadMenuItem(CourseMenuItem menuItem) {
        // don't hide the fling view/webview for tablet devices - just replace the link
        if (!isContentExpanded()) {
            hide();
        }
        long menuItemId = menuItem.getId();

        if (mMenuItemId != menuItemId) {
            mMenuItemId = menuItemId;
            // if the menuItem is zero, its the root directory
            if (menuItemId == 0) {
                showRootView();
            } else {
                courseMenuHTMLItemSelected(menuItem);
            }
        } else {
            // If the same menu is selected as was previously selected load it just like we have choosen another menu item.
            courseMenuHTMLItemSelected(menuItem);
        }
    }

    // Protected

    protected void errorInWebViewLoad() {
        peek();
        if (!mIsTablet) {
            mWebViewProgressBar.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);
        // Shows the generic load-failure text in the unsupported view. showWebError also clears
        // the current href and the WebView.
        String genericWebErrorMessage = getString(R.string.error_loading_course_content);
        showWebError(genericWebErrorMessage);
    }

    protected void webViewLoadStarted() {

        if (!mIsTablet) {
            mWebViewProgressBar.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        updateWebViewControls();
    }

    protected void webViewLoadComplete() {

        if (!mIsTablet) {
            // A hidden panel is raised to PEEKED so that newly loaded content is visible.
            if (mFlingView.isHidden()) {
                peek();
            }
            mWebViewProgressBar.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);

        // Runs after the page finishes, so the history clear keeps the new page as the only entry.
        clearHistoryIfNecessary();
        updateWebViewControls();
    }

    protected void updateWebViewControls() {
        // Both clickability and icon follow the WebView's history. Disabled buttons show the grey
        // drawables.
        mBackButton.setClickable(mWebView.canGoBack());
        mForwardButton.setClickable(mWebView.canGoForward());

        mBackButton.setImageResource(mWebView.canGoBack() ? R.drawable.browser_back : R.drawable.browser_back_grey);
        mForwardButton.setImageResource(mWebView.canGoForward() ? R.drawable.browser_forward : R.drawable.browser_forward_grey);
    }

    protected void clearCurrentHref() {
        // Resets everything tied to the current content. Loading about:blank fires the client
        // callbacks like any other page.
        hide();
        currentTokenizedHref = null;

        if (mContentTitle != null) {
            mContentTitle.setText("");
        }

        // stop any loading that is in progress
        mWebView.stopLoading();

        // clear the history
        mWebView.clearHistory();

        // load the empty page
        mWebView.loadUrl("about:blank");

        // Reset so that reselecting the same content is not skipped by the duplicate-URL check in
        // loadCurrentHref.
        mLastLoadedUrl = "";
    }

    protected void clearHistoryIfNecessary() {
        if (mShouldResetHistory) {
            mWebView.clearHistory();
            mShouldResetHistory = false;
        }
    }

    protected void setCurrentHref(String tokenizedHref) {
        // Compared without regard to case. An href equal to the current one, for example with only
        // the letter case changed, does not trigger a reload.
        if (currentTokenizedHref == null || !currentTokenizedHref.equalsIgnoreCase(tokenizedHref)) {
            currentTokenizedHref = tokenizedHref;
            loadCurrentHref();
        }
    }

    protected void loadCurrentHref() {
        // Needs both the session and the href. It runs from the session loader and from
        // setCurrentHref, and acts on whichever call comes after both are set.
        if (currentDotNeXTSessionInfo != null && currentTokenizedHref != null) {
            if (mContentTitle != null && mSelectedMenuItem != null) {
                mContentTitle.setText(mSelectedMenuItem.getTitle());
            }

            // Fills the href's session-token placeholder with the current session token and the
            // course id.
            String finalHrefString = NextSessionHelper.replaceDotNextSessionTokenInHref(currentTokenizedHref, currentDotNeXTSessionInfo.getSessionToken(), String.valueOf(mCourseId));

            if (!TextUtils.isEmpty(finalHrefString) && !finalHrefString.equalsIgnoreCase(mLastLoadedUrl)) {
                // The three session cookies are set for the target URL before loading so the page
                // request carries them. sync() pushes the cookie store to the WebView.
                CookieManager webCookieManager = CookieManager.getInstance();
                webCookieManager.setCookie(finalHrefString, currentDotNeXTSessionInfo.getDotNextActiveSessionCookieHeader());
                webCookieManager.setCookie(finalHrefString, currentDotNeXTSessionInfo.getDotNextSessionCookieHeader());
                webCookieManager.setCookie(finalHrefString, currentDotNeXTSessionInfo.getDotNextSessionIdCookieHeader());
                CookieSyncManager.getInstance().sync();

                hideUnsupportedView();

                if (!finalHrefString.equals(mLastLoadedUrl)) {
                    mLastLoadedUrl = finalHrefString;
                    // New content starts a fresh history once the page finishes loading.
                    mShouldResetHistory = true;
                    mWebView.loadUrl(finalHrefString);
                }
            }
        }
    }

    protected void courseMenuHTMLItemSelected(long selectedCourseItemId) {

        // Looks the item up by its id within the current course.
        mSelectedMenuItem = CourseMenuItem.CourseMenuItemContract.blockingGetCourseMenuItemByIdAndCourse(getActivity(), String.valueOf(selectedCourseItemId), String.valueOf(mCourseId));

        courseMenuHTMLItemSelected(mSelectedMenuItem);
    }

    protected void courseMenuHTMLItemSelected(CourseMenuItem selectedCourseMenuItem) {

        mSelectedMenuItem = selectedCourseMenuItem;

        // clear whatever you currently have
        mShouldResetHistory = true;
        clearCurrentHref();

        // check whether the course menu item is supported
        if (!selectedCourseMenuItem.isCourseTool() ||
                (CourseToolHelper.courseMenuItemToolIsSupported(selectedCourseMenuItem, mUserIsInstructor) && CourseTool.CourseToolContract.blockingIsCourseToolActiveForCourse(getActivity(), selectedCourseMenuItem.courseToolType(), String.valueOf(mCourseId)))) {

            hideUnsupportedView();

            String subMenuId = String.valueOf(selectedCourseMenuItem.getSubMenuId());
            String subMenuItemHref = selectedCourseMenuItem.getSubmenuItemsHref();

            String selectionString = "courseMenuItemParentMenuId=?";
            // Selects the rows whose parent menu id is this item's submenu id, from the item's
            // submenu content URI. onCursorLoaded then uses the first row's href.
            QueryArgs queryArgs = new QueryArgs(CourseMenuItem.CourseMenuItemContract.contentUriForCourseMenuItem(String.valueOf(mCourseId), String.valueOf(selectedCourseMenuItem.getId()), subMenuItemHref), CourseMenuItem.CourseMenuItemContract.ALL_COLUMNS, selectionString, new String[]{subMenuId}, null);

            // The query starts only on an existing wrapper. The null-wrapper branch starts no
            // query during this call.
            if (loaderWrapper == null) {
                if (getActivity() == null) {
                    loaderWrapper = new LoadWrapper(this, null, this);
                } // otherwise, who cares we don't have a loader anyways
            } else {
                loaderWrapper.start(queryArgs, true);
            }

        } else {
            String courseToolDisplayName;
            // The default format is singular. Exam items use the plural format with the "exams"
            // name.
            int resId = R.string.course_tool_unsupported_format_singular;

            if (selectedCourseMenuItem.isExamItem()) {
                courseToolDisplayName = getResources().getString(R.string.exams);
                resId = R.string.course_tool_unsupported_format_plural;
            } else {
                courseToolDisplayName = CourseTool.CourseToolType.courseToolHumanizedNameForType(selectedCourseMenuItem.courseToolType());
            }

            // A tool type with no humanized name falls back to the generic tool string.
            if (courseToolDisplayName == null) {
                courseToolDisplayName = getResources().getString(R.string.tool);
            }

            String unsupportedMessage = getResources().getString(resId, courseToolDisplayName);

            showUnsupportedView(unsupportedMessage);
        }
    }

    protected void showRootView() {

        // Raises a hidden handset panel so the instructions shown for the root entry are visible.
        if (!mIsTablet && mFlingView.isHidden()) {
            peek();
        }

        clearCurrentHref();

        mUnsupportedView.setVisibility(View.GONE);
        instructionsView.setVisibility(View.VISIBLE);

        // hide the webview
        mWebView.setVisibility(View.GONE);
    }

    protected void showWebError(String message) {
        if (!mIsTablet && mFlingView.isHidden()) {
            peek();
        }
        // Clearing the href means a later session load reloads nothing until a new href is set.
        clearCurrentHref();

        mUnsupportedText.setText(message);
        mUnsupportedView.setVisibility(View.VISIBLE);
        instructionsView.setVisibility(View.GONE);

        // hide the webview
        mWebView.setVisibility(View.GONE);
    }

    protected void showUnsupportedView(String message) {
        clearCurrentHref();
        // The message is in the panel's content, so the panel is expanded to show it.
        expand();

        mUnsupportedText.setText(message);
        mUnsupportedView.setVisibility(View.VISIBLE);
        instructionsView.setVisibility(View.GONE);

        // hide the webview
        mWebView.setVisibility(View.GONE);
    }

    protected void hideUnsupportedView() {
        // Raises a hidden handset panel to PEEKED before the WebView is shown.
        if (!mIsTablet && mFlingView.isHidden()) {
            peek();
        }
        mUnsupportedView.setVisibility(View.GONE);
        instructionsView.setVisibility(View.GONE);

        // show the webview
        mWebView.setVisibility(View.VISIBLE);
    }

    // Listeners

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // Every row is read, but only the first row's href is used. An empty cursor leaves the
        // current content unchanged. The finally block closes the cursor even if parsing throws.
        try {
            ArrayList<CourseMenuItem> courseMenus = new ArrayList<CourseMenuItem>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    CourseMenuItem courseMenuItem = CourseMenuItem.CourseMenuItemContract.fromCursor(cursor);
                    courseMenus.add(courseMenuItem);
                    cursor.moveToNext();
                }

                if (courseMenus.size() > 0) {
                    CourseMenuItem viewItem = courseMenus.get(0);
                    setCurrentHref(viewItem.getHref());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Used only on handsets. Expanding hides the action bar so the content fills the screen.
     * Peeking or hiding shows the action bar again and sets the button arrow to match the next
     * toggle.
     */
    private CourseContentFlingableView.Callback mFlingViewCallback = new CourseContentFlingableView.Callback() {
        @Override
        public void onExpanded() {

            // hide the action bar
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            if (mCallback != null) {
                mCallback.onWebViewExpanded();
            }

            mCollapseButton.setImageResource(R.drawable.down_arrow);
        }

        @Override
        public void onScrollChanged(int progress) {}

        @Override
        public void onSizeChanged(int height, int width, int availableHeight, int availableWidth) {}

        @Override
        public void onPeeked() {

            // show the action bar
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

            if (mCallback != null) {
                mCallback.onWebViewPeeked();
            }

            mCollapseButton.setImageResource(R.drawable.up_arrow);
        }

        @Override
        public void onHidden() {

            // show the action bar
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

            if (mCallback != null) {
                mCallback.onWebViewHidden();
            }

            mCollapseButton.setImageResource(R.drawable.up_arrow);
        }
    };

    /**
     * Implemented by a host activity that wants panel state changes; onActivityCreated picks it up
     * when the activity implements it.
     */
    public interface Callback {
        void onWebViewExpanded();
        void onWebViewHidden();
        void onWebViewPeeked();
    }

    @Override
    public void onFileLoaded(HttpFileLoaderInfo fileInfo) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFileFailed(HttpFileLoaderInfo fileInfo) {
        // A failed download is handled the same way: the spinner is hidden and nothing else is
        // shown.
        progressBar.setVisibility(View.GONE);
    }
}
