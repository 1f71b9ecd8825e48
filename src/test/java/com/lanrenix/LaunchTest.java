/*
 * Checks what the launcher entry opens. With no account it shows the password sign-in fragment.
 * With a signed-in account it forwards to the dashboard and sets the session cookie again.
 */
package com.lanrenix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;
import android.widget.Button;

import com.dratetia.api.data.User;
import com.lanrenix.account.AddOpenClassAccountFragment;
import com.lanrenix.dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherOpensSignInFormWhenNoAccountExists() throws Exception {
        // Resolving the launcher intent within the app's own package checks that the manifest
        // makes MainActivity the launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);

        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitUntil(() -> activity.findViewById(R.id.sign_in_button) != null);
        assertTrue(((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof AddOpenClassAccountFragment);
        Button signIn = activity.findViewById(R.id.sign_in_button);
        assertTrue(signIn.isShown());
    }

    @Test
    public void launchWithSignedInUserOpensDashboardWithSessionCookie() {
        signInToDashboard();
        // Clearing cookies after sign-in means the cookie checked below can only come from this
        // second launch.
        CookieManager.getInstance().removeAllCookies(null);
        assertNull(CookieManager.getInstance().getCookie(".lms-host.example"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent dashboard = startedActivity(activity, DashboardActivity.class);
        assertNotNull(dashboard);
        // The dashboard gets the signed-in user as a parcelable under user.userKey.
        assertEquals(STUDENT, ((User) dashboard.getParcelableExtra("user.userKey")).getEmailAddress());
        // MainActivity finishes itself once it has handed off to the dashboard.
        assertTrue(activity.isFinishing());
        assertTrue(CookieManager.getInstance().getCookie(".lms-host.example")
                .startsWith("X-Authorization=Access_Token access_token="));
    }
}
