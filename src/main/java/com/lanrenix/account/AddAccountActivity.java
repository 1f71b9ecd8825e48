/*
 * Hosts the in-app or Google sign-in form and, when launched with an AccountAuthenticatorResponse
 * extra, reports the outcome to the calling AccountManager. onCreate picks the form from the
 * USE_GOOGLE extra, the forms call back through AddAccountInterface, and onAccountAdded sends the
 * account name, type and token as the result before finishing. A back press with an empty back
 * stack reports a cancellation instead. Either report clears the stored response, so it is
 * answered at most once.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.lanrenix.R;

public class AddAccountActivity extends FragmentActivity implements AddAccountInterface {

    public static final String USE_GOOGLE = "intentKeyUseGoogle";

    public static final String FTAG_ADD_OPENCLASS_ACCOUNT = "fragmentTagAddOpenClassAccount";
    public static final String FTAG_ADD_GOOGLE_ACCOUNT = "fragmentTagAddGoogleAccount";

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // onRequestContinued is sent only on first creation, not again after recreation, telling
        // the caller the request is still in progress.
        if (mAccountAuthenticatorResponse != null && icicle == null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        setContentView(R.layout.activity_sign_in);
        // After recreation the fragment manager restores the form, so adding another here would
        // stack a duplicate.
        if (icicle != null) {
            // the restored fragment manager already holds the form
            return;
        }
        if(getIntent().getBooleanExtra(USE_GOOGLE, false)){
            showGoogleForm(getIntent().getExtras());
        } else {
            showOpenClassForm(getIntent().getExtras());
        }
    }

    @Override
    public void showOpenClassForm(Bundle options) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Tagged FTAG_ADD_OPENCLASS_ACCOUNT for lookup; its arguments are set from options after
        // creation.
        Fragment f = AddOpenClassAccountFragment.newInstance(getIntent().getExtras());
        f.setArguments(options);
        // Only a replacement of an existing form goes on the back stack; the first form is the
        // base screen, so back from it reaches onBackPressed with zero entries.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            ft.addToBackStack(null);
        }
        ft.replace(R.id.fragment_container, f, FTAG_ADD_OPENCLASS_ACCOUNT);
        ft.commit();
    }

    @Override
    public void showGoogleForm(Bundle args) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment f = AddGoogleAccountFragment.newInstance(args);
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            ft.addToBackStack(null);
        }
        ft.replace(R.id.fragment_container, f, FTAG_ADD_GOOGLE_ACCOUNT);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Zero back stack entries means this back press closes the activity, so the caller is told
        // the request was canceled before the response is dropped.
        if (mAccountAuthenticatorResponse != null
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // report the cancellation back to the calling AccountManager
            mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                    "canceled");
            mAccountAuthenticatorResponse = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onAccountAdded(Account account, String authToken, String refreshToken) {
        // Without a response the activity just finishes.
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back to the calling AccountManager
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The refresh token is not part of the result.
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            mAccountAuthenticatorResponse.onResult(result);

            // the response has been answered and must not be used again
            mAccountAuthenticatorResponse = null;
        }
        finish();
    }
}
