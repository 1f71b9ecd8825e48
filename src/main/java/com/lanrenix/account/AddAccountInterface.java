package com.lanrenix.account;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Implemented by activities that host the sign-in fragments. Fragments cast their activity to it
 * in onAttach, and results come back through onAccountAdded.
 */
public interface AddAccountInterface {

    /**
     * key to send in fragment arguments when
     * replace the current fragment and
     * need to add the transaction to back stack.
     */
    public static final String KEY_ADD_TO_STACK = "keyAddToBackStack";

    /**
     * happens when user wants to initiate sign-in process.
     * the sign in with openclasscredentials form is launched.
     * @param options
     */
    public void showOpenClassForm(Bundle options);
    /**
     * happens when user wants to initiate sign-in process.
     * the sign in with google account fragment is launched.
     * @param args
     */
    public void showGoogleForm(Bundle args);
    /**
     * happens when Authentication is successful.
     * @param account {@link Account}
     * @param authToken authToken
     * @param refreshToken refreshToken
     */
    public void onAccountAdded(Account account,
                               String authToken,
                               String refreshToken);
}
