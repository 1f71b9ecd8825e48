/*
 * Checks both ways out of a signed-in session against one shared set of checks: the sign-out
 * button on the user's own profile sheet, and the com.dratetia.api.SIGN_OUT broadcast. signedIn
 * first confirms that sync and the local user record are in place, so assertSignedOut shows each
 * was undone. Afterwards sync is off, there is no current account, and the token and database are
 * gone. Both paths end in a restart intent for MainActivity that clears the task and opens the
 * account chooser.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.User;
import com.lanrenix.AppTestCase;
import com.lanrenix.MainActivity;
import com.lanrenix.R;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignOutTest extends AppTestCase {

    private static final String AUTHORITY = "com.lanrenix.authority";

    /** Sync off, no current account, the account's database gone; the restart opens the chooser. */
    private static void assertSignedOut(Account account, Intent restart) {
        Context app = RuntimeEnvironment.getApplication();
        // 0 means sync is off for this account and authority, where signedIn requires 1.
        assertEquals(0, ContentResolver.getIsSyncable(account, AUTHORITY));
        // Automatic sync is off for the whole device, not only for this account.
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertNull(PearsonAccountManager.get().getCurrentAccount(app));
        assertNull("token dropped", AccountManager.get(app).peekAuthToken(account, "com.lanrenix"));
        // blockingGetMe reads the signed-in user's record and gives null once the database is
        // cleared.
        assertNull("database cleared", User.UserContract.blockingGetMe(app));

        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the restart replace every screen left from the old
        // session.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The chooser is checked through the fragment that the restarted activity puts in
        // fragment_container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitUntil(() -> main.findViewById(R.id.add_new_button) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof AccountChooserFragment);
    }

    /**
     * Must run before sign-out: it captures the account that assertSignedOut checks afterwards.
     */
    private static Account signedIn() {
        Context app = RuntimeEnvironment.getApplication();
        Account account = PearsonAccountManager.get().getCurrentAccount(app);
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertNotNull(User.UserContract.blockingGetMe(app));
        return account;
    }

    @Test
    public void signOutFromOwnProfile() {
        Intent dashboardIntent = signInToDashboard();
        Account account = signedIn();
        // The dashboard is built by hand from the intent that sign-in started, because Robolectric
        // does not launch it.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        // Also waits for sync, so that its work does not run on into sign-out.
        waitUntil(() -> !Device.isSyncing() && dashboard.findViewById(R.id.profile) != null);
        dashboard.findViewById(R.id.profile).performClick();
        Intent profileIntent = startedActivity(dashboard, SheetActivity.class);
        assertNotNull(profileIntent);

        Activity profile = Robolectric.buildActivity(SheetActivity.class, profileIntent).setup().get();
        // Waits until the button is shown, not merely present, so the click lands on a visible
        // button.
        waitUntil(() -> {
            View signOut = profile.findViewById(R.id.sign_out_button);
            return signOut != null && signOut.isShown();
        });
        profile.findViewById(R.id.sign_out_button).performClick();
        waitUntil(() -> startedActivity(profile, MainActivity.class) != null);
        assertSignedOut(account, startedActivity(profile, MainActivity.class));
    }

    @Test
    public void signOutBroadcastSignsOut() {
        signInToDashboard();
        Account account = signedIn();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.dratetia.api.SIGN_OUT"));
        waitUntil(() -> {
            // The restart is looked for among the application's started intents, since no activity
            // sent the broadcast.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        assertSignedOut(account, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
