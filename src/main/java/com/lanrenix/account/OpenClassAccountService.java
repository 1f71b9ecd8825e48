package com.lanrenix.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.TokenHelper;
import com.tack.android.http.HttpRequest;
import com.tack.android.util.TackUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Service that hands the account authenticator's binder to the Android framework.
 */
public class OpenClassAccountService extends Service {

    /**
     * Created lazily on the first bind and then reused, so every binding returns the binder of the
     * same authenticator instance.
     */
    private AccountAuthenticatorImpl mAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The framework reaches the authenticator only through this binder, so AccountManager
        // calls arrive at the methods below by this path.
        return getAccountAuthenticator().getIBinder();
    }

    private AbstractAccountAuthenticator getAccountAuthenticator() {
        if (mAuthenticator == null) {
            mAuthenticator = new AccountAuthenticatorImpl(this);
        }
        return mAuthenticator;
    }

    /**
     * This is the {@code AbstractAccountAuthenticator} implementation. Handles all account
     * and authentication management operations for the Openclass app.
     */
    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

        private Context mContext;

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Creates an activity intent to allow the user to enter an account name and password.
         * Works as part of the Android framework to handle changing from the app to the account
         * manager without the app's knowledge.
         * @param accountAuthenticatorResponse An incoming response that needs a result.
         * @param accountType The account type.
         * @param authTokenType The auth token type.
         * @param requiredFeatures The required features.
         * @param options Additional options.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType,
                    String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {

            // No account is created here. The framework launches this activity, which gets the
            // response object so it can report the outcome itself.
            final Intent intent = new Intent(mContext, AddAccountActivity.class);
            intent.setAction("com.lanrenix.authenticator.SIGNIN");
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    accountAuthenticatorResponse);
            final Bundle resultBundle = new Bundle();
            // Because KEY_INTENT is set, the framework starts the activity instead of treating the
            // bundle as a finished result.
            resultBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return resultBundle;
        }

        /**
         * confirmCredentials, editProperties and updateCredentials all return null and never touch
         * the response.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                Account account, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                String accountType) {
            return null;
        }

        /**
         * Called when the system needs to grab an authentication token. We grab the username
         * & password from the account and use it to generate the token. This is where we verify
         * the password is valid or not. The authToken for the account is populated with whatever
         * is returned from this call.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse,
                    Account account, String authTokenType, Bundle options)
                                            throws NetworkErrorException {
            Timber.i("OpenClass AccountAuthenticator getAuthToken");

            AccountManager accountManager = AccountManager.get(mContext);
            // Only the exact type "com.lanrenix" turns useGoogle off; every other token type
            // keeps it on.
            boolean useGoogle = true;
            if (authTokenType.equals("com.lanrenix")) {
                useGoogle = false;
            }
            // The stored password is read for this one attempt and cleared afterwards, whatever
            // the result. Later calls then depend on the cached tokens or fall back to the sign-in
            // activity.
            String password = accountManager.getPassword(account);
            Bundle resultBundle = loadAuthToken(mContext, accountAuthenticatorResponse, account,
                                                password, useGoogle);
            accountManager.clearPassword(account);
            return resultBundle;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return "OpenClass";
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                Account account, String[] features) throws NetworkErrorException {
            Bundle resultBundle = new Bundle();
            // Always answers false, whatever features are asked for.
            resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return resultBundle;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                Account account, String authTokenType, Bundle options)
                                    throws NetworkErrorException {
            return null;
        }

        /// Static Authentication Utility Methods

        // Set to true to use Extended Tokens vs. Regular Auth Tokens
        private static final String OPENCLASS_MOBILE_EXTENDED_API_APP_ID =
                                    "YOUR_EXTENDED_API_APP_ID";
        /**
         * When true, a successful password sign-in is followed at once by a refresh-token
         * exchange.
         */
        public static final boolean USE_EXTENDED_TOKEN = true;

        /**
         * Main method that loads the credentials for an account. It attempts to use
         * a refresh token and a password if it has either/or. If it has a token, it checks
         * if the token has expired. This can return a Bundle containing an authtoken if
         * we have enough information or return makeReauthenticateBundle() for loading the
         * same or new intent for an Activity to confirm the password.
         */
        public static Bundle loadAuthToken(Context context,
                                    AccountAuthenticatorResponse accountAuthenticatorResponse,
                                    Account account, String password, boolean useGoogle) {
            // Order of attempts: offline gives error 3; an unexpired refresh token is exchanged;
            // otherwise a password is used to sign in; otherwise the cached auth token is returned
            // if unexpired, and if not, a sign-in intent is returned.
            Bundle resultBundle;
            if (!TackUtil.isOnline(context)) {
                resultBundle = makeErrorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, "Network could not be" +
                        " reached");

            } else {

                PearsonAccountManager am = PearsonAccountManager.get();
                String refreshToken = am.getCachedRefreshToken(context, account);

                boolean hasValidRefresh = false;
                // Built with no auth token only to check whether the cached refresh token can
                // still be used.
                TokenHelper th = TokenHelper.getInstance(null, refreshToken);
                if (!TextUtils.isEmpty(refreshToken)) {
                    // check if refresh token hasn't expired
                    if (th.canRefresh()) {
                        hasValidRefresh = true;
                    }
                }

                if (!TextUtils.isEmpty(refreshToken) && hasValidRefresh) {
                    resultBundle = refreshToken(context, accountAuthenticatorResponse, account,
                            refreshToken, useGoogle);
                } else if (!TextUtils.isEmpty(password)) {
                    resultBundle = loadBasicAndExtendedToken(context, accountAuthenticatorResponse,
                            account, password, useGoogle);
                } else {
                    // Last resort, reached when there is neither a usable refresh token nor a
                    // password.
                    String authToken = am.getCachedAuthToken(context, account);
                    TokenHelper tokenHelper = TokenHelper.getInstance(authToken, refreshToken);
                    if (tokenHelper.hasExpired()) {
                        resultBundle = makeReauthenticateBundle(context, account.name,
                                accountAuthenticatorResponse, useGoogle);

                    } else {
                        resultBundle = makeResultBundle(account.name, account.type, authToken);
                    }
                }
            }
            return resultBundle;
        }

        /**
         * Loads the basic auth token and optionally the extended refresh token
         * if {@code USE_EXTENDED_TOKEN} is set to true. If no valid, unexpired
         * token is returned, an error bundle is returned instead.
         */
        private static Bundle loadBasicAndExtendedToken(Context context,
                                    AccountAuthenticatorResponse accountAuthenticatorResponse,
                                    Account account, String password, boolean useGoogle) {
            Bundle resultBundle;

            // A direct call with an empty password gets error 7 without any request being made.
            if (TextUtils.isEmpty(password)) {
                resultBundle = makeErrorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Bad Password");

            } else {

                TokenHelper th = null;

                // Use basic auth
                HttpRequest request = null;
                try {
                    Map<String, String> params = new HashMap<>();
                    // The account name is sent as the email field, form-encoded.
                    params.put("email", account.name);
                    params.put("password", password);

                    request = HttpRequest.post(APIUtil.getLoginUrl());
                    request.accept("application/json");
                    request.form(params);

                    if (!request.ok()) {
                        // A failed status is turned into an error bundle according to its HTTP
                        // code.
                        return handleRequestException(request, null);
                    } else {

                        // A null result here is treated like an expired token below and gives
                        // error 5.
                        th = TokenHelper.processTokenData(request.body());
                        if (th != null) {
                            th.printToLog();
                        }
                    }

                } catch (Exception e) {
                    return handleRequestException(request, e);
                }

                if (th != null && !th.hasExpired()) {

                    if (USE_EXTENDED_TOKEN) {
                        if (th.canRefresh()) {
                            // If this exchange yields no auth token (an error bundle or a sign-in
                            // intent), that bundle is dropped and the basic token below is
                            // returned instead.
                            Bundle refreshBundle = refreshToken(context, accountAuthenticatorResponse,
                                    account, th.refreshToken, useGoogle);
                            if (refreshBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                return refreshBundle;
                            }
                        }
                    }
                    resultBundle = makeResultBundle(account.name, account.type, th.authToken);

                } else {
                    resultBundle = makeErrorBundle(AccountManager.ERROR_CODE_INVALID_RESPONSE, "Sign In Failed");
                }
            }
            return resultBundle;
        }

        /**
         * Load and refresh an expired auth token using the refresh token (extended token).
         */
        private static Bundle refreshToken(Context context,
                        AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                        String refreshToken, boolean useGoogle) {
            Timber.i("Loading Extended Token");
            TokenHelper th;
            Bundle resultBundle;
            HttpRequest request = null;
            try {

                JSONObject json = new JSONObject();
                // Sent as a JSON body, unlike the form-encoded login.
                json.put("refreshToken", refreshToken);
                json.put("appId", OPENCLASS_MOBILE_EXTENDED_API_APP_ID);

                request = HttpRequest.post(APIUtil.getExtendedRefreshUrl());
                request.accept("application/json");
                request.send(json.toString());

                if (!request.ok()) {
                    return handleRequestException(request, null);
                }
                th = TokenHelper.processTokenData(request.body());

            } catch (Exception e) {
                return handleRequestException(request, e);
            }
            // A missing or expired token asks the user to sign in again rather than returning an
            // error code.
            if (th == null || th.hasExpired()) {
                resultBundle = makeReauthenticateBundle(context, account.name,
                        accountAuthenticatorResponse, useGoogle);
            } else {
                th.printToLog();
                // The new refresh token replaces the cached one, so the next getAuthToken can
                // refresh without a password.
                PearsonAccountManager.get().saveRefreshTokenForAccount(context, th.refreshToken,
                        account);

                // The account type is written literally here, while the other paths use
                // account.type.
                resultBundle = makeResultBundle(account.name, "com.lanrenix.account",
                                                th.authToken);
            }
            return resultBundle;
        }

        /**
         * Maps the HTTP status to an error bundle. 400 and 401 give 7 ("Sign In Failed"). 404,
         * 500, 502 and 503 give 1. Anything else gives 5, including -1 when there is no request or
         * no readable code.
         */
        private static Bundle handleRequestException(HttpRequest request, Exception e) {
            if (e != null) Timber.e("Http Request Exception : " + e.getMessage());

            final int code;
            if (request != null) {
                int c;
                try {
                    // Reading the code can throw when the connection itself failed; that case is
                    // folded into -1.
                    c = request.code();

                } catch (HttpRequest.HttpRequestException hre) {
                    c = -1;
                }
                code = c;
            } else {
                code = -1;
            }
            int errorCode;
            String errorMsg;
            switch (code) {
                case 400:
                case 401:
                    errorCode = AccountManager.ERROR_CODE_BAD_ARGUMENTS;
                    errorMsg = "Sign In Failed";
                    break;
                case 404: // Intentional Fall Through
                case 500: // Intentional Fall Through
                case 502: // Intentional Fall Through
                case 503:
                    errorCode = AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
                    errorMsg = "Server Unavailable";
                    break;
                default:
                    errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                    errorMsg = "Unknown Error";
            }
            return makeErrorBundle(errorCode, errorMsg);
        }

        private static Bundle makeErrorBundle(int errorCode, String errorMsg) {
            Bundle resultBundle = new Bundle();
            resultBundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMsg);
            return resultBundle;
        }

        private static Bundle makeReauthenticateBundle(Context context, String accountName,
                              AccountAuthenticatorResponse accountAuthenticatorResponse,
                              boolean useGoogle) {
            // Unlike addAccount, no action is set. The account name and the useGoogle flag are
            // passed to the activity.
            final Intent intent = new Intent(context, AddAccountActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    accountAuthenticatorResponse);
            intent.putExtra("intentKeyUseGoogle", useGoogle);
            final Bundle resultBundle = new Bundle();
            resultBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return resultBundle;
        }

        private static Bundle makeResultBundle(String accountName, String accountType,
                String authToken) {
            final Bundle resultBundle = new Bundle();
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            // Callers treat the presence of KEY_AUTHTOKEN as success.
            resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return resultBundle;
        }
    }
}
