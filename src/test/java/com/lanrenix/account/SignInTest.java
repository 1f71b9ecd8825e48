/*
 * Checks password sign-in, both inside the app and through the system AccountManager. A successful
 * sign-in stores one app account and makes it current. A wrong password shows a toast and removes
 * the account the attempt had created. The add-account tests start AccountManager.addAccount from
 * the settings activity and follow the started intent into AddAccountActivity. They then read the
 * request's future, which the form either fills with the account or cancels.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.dratetia.api.account.PearsonAccountManager;
import com.lanrenix.AppTestCase;
import com.lanrenix.MainActivity;
import com.lanrenix.R;
import com.lanrenix.dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestCase {

    private static final String APP_ACCOUNT = "com.lanrenix.account";

    @Test
    public void passwordSignInReachesDashboard() {
        Intent dashboard = signInToDashboard();
        assertNotNull(dashboard);
        Account account = PearsonAccountManager.get().getCurrentAccount(RuntimeEnvironment.getApplication());
        assertEquals(STUDENT, account.name);
        // Exactly one account of that type shows that sign-in stored a single app account.
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(account.type).length);
    }

    @Test
    public void wrongPasswordShowsSignInFailedAndRemovesTheNewAccount() {
        MainActivity activity = signIn(STUDENT, "wrong-password");
        String failed = activity.getString(R.string.error_unable_to_signin);
        // The removal is awaited on its own, since the toast alone does not show the account is
        // gone.
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> AccountManager.get(activity).getAccountsByType(APP_ACCOUNT).length == 0);
        // The user stays on the form, and no dashboard was started.
        assertTrue(activity.findViewById(R.id.sign_in_form_container).isShown());
        assertNull(startedActivity(activity, DashboardActivity.class));
    }

    /** Settings ▸ Accounts ▸ Add: the account service opens the authenticator's form and returns the account. */
    @Test
    public void addAccountThroughAccountManagerSignsInAndReturnsTheAccount() throws Exception {
        AddAccountActivity add = addAccountForm();
        ((EditText) add.findViewById(R.id.username_edit)).setText(STUDENT);
        ((EditText) add.findViewById(R.id.password_edit)).setText(STUDENT_PASSWORD);
        add.findViewById(R.id.sign_in_button).performClick();
        // isDone is polled while the main looper runs, because the result arrives through work
        // posted there.
        waitUntil(future::isDone);

        Bundle result = future.getResult();
        assertEquals(STUDENT, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(APP_ACCOUNT, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The form finishes itself after handing back the result.
        assertTrue(add.isFinishing());
    }

    /** Back on the form cancels the account service's request and closes the form. */
    @Test
    public void backOnTheAddAccountFormCancelsAndCloses() {
        AddAccountActivity add = addAccountForm();
        add.onBackPressed();
        waitUntil(future::isDone);
        // getResult on a cancelled request throws OperationCanceledException instead of returning
        // a bundle.
        assertThrows(OperationCanceledException.class, future::getResult);
        assertTrue(add.isFinishing());
    }

    /**
     * Set by addAccountForm and read by the test that called it; JUnit makes a new instance for
     * each test, so it does not carry over between tests.
     */
    private AccountManagerFuture<Bundle> future;

    /** Settings ▸ Accounts ▸ Add, up to the authenticator's form; {@link #future} is the request. */
    private AddAccountActivity addAccountForm() {
        OpenClassAccountPreferencesActivity settings =
                Robolectric.buildActivity(OpenClassAccountPreferencesActivity.class).setup().get();
        // Passing the activity lets AccountManager start the authenticator's intent itself, and
        // the test then finds that intent among the settings activity's started intents.
        future = AccountManager.get(settings).addAccount(APP_ACCOUNT, null, null, null, settings, null, null);
        waitUntil(() -> startedActivity(settings, AddAccountActivity.class) != null);
        Intent form = startedActivity(settings, AddAccountActivity.class);
        // The action shows the intent came from the app's authenticator.
        assertEquals("com.lanrenix.authenticator.SIGNIN", form.getAction());

        // Robolectric does not run a started intent, so the form is built from it by hand.
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, form).setup().get();
        waitUntil(() -> add.findViewById(R.id.sign_in_button) != null);
        return add;
    }
}
