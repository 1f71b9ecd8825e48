/*
 * Signs a user in from either a password or a token pair, then fetches the first set of user data
 * before turning sync on. A forced load checks the arguments, stores the account, marks it not
 * syncable and asks PearsonAccountManager for an auth token with this object as the callback. run
 * hands the result to asyncLoadInitialData, which fetches user, admin and course data on an
 * AsyncTask and ends in onFinished on the main thread. Outcomes reach the listener through
 * deliverResult as either the token bundle or a bundle with AccountManager's error keys.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.AdminMe;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.User;
import com.dratetia.api.fetcher.AdminMeFetcher;
import com.dratetia.api.fetcher.CourseFetcher;
import com.dratetia.api.fetcher.UserFetcher;
import com.dratetia.api.util.TokenHelper;
import com.dratetia.api.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Loads the initial data for a user signing into an account. Most endpoints will fail if
 * an auth token does not already exist so we need the sign in process done before calls
 * can be made. This is loaded on a background thread and delivers a Bundle result back
 * to the UI indicating success or error.
 */
public class SignInLoader extends Loader<Bundle>
        implements AccountManagerCallback<Bundle> {

    /**
     * Argument keys shared with SignInFragment.newInstance; a bundle carries the account plus
     * either the password or the two token keys.
     */
    public static final String KEY_ACCOUNT = "accountKey";
    public static final String KEY_PASSWORD = "passwordKey";
    public static final String KEY_AUTH_TOKEN = "authTokenKey";
    public static final String KEY_REFRESH_TOKEN = "refreshTokenKey";

    /**
     * Read once from the arguments; all four stay null when no arguments are given, which makes
     * onForceLoad report bad arguments.
     */
    private final Account mAccount;
    private final String mPassword;
    private final String mAuthToken;
    private final String mRefreshToken;

    public SignInLoader(Context context, Bundle args) {
        super(context);

        if (args != null) {
            mAccount = args.getParcelable(KEY_ACCOUNT);
            mPassword = args.getString(KEY_PASSWORD);
            mAuthToken = args.getString(KEY_AUTH_TOKEN);
            mRefreshToken = args.getString(KEY_REFRESH_TOKEN);
        } else {
            mAccount = null;
            mPassword = null;
            mAuthToken = null;
            mRefreshToken = null;
        }
    }

    private static Bundle makeErrorBundle(int errorCode, String errorMsg) {
        Bundle resultBundle = new Bundle();
        resultBundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMsg);
        return resultBundle;
    }

    private static Bundle makeResultBundle(String accountName, String accountType, String authToken) {
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return resultBundle;
    }

    /**
     * Runs on the thread that called forceLoad, so the checks and account storage here happen
     * synchronously, while the network work happens later in the token callback and the AsyncTask.
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        // Check that if there's no password, the token has not yet expired.
        TokenHelper th = TokenHelper.getInstance(mAuthToken, mRefreshToken);
        Bundle errorBundle;
        // Fails only when there is no account, or when the password is null and the tokens have
        // expired. An empty but non-null password passes this check yet takes the token branch
        // below, because TextUtils.isEmpty treats it as missing.
        if (mAccount == null || (mPassword == null && th.hasExpired())) {
            errorBundle = makeErrorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                    "Must have a bundle with an account & password");
            deliverResult(errorBundle);

        } else {

            PearsonAccountManager am = PearsonAccountManager.get();
            if (!TextUtils.isEmpty(mPassword)) {
                am.saveAccountOpenClass(getContext(), mAccount, mPassword);

            } else {
                // A false return means the token-based account could not be stored, so the load
                // ends here before sync settings or the token request are touched.
                if (!am.saveAccountGoogle(getContext(), mAccount, th.authToken, th.refreshToken)) {
                    errorBundle = makeErrorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                            "Could not add Account");
                    deliverResult(errorBundle);
                    return;
                }
            }

            // Disable Sync until the Initial Data is loaded
            ContentResolver.setIsSyncable(mAccount, "com.lanrenix.authority", 0);

            // Starts the chain of events by asking for an AuthToken.
            am.asyncGetAuthToken(this, getContext(), false);
        }
    }

    /**
     * First thing we have to do is get the Auth Token from the Account Manager before
     * we can start loading the initial data.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // Each exception type maps to its own fixed error code in the delivered bundle; if the
        // future is not done, this call delivers nothing.
        try {
            // Load Auth Token from account
            if (future.isDone()) {
                Bundle result = future.getResult();

                // Syncing of this account is "enabled" once the initial data has loaded.
                // This prevents the PeriodicSyncAdapter from doing anything before
                // we have the initial data loaded for first time sign in.
                asyncLoadInitialData(result);
            }

        } catch (AuthenticatorException e) {
            deliverSignInError(8, e);
            e.printStackTrace();

        } catch (OperationCanceledException e) {
            deliverSignInError(4, e);
            e.printStackTrace();

        } catch (IOException e) {
            deliverSignInError(3, e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            deliverSignInError(7, e);
        } catch (Exception e) {
            deliverSignInError(5, e);
        }
    }

    private void deliverSignInError(int errorType, Exception e) {
        Timber.e(e, "Sign In Failed");
        Bundle resultBundle = new Bundle();
        resultBundle.putInt(AccountManager.KEY_ERROR_CODE, errorType);
        resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
        deliverResult(resultBundle);
    }

    /**
     * Only a bundle holding an auth token starts the background load; any other result, such as an
     * error bundle, is delivered unchanged.
     */
    public void asyncLoadInitialData(final Bundle result) {
        if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            new AsyncTask<Bundle, Void, Bundle>() {

                @Override
                protected Bundle doInBackground(Bundle... bundles) {
                    // Fetching and saving run on the background thread; onPostExecute brings the
                    // result back to the main thread for onFinished.
                    return loadInitialData(bundles[0]);
                }

                @Override
                protected void onPostExecute(Bundle result) {
                    onFinished(result);
                }

            }.execute(result);
        } else {
            deliverResult(result);
        }
    }

    public void onFinished(Bundle result) {

        // Sync is switched on only after a load with no error code: the account becomes syncable,
        // syncs automatically and gets a periodic sync every 3600 seconds, one hour. An error
        // bundle is delivered without touching sync, leaving the account non-syncable as set in
        // onForceLoad.
        if (!result.containsKey(AccountManager.KEY_ERROR_CODE)) {
        // Enable Sync now
        ContentResolver.setIsSyncable(mAccount, "com.lanrenix.authority", 1);
        ContentResolver.setSyncAutomatically(mAccount, "com.lanrenix.authority", true);
        ContentResolver.addPeriodicSync(mAccount, "com.lanrenix.authority", new Bundle(),
                3600L);
        }
        deliverResult(result);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    /**
     * Fetches in a fixed order, and only the user step can fail the load. Admin and course
     * failures are logged and skipped, and on success the incoming token bundle is returned as the
     * result.
     */
    public Bundle loadInitialData(Bundle result) {
        ContentResolver cr = getContext().getContentResolver();
        String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

        // Get Users for Device ME
        Bundle errorBundle;
        Uri uri;
        try {
            Timber.d("Loading User");
            uri = User.UserContract.CONTENT_URI;

            UserFetcher fetcher = UserFetcher.newInstance(getContext(), uri, authToken);

            ArrayList<User> users = fetcher.execute().data;
            // An empty list makes get(0) throw, and a null list throws too; the catch below turns
            // either into a remote-exception error bundle.
            User user = users.get(0);
            if (user == null) {
                errorBundle = makeErrorBundle(AccountManager.ERROR_CODE_INVALID_RESPONSE, "User not found");
                return errorBundle;
            }
            fetcher.saveData(cr);
            UriUtil.updateLastFetch(uri);
        } catch (Exception e) {
            Timber.e("Error loading User: " + e.getMessage());
            errorBundle = makeErrorBundle(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "Exception occurred getting ME");
            return errorBundle;
        }

        // Get the Admin Me
        try {
            Timber.d("Loading Admin Me");
            uri = AdminMe.AdminMeContract.CONTENT_URI;

            AdminMeFetcher fetcher = AdminMeFetcher.newInstance(getContext(), uri, authToken);
            AdminMe adminMe = (AdminMe) fetcher.execute().data;
            // A null admin result only skips saving; the load still goes on to courses.
            if (adminMe != null) {
                fetcher.saveData(cr);
                UriUtil.updateLastFetch(uri);
            }
        } catch (Exception e) {
            Timber.e("Error loading Admin Me: " + e.getMessage());
        }

        // Get Courses for current user
        try {
            Timber.d("Loading Courses");
            uri = Course.CourseContract.CONTENT_URI;

            CourseFetcher fetcher = CourseFetcher.newInstance(getContext(), uri, authToken, null);
            ArrayList<Course> courses = fetcher.execute().data;
            if (courses != null) {
                fetcher.saveData(cr);
                UriUtil.updateLastFetch(uri);
            }
        } catch (Exception e) {
            Timber.e("Error loading Courses: " + e.getMessage());
        }
        // Returned unchanged so onFinished still sees the auth token and no error code.
        return result;
    }
}
