/*
 * Runs a domain-based single sign-on flow in a WebView and hands the resulting tokens to the host
 * activity. The email, taken from the arguments or the form, is cut to the text after its first
 * '@', and that domain picks the login URL to load. When the WebView is sent to the configured
 * redirect URL, the token and refresh token are read from its query and passed to loader 0. That
 * loader's result is checked against the account manager's cached tokens before the listener hears
 * of the new account. mCurrentState decides which of three containers is visible.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrenix.R;
import com.lanrenix.util.NetworkUtil;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.util.APIUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class AddGoogleAccountFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bundle>, NetworkUtil.INetworkStateChangeListener {

    /**
     * Key under which onSaveInstanceState stores mCurrentState.
     */
    private static final String KEY_STATE = "keyState";

    /**
     * UNDEFINED is only the starting value, so the first setCurrentState call with a real state
     * always differs from it and updates the views.
     */
    private static final int STATE_UNDEFINED = -1;
    private static final int STATE_EMAIL_FORM = 0;
    private static final int STATE_WEBVIEW = 1;
    private static final int STATE_LOADING = 2;

    private static final String domainRegex = "@(.*)";
    private static final Pattern domainPattern;

    /**
     * Last state applied to the views. Because the instance is retained, this value outlives the
     * views it was applied to; see the check in onCreateView.
     */
    private int mCurrentState = STATE_UNDEFINED;

    /**
     * Query parameter names read from the redirect URL in shouldOverrideUrlLoading.
     */
    private static String PARAM_AUTH_TOKEN = "token";
    private static String PARAM_REFRESH_TOKEN = "refresh_token";

    private WebView mWebView;
    private EditText mUsernameEdit;
    private Button mUsernameButton;

    private View mWebViewContainer;
    private View mUsernameFormContainer;
    private View mLoadingContainer;
    private AddAccountInterface mListener;
    private NetworkUtil.NetworkStateChangeReceiver mStateChangeListener;

    /**
     * Email used to name the Account. It is kept across recreation because the instance is
     * retained, and it is taken from the arguments only while it is still null.
     */
    private String mAccountName;

    static {
        domainPattern = Pattern.compile(domainRegex);
    }

    /**
     * The arguments may carry the email under "authAccount"; without it the email form is shown.
     */
    public static AddGoogleAccountFragment newInstance(Bundle args) {
        AddGoogleAccountFragment frag = new AddGoogleAccountFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as mAccountName and mCurrentState when the activity is recreated, so
        // onCreateView can resume the flow instead of starting over.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_sign_in_google, container, false);

        mWebViewContainer = view.findViewById(R.id.google_sign_in_webview_conatiner);
        mWebView = (WebView) view.findViewById(R.id.google_sign_in_webview);

        mUsernameFormContainer = view.findViewById(R.id.username_form_container);
        mUsernameEdit = (EditText) view.findViewById(R.id.username_edit);
        mUsernameButton = (Button) view.findViewById(R.id.username_button);

        mLoadingContainer = view.findViewById(R.id.loading_container);
        TextView loadingMessage = (TextView) view.findViewById(R.id.loading_message);
        loadingMessage.setText(R.string.loading);

        // setCurrentState does nothing when the state is unchanged. A retained loading state would
        // therefore leave the newly inflated views at their layout defaults, so they are set here
        // directly.
        if (STATE_LOADING == mCurrentState) {
            mUsernameFormContainer.setVisibility(View.INVISIBLE);
            mWebViewContainer.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        // If arguments are present but lack "authAccount", the name and the domain are both null,
        // so the email form opens with the domain error.
        if (getArguments() != null || mAccountName != null) {
            mAccountName = mAccountName == null ? getArguments().getString("authAccount") : mAccountName;
            String domain = getDomainFromUsername(mAccountName);
            if (TextUtils.isEmpty(domain)) {
                setCurrentState(STATE_EMAIL_FORM);
                showError(R.string.could_not_find_email_domain);
            } else {
                setCurrentState(STATE_LOADING);
                prepareWebview(domain);
            }
        } else {
            setCurrentState(STATE_EMAIL_FORM);
        }

        view.findViewById(R.id.sign_in_openclass_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.showOpenClassForm(null);
                }
            }
        });

        // Empty input shows an error toast. Input with no usable domain, such as "ann" or "ann@",
        // shows the domain error. Only when a domain is found does the login page load.
        mUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUsernameEdit.getText().toString();
                if (!TextUtils.isEmpty(username)) {
                    setCurrentState(STATE_LOADING);
                    mAccountName = mUsernameEdit.getText().toString();
                    String domain = getDomainFromUsername(mAccountName);
                    if (TextUtils.isEmpty(domain)) {
                        showError(R.string.could_not_find_email_domain);
                    } else {
                        setCurrentState(STATE_LOADING);
                        prepareWebview(domain);
                    }
                } else {
                    showError(getString(R.string.email_field_is_empty));
                }
            }
        });

        // JavaScript is enabled for the login pages shown in this WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the query may carry the tokens, so it is left out of the log
                Timber.d("WebView attempting to load URL :: " + Uri.parse(url).buildUpon().clearQuery().build());
                boolean handled = false;
                // The redirect target is matched by prefix. Returning true stops the WebView from
                // loading it, and getQueryParameter gives null for a token that is absent.
                if (url.startsWith(APIUtil.getSSORedirectURL())) {
                    Timber.d("WebView OVERRIDE");
                    Uri uri = Uri.parse(url);
                    String authToken = uri.getQueryParameter(PARAM_AUTH_TOKEN);
                    String refreshToken = uri.getQueryParameter(PARAM_REFRESH_TOKEN);
                    // mAccountName is the email last submitted. The account type string matches
                    // the one used by the password sign-in form.
                    Account account = new Account(mAccountName, "com.lanrenix.account");
                    loadInitialData(account, authToken, refreshToken);
                    handled = true;
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Timber.i("Page started: " + url);
                // Each navigation shows the loading container until onPageFinished reveals the
                // WebView again.
                setCurrentState(STATE_LOADING);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Timber.i("Page finished: " + url);
                setCurrentState(STATE_WEBVIEW);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Timber.d("WebView loading resource :: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Timber.e("WebView received error at URL :: " + failingUrl + " \t Description :: " + description);
                // showError also returns the UI to the email form so the user can try again.
                showError(R.string.google_apps_unable_to_load_signin_page);
            }
        });

        LoaderManager lm = getLoaderManager();
        // Id 0 is shared with restartLoader in loadInitialData. After recreation, initLoader
        // reconnects to a sign-in already running, so its result still arrives here.
        lm.initLoader(0, null, this);

        return view;
    }

    @Override
    public void onAttach(Activity parentActivity) {
        super.onAttach(parentActivity);
        // The host activity must implement AddAccountInterface; any other activity fails at attach
        // time with a ClassCastException that names it.
        try {
            mListener = (AddAccountInterface) parentActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentActivity.toString() + " must implement AccountChooserListener");
        }

        // Registered here and unregistered in onDetach, so the receiver is tied to the fragment's
        // attachment.
        mStateChangeListener = NetworkUtil.registerNetworkStateChangeReceiver(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity may have changed while the fragment was paused, so the button is synced
        // before the user can tap it.
        onNetworkStateChange();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NetworkUtil.unregisterNetworkStateChangeReceiver(getActivity(), mStateChangeListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // saveState writes the WebView's history into the same bundle that holds KEY_STATE.
            mWebView.saveState(outState);
        }
        outState.putInt(KEY_STATE, mCurrentState);
    }

    /**
     * Returns null for empty input or input with no '@'; otherwise returns the text after the
     * first '@', which may be empty.
     */
    private String getDomainFromUsername(String username) {
        String domain = null;
        if (!TextUtils.isEmpty(username)) {
            Matcher domainMatcher = domainPattern.matcher(username);
            if (domainMatcher.find()) {
                domain = domainMatcher.group(1);
            }
        }
        return domain;
    }

    /**
     * Builds the login URL from the domain. If encoding throws, the error is logged and no page is
     * loaded.
     */
    private void prepareWebview(String domain) {
        String emailDomainURL = null;
        try {
            emailDomainURL = APIUtil.getSSOLoginUrl(domain);
            Timber.d("WebView Loading URL :: " + emailDomainURL);
            mWebView.loadUrl(emailDomainURL);
        } catch (UnsupportedEncodingException e) {
            Timber.e("Could not prepare webview\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Restarting loader 0 replaces any earlier sign-in with one that onCreateLoader builds from
     * this bundle, and forceLoad starts it. The keys set here are what the loader receives.
     */
    public void loadInitialData(Account account, String authToken, String refreshToken) {
        setCurrentState(STATE_LOADING);
        Bundle bundle = new Bundle();
        bundle.putParcelable("accountKey", account);
        bundle.putString("authTokenKey", authToken);
        bundle.putString("refreshTokenKey", refreshToken);
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(0, bundle, this).forceLoad();
    }

    /**
     * Hands the result to the host only while a listener is attached; otherwise nothing happens.
     */
    public void finish(Account account, String authToken, String refreshToken) {
        if (mListener != null) {
            mListener.onAccountAdded(account, authToken, refreshToken);
        }
    }

    /**
     * Shows exactly one of the three containers for the given state, and unknown values fall back
     * to the email form. It needs the views found in onCreateView and skips all work when the
     * state is unchanged.
     */
    private void setCurrentState(int state) {
        if (mCurrentState != state) {
            mCurrentState = state;

            switch (state) {
                case STATE_WEBVIEW:
                    mUsernameFormContainer.setVisibility(View.INVISIBLE);
                    mWebViewContainer.setVisibility(View.VISIBLE);
                    mLoadingContainer.setVisibility(View.INVISIBLE);
                    break;
                case STATE_LOADING:
                    mWebViewContainer.setVisibility(View.INVISIBLE);
                    mUsernameFormContainer.setVisibility(View.INVISIBLE);
                    mLoadingContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_EMAIL_FORM:
                default:
                    mUsernameFormContainer.setVisibility(View.VISIBLE);
                    mWebViewContainer.setVisibility(View.INVISIBLE);
                    mLoadingContainer.setVisibility(View.INVISIBLE);
            }

        }
    }

    private void showError(int stringRes) {
        showError(getString(stringRes));
    }

    /**
     * Every error ends on the email form, whatever state the flow was in.
     */
    private void showError(String errorMessage) {
        Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
        toast.show();
        setCurrentState(STATE_EMAIL_FORM);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int i, Bundle bundle) {
        // The bundle is null for the initLoader call and holds the account and tokens for the
        // restartLoader call.
        return new SignInLoader(getActivity(), bundle);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> bundleLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Bundle> bundleLoader, Bundle bundle) {
        // Success needs both an "authtoken" key in the loader result and a non-empty token cached
        // for the account manager's current account. The tokens passed on come from that cache,
        // not from the result bundle.
        if (bundle.containsKey("authtoken")) {
            PearsonAccountManager pam = PearsonAccountManager.get();
            Account account = pam.getCurrentAccount(getActivity());
            String authToken = pam.getCachedAuthToken(getActivity(), account);
            String refreshToken = pam.getCachedRefreshToken(getActivity(), account);
            if (!TextUtils.isEmpty(authToken)) {
                finish(account, authToken, refreshToken);
            } else {
                showError(R.string.sign_in_failed);
            }
        } else {
            showError(R.string.sign_in_failed);
        }
    }

    @Override
    public void onNetworkStateChange() {
        Activity parentActivity = getActivity();
        boolean isConnected = NetworkUtil.isConnected(parentActivity);
        // The receiver is registered in onAttach, before onCreateView inflates the button, so a
        // callback can arrive while the button is still null.
        if (mUsernameButton != null) {
            mUsernameButton.setEnabled(isConnected);
        }
    }
}
