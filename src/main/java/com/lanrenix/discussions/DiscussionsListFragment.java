/*
 * Shows one of two lists in a pull-to-refresh ListView: the topics of a discussion thread, or the
 * responses to one topic, chosen by the KEY_MODE argument. onCreateView inflates the list with a
 * header and a footer. The header holds a count and a web view of the thread introduction or topic
 * description; the footer holds the empty state. onActivityCreated then sets up the action bar,
 * adds header and footer, builds the adapter and query for the mode, and starts LoadWrapper
 * loaders that feed cursors to the adapter. The fragment passes itself to the adapter, and its
 * public methods toggle the refresh indicator, empty state and counts; in responses mode a Post
 * control opens a DiscussionsPostFragment dialog.
 */
package com.lanrenix.discussions;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.browse.BrowserActivity;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.util.YoutubeUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.OpenClassWebView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionThread;
import com.dratetia.api.data.DiscussionTopic;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 Displays a list of either DiscussionTopics or DiscussionResponses (DiscussionThreads).
 */
public class DiscussionsListFragment extends Fragment implements ISheetFragment, OnRefreshListener {
    /**
     * Argument key for the display mode; onActivityCreated throws if it is missing or is not one
     * of the two MODE constants.
     */
    public static final String KEY_MODE = "com.lanrenix.discussions.DiscussionsListFragment#KeyMode";

    /**
     * Topics mode: the header comes from a DiscussionsThreadVO argument, or from a thread loaded
     * from the database.
     */
    public static final int MODE_THREAD_TOPICS = 0;
    /**
     * Responses mode: needs a USER_TOPIC_KEY argument and a user extra in the Activity Intent, and
     * adds a Post action.
     */
    public static final int MODE_TOPIC_RESPONSES = 1;

    public static final String FRAG_KEY = "com.lanrenix.discussions.DiscussionsListFragment#FragKey";
    /**
     * Argument key for the Parcelable UserDiscussionTopic; it is read only in responses mode and
     * forwarded unchanged to the post dialog.
     */
    public static final String USER_TOPIC_KEY = "com.lanrenix.discussions.DiscussionsListFragment#UserTopicKey";
    /**
     * post() uses this tag to find and remove any earlier post dialog before showing a new one.
     */
    private static final String POST_DIALOG_TAG = "com.lanrenix.discussions.DiscussionsListFragment#PostDialog";

    /**
     * Serves both as the pull-to-refresh control and as the loading indicator for both loaders.
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Created only in topics mode when no thread VO arrives in the arguments; stays null
     * otherwise.
     */
    private LoadWrapper mDiscussionThreadLoader;
    /**
     * Loads the list rows; its listener is the adapter's, so loaded cursors go straight to the
     * adapter.
     */
    private LoadWrapper mListDataLoader;

    private BaseAdapter mListAdapter;
    private ListView mList;
    private TextView mEmptyMessageTextView;
    private ImageView mEmptyImageView;
    /**
     * Shown only in responses mode when the list is empty.
     */
    private View mEmptyViewPostButton;
    /**
     * This view and mListCount always receive the same count string from setPostCount.
     */
    private TextView mPostCountView;
    private TextView mListCount;
    private View mFooterView;
    private View mHeaderView;
    
    private ActionBar mActionBar;
    
    /**
     * Comes from the arguments, or is built in mThreadLoaderListener with a null title when the
     * thread is loaded.
     */
    private DiscussionsThreadVO mThreadVO;
    /**
     * Set only in responses mode, so post() forwards null in topics mode.
     */
    private UserDiscussionTopic mUserDiscussionTopic;

    private ISheetListener mSheetListener;
    private int mMode = MODE_THREAD_TOPICS;
    private boolean mIsPhoneMode;
    /**
     * Introductory text shown in the header web view, or a fallback string when the thread has
     * none.
     */
    private String mThreadIntroText;

    // Listens for loading DiscussionThread if we don't get it from the Intent
    private LoadWrapper.LoadWrapperListener mThreadLoaderListener = new LoadWrapper.LoadWrapperListener() {
        // Reads only the first row; an empty cursor leaves the header content unchanged.
        @Override public void onCursorLoaded(Cursor cursor) {
            try {
                if (cursor.moveToFirst()) {
                    DiscussionThread thread = DiscussionThread.DiscussionThreadContract.fromCursor(cursor);

                    if (thread != null) {
                        // A VO from the arguments is kept; one is built only when none exists. The
                        // action bar title was already set from courseMenuItemTitle.
                        if (mThreadVO == null) {
                            mThreadVO = new DiscussionsThreadVO(thread, null /* no title */);
                        }

                        // Set up the top header text
                        mThreadIntroText = !TextUtils.isEmpty(mThreadVO.thread.getIntroductoryText())
                                ? mThreadVO.thread.getIntroductoryText()
                                : getString(R.string.there_is_no_introduction_for_this_thread);

                        setupContent(mThreadIntroText);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even when parsing the row throws.
                cursor.close();
            }
        }

        // Both fetch callbacks forward to the fragment so the thread load drives the same refresh
        // indicator as the list load.
        @Override public void onFetchStart() {
            DiscussionsListFragment.this.onFetchStart();
        }

        @Override public void onFetchEnded() {
            DiscussionsListFragment.this.onFetchEnded();
        }
    };

    /**
     * onAttach may overwrite this with the Activity. Adapters get the reference held at
     * onActivityCreated, so a later call here does not reach them.
     */
    @Override public void setSheetListener(ISheetListener listener) {
        mSheetListener = listener;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the container attaches the returned view.
        View view = inflater.inflate(R.layout.frag_discussions_list, container, false /* attachToRoot */);

        mList = (ListView) view.findViewById(android.R.id.list);

        // The footer and header are inflated with mList as parent only for layout params. They are
        // added to the list later in onActivityCreated, so mList must be assigned first.
        prepareFooter(inflater);
        
        mHeaderView = inflater.inflate(R.layout.item_discussions_content_header, mList, false /* attachToRoot */);

        mListCount = (TextView) mHeaderView.findViewById(R.id.list_count_text);
        mPostCountView = (TextView) mHeaderView.findViewById(R.id.post_count_header);

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Stays hidden until setPostCount receives a positive count.
        mListCount.setVisibility(View.GONE);

        return view;
    }
    
    private void prepareFooter(LayoutInflater inflater) {

        mFooterView = inflater.inflate(R.layout.view_discussions_empty_footer, mList, false /* attachToRoot */);

        mEmptyMessageTextView = (TextView) mFooterView.findViewById(R.id.empty_list_message);
        mEmptyImageView = (ImageView) mFooterView.findViewById(R.id.empty_image_view);
        mEmptyViewPostButton = mFooterView.findViewById(R.id.empty_view_post_button);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Disable children clipping
        ((ViewGroup) getView()).setClipChildren(false);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ISheetListener) {
            mSheetListener = (ISheetListener) activity;
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

        Bundle args = getArguments();

        // A missing Bundle or key is reported as a NullPointerException with an explanatory
        // message.
        if (args == null || !args.containsKey(KEY_MODE)) {
            throw new NullPointerException("DiscussionsListFragment must receive a arguments Bundle with a value for the key KEY_MODE.");
        }

        mMode = args.getInt(KEY_MODE);

        if (mMode != MODE_THREAD_TOPICS && mMode != MODE_TOPIC_RESPONSES) {
            throw new IllegalArgumentException("DiscussionsListFragment value for key KEY_MODE must be either MODE_THREAD_TOPICS or MODE_THREAD_RESPONSES");
        }

        // Bundle.getLong returns 0 when the key is absent; the course id falls back to -1 when the
        // Intent lacks it.
        long mThreadId = args.getLong("discussionThreadId");
        Intent intent = getActivity().getIntent();
        long mCourseId = intent.getLongExtra("courseCampusId", -1);
        // In responses mode this user must be present, because its id is passed to the adapter.
        User me = intent.getParcelableExtra("user.userKey");

        mActionBar = getActivity().getActionBar();

        if (mActionBar != null) {
            // Replace the back icon with the Discussions icon
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);

            mActionBar.setIcon(getResources().getDrawable(R.drawable.header_discussions));
            
            mActionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode,getResources().getColor(R.color.action_bar_discussions),getResources().getDisplayMetrics()));

            // Only responses mode gets an options menu, which holds the Post action.
            if (mMode == MODE_TOPIC_RESPONSES) {
                // The Action Bar will contain a Post button in this case
                setHasOptionsMenu(true);
            }
        }

        // Make sure that the loading indicator will be visible
        PullToRefreshUtil.setupPullToRefresh(getActivity(), getResources().getColor(R.color.action_bar_discussions), this, mPullToRefreshLayout);

        // Add the list's header
        mList.addHeaderView(mHeaderView, null, false /* isSelectable */);

        // Set up the empty state
        mList.addFooterView(mFooterView);

        QueryArgs queryArgs;
        
        if (mMode == MODE_THREAD_TOPICS) {
            // Load and display the content header (a.k.a. the topic description)

            if (args.containsKey("com.perasoned.ecollege.openclass.discussions.DiscussionsThreadVO")) {
                mThreadVO = args.getParcelable("com.perasoned.ecollege.openclass.discussions.DiscussionsThreadVO");
                // The thread id from the VO replaces the one read from discussionThreadId.
                mThreadId = mThreadVO.thread.getId();

                // Set up the top header text
                mThreadIntroText = !TextUtils.isEmpty(mThreadVO.thread.getIntroductoryText())
                        ? mThreadVO.thread.getIntroductoryText()
                        : getString(R.string.there_is_no_introduction_for_this_thread);

                // Html.fromHtml turns the title markup into styled text for the action bar.
                setupHeader(Html.fromHtml(mThreadVO.title));
                setupContent(mThreadIntroText);
            } else {
                setupHeader(Html.fromHtml(args.getString("courseMenuItemTitle")));

                // We need to get the DiscussionThread from the database
                mDiscussionThreadLoader = new LoadWrapper(this, savedInstanceState, mThreadLoaderListener);

                // The query is started only when the wrapper reports state 0. The second argument
                // is the force-reload flag, as named at the list loader's start call.
                if (mDiscussionThreadLoader.currentDataState() == 0) {
                    // Ids go to the query as strings; the course id is -1 when the Intent lacked
                    // courseCampusId.
                    QueryArgs queryArgsThread = DiscussionThread.DiscussionThreadContract.generateQueryArgsForSingleThread(String.valueOf(mCourseId), String.valueOf(mThreadId));
                    mDiscussionThreadLoader.start(queryArgsThread, true);
                }
            }

            // Set up the Adapter that will display the Thread's topics
            DiscussionsThreadTopicsAdapter adapter = new DiscussionsThreadTopicsAdapter(getActivity());
            // The adapter receives this fragment and the sheet listener held at this moment.
            adapter.setListener(this, mSheetListener);
            adapter.setThreadId(mThreadId);

            mListDataLoader = new LoadWrapper(this, savedInstanceState, adapter.getLoaderListener());

            // Topic rows are queried by course id and thread id.
            queryArgs = UserDiscussionTopic.UserDiscussionTopicContract.generateQueryArgs(String.valueOf(mCourseId), String.valueOf(mThreadId));
            mListAdapter = adapter;
        } else {
            // Load and display the Responses for a Topic

            mUserDiscussionTopic = args.getParcelable(USER_TOPIC_KEY);
            // The topic supplies the title and description and replaces the Intent course id and
            // the argument thread id with its container's ids.
            DiscussionTopic topic = mUserDiscussionTopic.getTopic();

            // Set up the top header text
            setupHeader(Html.fromHtml(topic.getTitle()));

            setupContent(topic.getDescription());

            mCourseId = topic.getContainerInfo().getCourseID();
            mThreadId = topic.getContainerInfo().getContentItemID();

            // Set up the Adapter that will populate the ListView and load the Cursor
            DiscussionsTopicResponsesAdapter adapter = new DiscussionsTopicResponsesAdapter(getActivity(), me.getId());
            adapter.setListener(this, mSheetListener);

            mListDataLoader = new LoadWrapper(this, savedInstanceState, adapter.getLoaderListener());

            // Responses are queried by course, content item and topic id.
            queryArgs = DiscussionResponse.DiscussionResponseContract.generateQueryArgsForResponses(
                    String.valueOf(mCourseId), String.valueOf(mThreadId), String.valueOf(topic.getId()));
            mListAdapter = adapter;

            // Set up the Post button to display the post popup when clicked
            View.OnClickListener postButtonClickListener = new View.OnClickListener() {
				@Override public void onClick(View v) {
					post();
				}
			};
            
            // The whole footer is clickable as well as its button, so tapping anywhere on the
            // empty state opens the post dialog.
            mFooterView.setOnClickListener(postButtonClickListener);
            mEmptyViewPostButton.setOnClickListener(postButtonClickListener);
        }

        // Set after the header and footer are added, so both appear in the list.
        mList.setAdapter(mListAdapter);

        // Both branches create mListDataLoader, so the start is skipped only when the wrapper's
        // state is not 0.
        if (mListDataLoader != null && mListDataLoader.currentDataState() == 0) {
            mListDataLoader.start(queryArgs, true /* shouldForceReload */);
        }
    }

    /**
     * Tablet mode replaces menu item 0 with a custom Button, so the menu resource must keep the
     * post item first. Phone mode keeps the plain item, which is handled in onOptionsItemSelected.
     */
    @Override public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_menu_discussions, menu);

        if (!mIsPhoneMode) {
            // In tablet mode we place a styled 'Post' button to the right of the Action Bar

            Button button = new Button(getActivity());

            MenuItem item = menu.getItem(0);
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparent_blue));
            button.setText(getString(R.string.post));
            button.setTextColor(getResources().getColor(R.color.action_bar_discussions));

            // Converts 20dp to pixels; at density 2.0 this gives 40px, and the cast truncates any
            // fraction.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            button.setPadding(padding, 0, padding, 0);

            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.header_plus_darkblue), null, null, null);

            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            button.setCompoundDrawablePadding(padding);

            // The button is as tall as the action bar and as wide as its text and icon.
            int buttonHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);

            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight));

            button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					post();
				}
			});

            item.setActionView(button);
        }
    }     
    
    /**
     * Returns true for every item, so any selected item counts as handled, not only
     * add_new_document.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.add_new_document:
    		post();
    	}

    	return true;
    }
    
    /**
     * Opens the post dialog for mUserDiscussionTopic. Removing any earlier dialog with the same
     * tag in the same transaction keeps only one on screen. Adding to the back stack lets Back
     * undo it, and show() commits the transaction. This fragment is set as target with
     * PostFragment's request code.
     */
    private void post() {
        Bundle args = new Bundle();
        args.putParcelable("com.lanrenix.discussionTopicKey", mUserDiscussionTopic);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DiscussionsPostFragment frag = DiscussionsPostFragment.newInstance(args);
        frag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
        frag.show(ft, POST_DIALOG_TAG);
    }

    /**
     * getCount is the adapter's own row count, so the header and footer never count. With 0 rows
     * the mode picks the message, and only responses mode shows the post button.
     */
    public void removeLoadIndicator() {
        mPullToRefreshLayout.setRefreshComplete();

        if (mListAdapter.getCount() == 0) {
            mEmptyMessageTextView.setVisibility(View.VISIBLE);
            mEmptyImageView.setVisibility(View.VISIBLE);

            if (mMode == MODE_THREAD_TOPICS) {
                mEmptyMessageTextView.setText(getResources().getString(R.string.discussions_no_topics));
            } else {
                mEmptyMessageTextView.setText(getResources().getString(R.string.discussions_no_top_level));
                mEmptyViewPostButton.setVisibility(View.VISIBLE);
            }
        } else {
            mEmptyMessageTextView.setVisibility(View.GONE);
            mEmptyImageView.setVisibility(View.GONE);
            mEmptyViewPostButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the whole empty state before showing the spinner, so both are never visible together.
     */
    public void addLoadIndicator() {
        // Empty state message is hidden
        mEmptyMessageTextView.setVisibility(View.GONE);
        mEmptyImageView.setVisibility(View.GONE);
        mEmptyViewPostButton.setVisibility(View.GONE);
        mPullToRefreshLayout.setRefreshing(true);
    }

    public void onFetchStart() {
        // Skips the indicator when the fragment is detached from its Activity.
        if (!isDetached()) {
            mPullToRefreshLayout.setRefreshing(true);
        }
    }

    public void onFetchEnded() {
        mPullToRefreshLayout.setRefreshComplete();
    }

    /**
     * Counts of 0 or less change nothing and leave earlier text in place. For count 3 in topics
     * mode, getQuantityString picks the plural form for 3 and uses 3 as the format argument.
     */
    public void setPostCount(int count) {
        if (count > 0) {
            int countResId = mMode == MODE_THREAD_TOPICS ? R.plurals.topics_count : R.plurals.posts_count;
            String countString = getResources().getQuantityString(countResId, count, count);

            mPostCountView.setText(countString);
            mListCount.setText(countString);
            mListCount.setVisibility(View.VISIBLE);
        }
    }

    public void setSubHeader(CharSequence subtitle) {
        setupActionBarSubtitle(subtitle);
    }

    /**
     * Clears the sheet listener and destroys both loaders, nulling them so they are destroyed
     * once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSheetListener = null;

        if (mListDataLoader != null) {
        	mListDataLoader.destroy();
        	mListDataLoader = null;
        }

        if (mDiscussionThreadLoader != null) {
        	mDiscussionThreadLoader.destroy();
        	mDiscussionThreadLoader = null;
        }
    }

    /**
     * Header text is shown as the action bar title.
     */
    public void setupHeader(CharSequence headerText) {
        setupActionBarTitle(headerText);
    }

    private void setupActionBarTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    private void setupActionBarSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    @Override
    public void onRefreshStarted(View view) {
        refreshData();
    }

    /**
     * Only the list loader is refreshed; the thread header is not reloaded.
     */
    private void refreshData() {
        // Start fetching fresh data
        mListDataLoader.refresh();
    }

    /**
     * Loads HTML into the header web view. It can run twice in topics mode, once from the
     * arguments and again from the thread loader. Each call installs a fresh client bound to the
     * current auth token.
     */
    public void setupContent(String contents) {
        WebView webview = (OpenClassWebView) mHeaderView.findViewById(R.id.webview);
        if (webview != null) {
            // The token is read once and shared by the web view and the request interceptor below.
            final String authToken = PearsonAccountManager.get().findAuthToken(getActivity());

            ((OpenClassWebView)webview).setAuthToken(authToken);

            webview.setWebViewClient(new WebViewClient() {
                // WebView calls this off the UI thread, so the blocking authenticated request
                // below does not stall the UI.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    WebResourceResponse result;

                    // Intercept only https requests to the API's host that define a valid url
                    if (url.length() > 5
                            && url.substring(0, 6).equalsIgnoreCase("https:")
                            && URLUtil.isValidUrl(url)
                            && APIUtil.getUserUrl().getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {

                        // Make a request that includes the authentication headers
                        HttpRequest request = HttpUtil.makeBasicAuthRequest(url, authToken);

                        // Pass the https stream along to the the WebView as the response to a normal URL request
                        result = new WebResourceResponse(
                                request.contentType(),
                                request.contentEncoding(),
                                request.stream());
                    } else {
                        // For other URLs the default result lets the WebView load them itself.
                        result = super.shouldInterceptRequest(view, url);
                    }

                    return result;
                }

                // Returns true when the link was handled here, and false to let the WebView load
                // it.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean isDelivered = false;

                    // The URL is rewritten by OCUtil before any checks run.
                    url = OCUtil.hackCoursesDiscussionsTopicDescription(url);

                    // Check whether the view's context is an Activity. We need the context to start Activities
                    if (view.getContext() instanceof Activity && URLUtil.isValidUrl(url)) {

                        Uri uri = Uri.parse(url);
                        String urlHost = uri.getHost();

                        if (!TextUtils.isEmpty(url)) {
                            // YouTube hosts and vnd.youtube links go to YoutubeUtil. For
                            // vnd.youtube:abc the split on colon gives abc as the second part,
                            // which is passed on. Any other valid URL opens in the in-app browser.
                            if (!TextUtils.isEmpty(urlHost) && (urlHost.contains("youtube"))) {
                                isDelivered = YoutubeUtil.startYoutubeVideo((Activity) view.getContext(), uri);
                            } else if (url.contains("vnd.youtube")) {
                                String[] split = url.split(":");
                                if (split.length >= 2) {
                                    isDelivered = YoutubeUtil.startYoutubeVideo((Activity) view.getContext(), split[1]);
                                }
                            } else {
                                // Launch the browser
                                launchInAppBrowser(url);
                                isDelivered = true;
                            }
                        }
                    }

                    return isDelivered;
                }

                // All extras of the hosting Activity's Intent are copied to the browser, plus the
                // URL under BROWSER_CONTENT.
                private void launchInAppBrowser(String url) {
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtras(getActivity().getIntent().getExtras());
                    intent.putExtra("BROWSER_CONTENT", url);
                    getActivity().startActivity(intent);
                }

                // Over each iframe whose src contains youtube, the script places an invisible div
                // of the same size and position inside a link to that src. A tap then follows the
                // link, and shouldOverrideUrlLoading sends it to the YouTube handling.
                @Override public void onPageFinished(WebView view, String url) {
                    // Intercept any Youtube intents
                    String youtubeLinkScript = "javascript:"
                            + "var iframes = document.getElementsByTagName('iframe');"
                            + "for (var i = 0, l = iframes.length; i < l; i++) {"
                            + " var iframe = iframes[i];"
                            + " if (iframe.src.indexOf('youtube') > -1) {"
                            + "   var a = document.createElement('a');"
                            + "   a.setAttribute('href', iframe.src);"
                            + "   d = document.createElement('div');"
                            + "   d.style.width = iframe.offsetWidth + 'px';"
                            + "   d.style.height = iframe.offsetHeight + 'px';"
                            + "   d.style.top = iframe.offsetTop + 'px';"
                            + "   d.style.left = iframe.offsetLeft + 'px';"
                            + "   d.style.position = 'absolute';"
                            + "   d.style.opacity = '0';"
                            + "   d.style.filter = 'alpha(opacity=0)';"
                            + "   d.style.background = 'black';"
                            + "   a.appendChild(d);"
                            + "   iframe.offsetParent.appendChild(a);"
                            + " }"
                            + "}";

                    view.loadUrl(youtubeLinkScript);

                    super.onPageFinished(view, url);
                }
            });


            // The empty base URL means relative links in the content have nothing to resolve
            // against.
            webview.loadDataWithBaseURL("", contents, "text/html", "utf-8", "");
        }
    }
}
