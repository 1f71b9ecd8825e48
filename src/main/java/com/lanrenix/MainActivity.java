/*
 * Entry activity that decides on first creation whether to send the user straight to the dashboard
 * or to show account selection and sign-in forms in one fragment container. onCreate checks the
 * current account and fetches the user; a found user starts DashboardActivity and finishes this
 * activity, otherwise AccountChooserFragment is shown. The chooser and forms call back through
 * AddAccountInterface and SignInFragment.Callback, and a successful add or sign-in ends in
 * startDashboard. A network receiver registered in onCreate and unregistered in onDestroy slides a
 * connectivity error banner in and out, and its visibility survives recreation through the saved
 * state bundle.
 */
package com.lanrenix;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lanrenix.account.AccountChooserFragment;
import com.lanrenix.account.AddAccountInterface;
import com.lanrenix.account.AddGoogleAccountFragment;
import com.lanrenix.account.AddOpenClassAccountFragment;
import com.lanrenix.account.SignInFragment;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.util.NetworkUtil;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.User;
import com.dratetia.api.util.IntentUtil;
import com.tack.android.util.ConfigUtil;

public class MainActivity extends FragmentActivity implements AddAccountInterface,
        NetworkUtil.INetworkStateChangeListener, SignInFragment.Callback {

    /**
     * this key uniquely identifies a parcelable extra in the savedinstance
     * state bundle to pass an <{@link Account}> object
     */
    private static final String KEY_CHOSEN_ACCOUNT = "keyChosenAccount";

    private static final String KEY_IS_SYNCING = "keyIsSyncing";

    /**
     * Saved-state key for whether the connectivity banner was showing, so onResume can redisplay
     * it without animation after recreation.
     */
    private static final String KEY_IS_NETWORK_ERROR_VISIBLE = "keyIsNetworkErrorVisible";

    private Account mChoosenAccount;

    private boolean mIsSyncing;

    /**
     * Banner shown while offline; the show and hide animations move it on its y axis, and its
     * resting on-screen position is y 0.
     */
    private View mNetworkErrorView;

    private boolean mIsNetworkErrorVisible;

    /**
     * Kept from the register call in onCreate so onDestroy can unregister the same instance.
     */
    private NetworkUtil.NetworkStateChangeReceiver mStateChangeReceiver;

    /**
     * Attached only to the hide animation: the banner first slides above the screen and is set to
     * GONE when the slide ends, so it stops taking layout space and onNetworkStateChange sees it
     * as not visible.
     */
    private Animator.AnimatorListener mNetworkErrorViewAnimationListener =
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mNetworkErrorView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getActionBar can return null when the theme has no action bar, hence the check before
        // hiding it.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }

        mNetworkErrorView = findViewById(R.id.no_network_error);

        // After recreation the saved flags are restored before onResume reads
        // mIsNetworkErrorVisible; on a fresh start they stay false.
        if (savedInstanceState != null) {
            // retrieve account, syncing and network error state
            mChoosenAccount = savedInstanceState.getParcelable(KEY_CHOSEN_ACCOUNT);
            mIsSyncing = savedInstanceState.getBoolean(KEY_IS_SYNCING);
            mIsNetworkErrorVisible = savedInstanceState.getBoolean(KEY_IS_NETWORK_ERROR_VISIBLE);
        }

        // make a decision as to which fragment to display
        // depends on the current account of the account manager
        // if none then go for the account chooser

        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment already in the container was restored by the fragment manager after
        // recreation, so the start-up decision is skipped and that screen is kept.
        if (currentFrag == null) {

            PearsonAccountManager pam = PearsonAccountManager.get();
            Account account = pam.getCurrentAccount(this);
            // The current account must also still exist on the device; otherwise the chooser is
            // shown.
            if (account != null && pam.accountExists(this, account)) {
                // Fetches the signed-in user synchronously; a null result falls back to the
                // chooser instead of opening the dashboard.
                User user = User.UserContract.blockingGetMe(this);
                if (user == null) {
                    setupAccountChooser();
                } else {
                    // On this path the current token is set as the session cookie before leaving;
                    // the onAccountAdded and onSuccess paths go to startDashboard without this
                    // step.
                    pam.setCurrentTokenAsSessionCookie(this);
                    startDashboard(user);
                }
            } else {
                setupAccountChooser();
            }
        }
        // Registered on every creation, including after recreation, and paired with the unregister
        // in onDestroy.
        mStateChangeReceiver = NetworkUtil.registerNetworkStateChangeReceiver(this, this);
    }

    @Override
    @TargetApi(value = 11)
    public void onResume() {
        super.onResume();
        boolean isConnected = NetworkUtil.isConnected(this);
        // If the banner was showing before recreation and the device is still offline, it is put
        // back at y 0 with no slide; if it was not showing, showConnectivityError animates it in.
        // When connected nothing happens here.
        if(mIsNetworkErrorVisible && !isConnected) {
            if(ConfigUtil.hasV11()){
                mNetworkErrorView.setY(0);
            }
            mNetworkErrorView.setVisibility(View.VISIBLE);
        } else if(!isConnected) {
            showConnectivityError();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkUtil.unregisterNetworkStateChangeReceiver(this, mStateChangeReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CHOSEN_ACCOUNT, mChoosenAccount);
        outState.putBoolean(KEY_IS_SYNCING, mIsSyncing);
        // The banner's current visibility is saved rather than the restored field, so a banner
        // hidden since the restore is saved as not visible.
        outState.putBoolean(KEY_IS_NETWORK_ERROR_VISIBLE,
                mNetworkErrorView.getVisibility() == View.VISIBLE);
    }

    /**
     * shows a list of accounts on the device, if there are accounts available.
     * shows sign in form if no account is found.
     */
    private void setupAccountChooser() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = AccountChooserFragment.newInstance();
        FragmentTransaction ft = fm.beginTransaction();
        // No addToBackStack: the chooser becomes the container's base screen, so back from it
        // leaves the activity.
        ft.replace(R.id.fragment_container, f);
        ft.commit();
    }

    private void setupSignInFragment(Account account, String authToken, String refreshToken) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = SignInFragment.newInstance(account, authToken, refreshToken);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.commit();
    }

    @Override
    public void showOpenClassForm(Bundle options) {
        // The form's arguments come from options, set after creation; the chooser passes null when
        // there are no accounts. The transaction goes on the back stack so back returns to the
        // chooser.
        Fragment f = AddOpenClassAccountFragment.newInstance(null);
        f.setArguments(options);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void showGoogleForm(Bundle args) {
        // Same as showOpenClassForm, except the args bundle is handed to the factory method
        // instead of being set afterwards.
        Fragment f = AddGoogleAccountFragment.newInstance(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAccountAdded(Account account, String authToken, String refreshToken) {
        // The tokens are not used here; the user is fetched synchronously and the dashboard
        // opened.
        User user = User.UserContract.blockingGetMe(this);
        startDashboard(user);
    }

    public void startDashboard(User user) {
        // finish removes this activity, so back from the dashboard does not return to sign-in.
        startActivity(IntentUtil.createIntent(this, DashboardActivity.class, user, true));
        finish();
    }

    @Override
    public void onNetworkStateChange() {
        boolean isConnected = NetworkUtil.isConnected(this);
        if (isConnected) {
            hideConnectivityError();
        } else if (mNetworkErrorView.getVisibility() != View.VISIBLE) {
            showConnectivityError();
        }
    }

    @TargetApi(11)
    private void showConnectivityError() {
        if (ConfigUtil.hasV11()) {
            // The banner starts one layout height above its resting place, for example y -48 when
            // the dimension is 48 px, and slides down to y 0 over 400 ms, slowing as it arrives.
            // Below API 11 nothing is shown, since setY and ObjectAnimator need API 11.
            int offsetY = getResources().getDimensionPixelSize(R.dimen.connectivity_error_layout_height);

            mNetworkErrorView.setY(-offsetY);
            mNetworkErrorView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(mNetworkErrorView, "y", -offsetY, 0);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    @TargetApi(11)
    private void hideConnectivityError() {
        if (ConfigUtil.hasV11()) {
            int offsetY = getResources().getDimensionPixelSize(R.dimen.connectivity_error_layout_height);
            // Reverse slide from y 0 to minus the layout height, ending in GONE through the
            // listener; below API 11 the banner is left as it is.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mNetworkErrorView, "y", 0, -offsetY);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(mNetworkErrorViewAnimationListener);
            animator.start();
        }
    }

    @Override
    public void onSuccess(Account account, String authToken, String refreshToken) {
        User user = User.UserContract.blockingGetMe(this);
        startDashboard(user);
    }

    @Override
    public void onFailure(Bundle errorBundle) {
        // On sign-in failure the account is signed out and the chooser replaces the sign-in form
        // so the user can pick or add an account again.
        PearsonAccountManager.get().signOut(this);
        setupAccountChooser();
    }
}
