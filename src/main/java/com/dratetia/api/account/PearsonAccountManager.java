/*
 * Stores and restores the signed-in user's Android account, its token type and its tokens, and
 * tears all of it down on sign-out. Saving goes through AccountManager to add or update the
 * account and record its token type in user data. It then resets the local provider for the
 * account name and writes the account's name and type to default shared preferences.
 * getCurrentAccount later rebuilds the Account from those two preference keys. mCurrentAccount is
 * state shared across calls on the singleton: each save method clears it first and sets it only
 * after the provider reset, and signOut clears it once the preference keys are removed. Auth
 * tokens are read from AccountManager and also copied into the WebView cookie store as an
 * X-Authorization cookie.
 */
package com.dratetia.api.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dratetia.api.provider.PearsonAPIDatabase;
import com.dratetia.api.provider.PearsonAPIProvider;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.ConfigUtil;

import java.io.IOException;

import timber.log.Timber;

public class PearsonAccountManager {
    private static final String TAG = LogUtils.makeLogTag(PearsonAccountManager.class);
    private static final boolean DEBUG = false;
    /**
     * Created lazily by get(); the private constructor makes get() the only way to obtain an
     * instance.
     */
    private static PearsonAccountManager _instance;
    /**
     * Cache of the signed-in account; null means it has not been loaded from preferences yet, or
     * the user signed out.
     */
    private Account mCurrentAccount;

    public static final String ACCOUNT_KEY_AUTH_TOKEN = "authToken";
    public static final String ACCOUNT_KEY_REFRESH_TOKEN = "refreshToken";
    public static final String ACCOUNT_KEY_AUTH_TOKEN_TYPE = "authTokenType";

    public static PearsonAccountManager get() {
        if (_instance == null) _instance = new PearsonAccountManager();
        return _instance;
    }

    private PearsonAccountManager() {}

    /**
     * Matches on both name and type, so an account with the same name under another type does not
     * count. A null account returns false without querying AccountManager.
     */
    public boolean accountExists(Context context, Account account) {
        boolean accountExists = false;
        if(account != null) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccounts();
            for (Account acc : accounts) {
                if(acc.name.equals(account.name) && acc.type.equals(account.type)) {
                    accountExists = true;
                    break;
                }
            }
        }

        return accountExists;
    }

    /**
     * Returns true only if the account exists afterwards and the preference commit succeeds. A
     * null account or empty password returns false but still clears mCurrentAccount, so the next
     * getCurrentAccount reloads from preferences.
     */
    public boolean saveAccountOpenClass(Context context, Account account, String password) {
        mCurrentAccount = null;
        boolean success = false;
        if (account != null && !TextUtils.isEmpty(password)) {
            boolean accountExists = accountExists(context, account);

            AccountManager am = AccountManager.get(context);

            if (accountExists) {
                // For an existing account the password is replaced and its cached tokens are
                // dropped, so no token issued under the old password is reused.
                am.setPassword(account, password);
                invalidateCachedToken(context, account);
            } else {
                // addAccountExplicitly returns false when the add fails, which keeps success false
                // below.
                accountExists = am.addAccountExplicitly(account, password, null);
            }

            // getAccountAuthTokenType reads this type back for every token lookup. This call runs
            // even when adding the account failed.
            am.setUserData(account, ACCOUNT_KEY_AUTH_TOKEN_TYPE, "com.lanrenix");

            if (accountExists) {
                success = saveAccountToSharedPrefs(context, account);
            }
        }

        return success;
    }

    /**
     * Token-based sign-in with no password. authToken must be non-empty, while refreshToken is
     * stored as given, even if null.
     */
    public boolean saveAccountGoogle(Context context, Account account, String authToken, String refreshToken) {
        mCurrentAccount = null;
        boolean success = false;
        if (account != null && authToken != null && !TextUtils.isEmpty(authToken)) {
            boolean accountExists = accountExists(context, account);

            AccountManager am = AccountManager.get(context);

            // Unlike saveAccountOpenClass, an existing account's tokens are not invalidated here;
            // the new values overwrite them.
            if (!accountExists) {
                accountExists = am.addAccountExplicitly(account, null, null);
            }

            am.setUserData(account, ACCOUNT_KEY_AUTH_TOKEN_TYPE, "com.google");

            if (accountExists) {
                saveAuthTokenForAccount(context, authToken, account);
                saveRefreshTokenForAccount(context, refreshToken, account);
                success = saveAccountToSharedPrefs(context, account);
            }
        }

        return success;
    }

    /**
     * Besides writing preferences, this resets the local provider for the account name. It reaches
     * the provider through a client acquired in this process, calls reset on it directly, then
     * releases the client.
     */
    private boolean saveAccountToSharedPrefs(Context context, Account account) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.lanrenix.authority");
        PearsonAPIProvider provider = (PearsonAPIProvider)client.getLocalContentProvider();
        provider.reset(account.name);
        client.release();
        // Set before the commit, so the cache holds the account even when commit returns false.
        mCurrentAccount = account;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("authAccount", account.name);
        edit.putString("accountType", account.type);

        return edit.commit();
    }

    /**
     * Returns the cached account, or rebuilds it from preferences. Both name and type must be
     * non-empty; otherwise the cache stays null and the next call tries again.
     */
    public Account getCurrentAccount(Context context) {
        if(mCurrentAccount == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String accountName = prefs.getString("authAccount", null);
            String accountType = prefs.getString("accountType", null);

            if(!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
                mCurrentAccount = new Account(accountName, accountType);
            }
        }

        return mCurrentAccount;
    }


    /**
     * Gives the type written by a save method, "com.lanrenix" or "com.google", or null if neither
     * has run for this account.
     */
    public String getAccountAuthTokenType(Context context, Account account) {
        AccountManager am = AccountManager.get(context);

        return am.getUserData(account, ACCOUNT_KEY_AUTH_TOKEN_TYPE);
    }

    /**
     * Acts only when mCurrentAccount is set. After a restart, getCurrentAccount must run first for
     * a stored account to be signed out.
     */
    public void signOut(Context context) {
    	if(mCurrentAccount != null) {
	        try {
	            // Sync is stopped before the data is deleted, so a running sync does not write
	            // into the removed database. setMasterSyncAutomatically(false) turns off automatic
	            // sync for every account on the device, not only this one.
	            ContentResolver.cancelSync(mCurrentAccount, "com.lanrenix.authority");
                ContentResolver.removePeriodicSync(mCurrentAccount, "com.lanrenix.authority", new Bundle());
                ContentResolver.setIsSyncable(mCurrentAccount, "com.lanrenix.authority", 0);
                ContentResolver.setMasterSyncAutomatically(false);

	            AccountManager am = AccountManager.get(context);

	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	            // Tokens are invalidated while the account is still known, before the preference
	            // keys that identify it are removed.
	            invalidateCachedToken(context, mCurrentAccount);

	            SharedPreferences.Editor edit = prefs.edit();
	            edit.remove("authAccount");
	            edit.remove("accountType");
	            edit.remove("finishedFirstSync");
	            edit.commit();

	            // Cleared only after the stored account is gone, so a getCurrentAccount call on
	            // another thread cannot load it back from preferences meanwhile.
	            mCurrentAccount = null;

	            UriUtil.clearLastFetch();
	            // The database file is deleted by name, and then the provider is told to delete
	            // its own database as well.
	            context.deleteDatabase(PearsonAPIDatabase.getBaseDBName());

	            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.lanrenix.authority");
	            PearsonAPIProvider provider = (PearsonAPIProvider)client.getLocalContentProvider();
	            provider.deleteDatabase();
	            client.release();

	            // Cookie removal runs on a background thread. Any failure there is only logged.
	            new AsyncTask<Void, Void, Void>() {
	                @Override
	                public Void doInBackground(Void... params) {
	                    try {
	                        Timber.i("Clear all the cookies");
	                        CookieManager cM = CookieManager.getInstance();
	                        cM.removeAllCookie();
	                    } catch (Throwable ex) {
	                        Timber.e(ex, "Exception while clearing the cookies! " + ex.getMessage());
	                    }
	                    return null;
	                }
	            }.execute();

	        }catch(Throwable ex) {
	        	// A throw at any step skips all later steps, so the sign-out can be left half
	        	// done.
	        	Timber.e(ex, "Exception during sign out! " + ex.getMessage());
	        }
    	}
    }

    /**
     * Returns null when the account is null.
     */
    public String getCachedAuthToken(Context context, Account account) {
        String token = null;
        
        if (account != null) {
            AccountManager am = AccountManager.get(context);

            // Reads the token cached under the account's token type without calling the
            // authenticator. Gives null when no token is cached or the account is null.
            token = am.peekAuthToken(account, getAccountAuthTokenType(context, account));
        }

        return token;
    }

    /**
     * The refresh token lives in the account's user data, not in AccountManager's token cache.
     */
    public String getCachedRefreshToken(Context context, Account account) {
        String refreshToken = null;

        if (account != null) {
            AccountManager am = AccountManager.get(context);

            refreshToken = am.getUserData(account, ACCOUNT_KEY_REFRESH_TOKEN);
        }

        return refreshToken;
    }

    /**
     * Needs a non-null account, because account.type is read. Clears the cached auth token and
     * both token entries in user data.
     */
    public void invalidateCachedToken(Context context, Account account) {
        AccountManager am = AccountManager.get(context);

        String oldToken = getCachedAuthToken(context, account);

        am.invalidateAuthToken(account.type, oldToken);
        am.setUserData(account, ACCOUNT_KEY_AUTH_TOKEN, null);
        am.setUserData(account, ACCOUNT_KEY_REFRESH_TOKEN, null);
    }
    
    /**
     * Blocks while the authenticator runs, so it must not be called on the main thread. Passing
     * true asks AccountManager to post a notification if the user must act. Any failure is printed
     * and gives null.
     */
    public String blockingGetAuthToken(Context context) {
    	String token = null;
    	
    	AccountManager am = AccountManager.get(context);
    	
    	Account account = getCurrentAccount(context);
    	String type = getAccountAuthTokenType(context, account);
    	if(am != null) {
    		try {
				token = am.blockingGetAuthToken(account, type, true);
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	return token;
    }
    
    /**
     * Asynchronous version. The Handler is created on the calling thread, so that thread needs a
     * Looper and receives the callback. On API 14 and above, the overload with an options bundle
     * is used. reAuth is passed as notifyAuthFailure.
     */
    @SuppressLint("NewApi")
	public void asyncGetAuthToken(AccountManagerCallback<Bundle> callback, Context context, boolean reAuth) {
    	AccountManager am = AccountManager.get(context);
    	
    	Account account = getCurrentAccount(context);
    	String type = getAccountAuthTokenType(context, account);
    	
    	if(am != null) {
            if (ConfigUtil.hasV14()) {
                am.getAuthToken(account, type, null, reAuth, callback, new Handler());
            }else {
                am.getAuthToken(account, type, reAuth, callback, new Handler());
            }
    	}
    }

    /**
     * Drops the old token from the cache and from user data, then asks the authenticator for a
     * fresh one without posting a notification. When syncResult is given, cancel and authenticator
     * errors count as auth exceptions and IOException counts as an I/O exception. Returns null on
     * any failure.
     */
    public String refreshTokenForAccount(final String oldToken, Account account, AccountManager am, SyncResult syncResult) {
        String token = null;

        Timber.i("refreshTokenForAccount()");

        am.invalidateAuthToken(account.type, oldToken);
        am.setUserData(account, ACCOUNT_KEY_AUTH_TOKEN, null);

        try {
            token = am.blockingGetAuthToken(account, am.getUserData(account, ACCOUNT_KEY_AUTH_TOKEN_TYPE), false);
        } catch (OperationCanceledException e) {
            if (syncResult != null) syncResult.stats.numAuthExceptions++;
            Timber.e(e, "Exception getting authToken");
        } catch (AuthenticatorException e) {
            if (syncResult != null) syncResult.stats.numAuthExceptions++;
            Timber.e(e, "Exception getting authToken");
        } catch (IOException e) {
            if (syncResult != null) syncResult.stats.numIoExceptions++;
            Timber.e(e, "Exception getting authToken");
        }

        return token;
    }

    public String refreshTokenForAccount(final String oldToken, Account account, AccountManager am) {
        return refreshTokenForAccount(oldToken, account, am, null);
    }

    /**
     * The token goes into user data under "authToken" and into the WebView cookie.
     * getCachedAuthToken reads AccountManager's token cache instead.
     */
    public void saveAuthTokenForAccount(Context context, String authToken, Account account) {
        AccountManager am = AccountManager.get(context);

        am.setUserData(account, ACCOUNT_KEY_AUTH_TOKEN, authToken);

        setTokenAsSessionCookie(context, authToken);
    }

    public void saveRefreshTokenForAccount(Context context, String refreshToken, Account account) {
        AccountManager am = AccountManager.get(context);

        am.setUserData(account, ACCOUNT_KEY_REFRESH_TOKEN, refreshToken);

        // Resets the cookie from the current account's cached token, which replaces the cookie set
        // by saveAuthTokenForAccount.
        setCurrentTokenAsSessionCookie(context);
    }

    public void setCurrentTokenAsSessionCookie(Context context) {
        String authToken = findAuthToken(context);
        setTokenAsSessionCookie(context, authToken);
    }

    private void setTokenAsSessionCookie(final Context context, String authToken) {
        // Start the CookieSyncManager before using the CookieManager
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager webCookieManager = CookieManager.getInstance();
        webCookieManager.setAcceptCookie(true);
        // Send the auth token as an 'X-Authorization' cookie with WebView requests to the domain
        webCookieManager.setCookie(".lms-host.example", "X-Authorization=Access_Token access_token=" + authToken + ";");
        // Flushes the cookie store to persistent storage.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Returns null when there is no current account or it has no name.
     */
    public String findAuthToken(Context context) {
    	String authToken = null;

        Account account = getCurrentAccount(context);
        if (account != null && account.name != null) {
            authToken = getCachedAuthToken(context, account);
        }

        return authToken;
    }
}
