/*
 * Drives the sign-in screen. One of two factory methods packs the account with either a token pair
 * or a password into the arguments. On activity creation the fragment binds its host as the
 * Callback and starts a SignInLoader with those arguments. When the loader delivers a Bundle, the
 * fragment reads the current account and cached tokens back from PearsonAccountManager and reports
 * onSuccess or onFailure to the host, which must implement Callback.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.account.PearsonAccountManager;

/**
 * A fragment representing signing into the application from an account. This
 * loads the initial data after signing in the first time.
 */
public class SignInFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Bundle> {

    /**
     * Holds the host activity, assigned in onActivityCreated; onLoadFinished does nothing while it
     * is still null.
     */
    private Callback mCallback;
    private TextView mLoadingMessage;

    public interface Callback {
        void onSuccess(Account account, String authToken, String refreshToken);

        void onFailure(Bundle errorBundle);
    }

    /**
     * Token variant: with no password, the loader only proceeds while these tokens have not
     * expired, and it stores them through saveAccountGoogle.
     */
    public static SignInFragment newInstance(Account account, String authToken, String refreshToken) {
        Bundle args = new Bundle();
        args.putParcelable(SignInLoader.KEY_ACCOUNT, account);
        args.putString(SignInLoader.KEY_AUTH_TOKEN, authToken);
        args.putString(SignInLoader.KEY_REFRESH_TOKEN, refreshToken);
        SignInFragment instance = new SignInFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Password variant: a non-empty password makes the loader store the account through
     * saveAccountOpenClass before requesting a token.
     */
    public static SignInFragment newInstance(Account account, String password) {
        Bundle args = new Bundle();
        args.putParcelable(SignInLoader.KEY_ACCOUNT, account);
        args.putString(SignInLoader.KEY_PASSWORD, password);
        SignInFragment instance = new SignInFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned here because onActivityCreated and onLoadFinished write status text into it,
        // and onViewCreated runs before onActivityCreated.
        mLoadingMessage = (TextView) view.findViewById(R.id.loading_message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        } else {
            throw new ClassCastException("SignInFragment parent Activity must be instance of " +
                    "SignInFragment.Callback");
        }

        if (getArguments() == null) {
            throw new NullPointerException("SignInFragment requires proper arguments. Use " +
                    "SignInFragment.newInstance()");
        }

        mLoadingMessage.setText(R.string.signing_in);

        LoaderManager lm = getLoaderManager();
        // Loader id 0 reuses an existing loader after a configuration change, and only a fresh
        // start forces a load, so a recreated fragment does not sign in a second time.
        Loader<Bundle> loader = lm.initLoader(0, getArguments(), this);
        if (null == savedInstanceState) {
            loader.forceLoad();
        }
    }


    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
        return new SignInLoader(getActivity(), bundle);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> bundleLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Bundle> bundleLoader, Bundle bundle) {
        if (mCallback != null) {
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                PearsonAccountManager am = PearsonAccountManager.get();
                // The result bundle only picks the branch; account and tokens come from
                // PearsonAccountManager's current account, and success needs a non-null account
                // and a non-empty auth token, otherwise the original bundle goes to onFailure.
                Account account = am.getCurrentAccount(getActivity());

                String authToken = am.getCachedAuthToken(getActivity(), account);
                String refreshToken = am.getCachedRefreshToken(getActivity(), account);
                if (account != null && !TextUtils.isEmpty(authToken)) {
                    mLoadingMessage.setText("## onSuccess");
                    mCallback.onSuccess(account, authToken, refreshToken);

                } else {
                    mLoadingMessage.setText("## onFailure invalid account/token");
                    mCallback.onFailure(bundle);
                }

            } else {
                mLoadingMessage.setText("## onFailure invalid bundle");
                mCallback.onFailure(bundle);
            }
        }
    }
}
