/*
 * Stand-in for the device's account service (part of the device stand-in, see Device): token
 * requests and add-account requests for an account type whose authenticator this app declares
 * reach that authenticator through the binder its service hands out, and a returned token is
 * cached under the requested token type, as Android's account service does. An error code in the
 * answer reaches the caller as the exception AccountManager makes of it, and an answer that holds
 * an intent is started from the caller's activity, when one is given, whose form then answers.
 * Other account types keep Robolectric's behaviour.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

    /** The account type of the authenticator that the app's manifest declares. */
    static final String APP_ACCOUNT_TYPE = "com.lanrenix.account";

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        if (account == null || !APP_ACCOUNT_TYPE.equals(account.type)) {
            return super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        }
        try {
            return getAuthTokenFromAuthenticator(account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // AccountManager.blockingGetAuthToken declares them; Robolectric's signature does not.
            return DeviceAccountManager.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> String rethrow(Throwable e) throws E {
        throw (E) e;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (account == null || !APP_ACCOUNT_TYPE.equals(account.type)) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        return new Request(callback, handler) {
            @Override
            Bundle call() throws Exception {
                return getAuthTokenFromAuthenticator(account, authTokenType, options);
            }
        }.start();
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!APP_ACCOUNT_TYPE.equals(accountType)) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions,
                    activity, callback, handler);
        }
        return new Request(callback, handler) {
            @Override
            Bundle call() throws Exception {
                return askAuthenticator(activity, new Call() {
                    @Override
                    public void on(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response)
                            throws RemoteException {
                        // The options reach the authenticator as given, or as an empty Bundle (the
                        // same holds for getAuthToken below). Android's AccountManager copies them
                        // and adds the caller's package name under KEY_ANDROID_PACKAGE_NAME first,
                        // so an authenticator that reads that key finds nothing here.
                        authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                                addAccountOptions == null ? new Bundle() : addAccountOptions);
                    }
                });
            }
        }.start();
    }

    /** A cached token answers at once; else the authenticator is asked and its token cached. */
    private Bundle getAuthTokenFromAuthenticator(final Account account, final String authTokenType,
            final Bundle options) throws Exception {
        String cached = peekAuthToken(account, authTokenType);
        if (!TextUtils.isEmpty(cached)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            return result;
        }
        Bundle result = askAuthenticator(null, new Call() {
            @Override
            public void on(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response)
                    throws RemoteException {
                authenticator.getAuthToken(response, account, authTokenType,
                        options == null ? new Bundle() : options);
            }
        });
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (!TextUtils.isEmpty(token)) {
            setAuthToken(account, authTokenType, token);
        }
        return result;
    }

    private interface Call {
        void on(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /**
     * Binds the authenticator's service as the system does and waits for its answer. An answer
     * holding an intent is started from the activity, if one is given, and the answer of the form
     * it opens is awaited instead.
     */
    private static Bundle askAuthenticator(final Activity activity, Call call) throws Exception {
        // The system holds the permission that the authenticator's binder checks for its caller.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Device.bind("android.accounts.AccountAuthenticator");
        if (binder == null) {
            throw new AuthenticatorException("no authenticator");
        }
        final Bundle[] answer = new Bundle[1];
        final CountDownLatch done = new CountDownLatch(1);
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                final Intent intent = result == null ? null : result.<Intent>getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) {
                    Device.onMain(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(intent);
                        }
                    });
                    return;
                }
                answer[0] = result;
                done.countDown();
            }

            @Override
            public void onRequestContinued() {}

            @Override
            public void onError(int code, String message) {
                answer[0] = new Bundle();
                answer[0].putInt(AccountManager.KEY_ERROR_CODE, code);
                answer[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
                done.countDown();
            }
        };
        try {
            call.on(IAccountAuthenticator.Stub.asInterface(binder), response);
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AuthenticatorException("authenticator timed out");
            }
        } catch (RemoteException | InterruptedException e) {
            throw new AuthenticatorException(e);
        }
        if (answer[0] == null) {
            throw new AuthenticatorException("null bundle returned");
        }
        int code = answer[0].getInt(AccountManager.KEY_ERROR_CODE, -1);
        if (code > 0 && !answer[0].containsKey(AccountManager.KEY_INTENT)) {
            throw errorToException(code, answer[0].getString(AccountManager.KEY_ERROR_MESSAGE));
        }
        return answer[0];
    }

    /** As AccountManager turns an error code of the account service into what getResult throws. */
    private static Exception errorToException(int code, String message) {
        switch (code) {
            case AccountManager.ERROR_CODE_CANCELED:
                return new OperationCanceledException(message);
            case AccountManager.ERROR_CODE_NETWORK_ERROR:
                return new IOException(message);
            case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
                return new UnsupportedOperationException(message);
            case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                return new IllegalArgumentException(message);
            default:
                return new AuthenticatorException(message);
        }
    }

    /** A request the account service answers off the caller's thread, calling back on its handler. */
    private abstract static class Request implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception failure;

        Request(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        abstract Bundle call() throws Exception;

        Request start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result = call();
                    } catch (Exception e) {
                        failure = e;
                    }
                    done.countDown();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.run(Request.this);
                            }
                        });
                    }
                }
            }, "account-service").start();
            return this;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Always false, so a request here cannot be stopped once started. The future that
            // Android's AccountManager returns can be cancelled, and getResult on it then throws
            // OperationCanceledException.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Waits at most 60 seconds. Android's getResult() without a timeout waits until the
            // answer arrives, and it throws IllegalStateException when called on the main thread;
            // this stub makes no such check.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                // If the wait runs out, or the thread is interrupted before the request ends,
                // failure and result are still null, so getResult returns null. Android's future
                // cancels itself in both cases and throws OperationCanceledException instead.
                done.await(timeout, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure != null) {
                DeviceAccountManager.<OperationCanceledException>rethrow(failure);
            }
            return result;
        }
    }
}
