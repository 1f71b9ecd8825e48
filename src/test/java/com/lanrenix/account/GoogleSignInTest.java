/*
 * Drives Google sign-in from the password form. The email's domain picks the single sign-on url
 * that the webview loads. The test then plays the browser's part: it fetches that url from the
 * local server and hands the redirect to the webview's client. The app then signs in and opens the
 * dashboard. An email with no domain must stop at the form with a message.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.lanrenix.AppTestCase;
import com.lanrenix.MainActivity;
import com.lanrenix.R;
import com.lanrenix.dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleSignInTest extends AppTestCase {

    private static final String GINA = "gina@gapps.school.example";

    /** From the password form's "sign in with Google" button, types the email and sends it. */
    private static MainActivity submitGoogleEmail(String email) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each wait lets the main looper run until the next view exists, so the click that follows
        // finds it.
        waitUntil(() -> activity.findViewById(R.id.sign_in_google_button) != null);
        activity.findViewById(R.id.sign_in_google_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.username_button) != null);
        ((EditText) activity.findViewById(R.id.username_edit)).setText(email);
        activity.findViewById(R.id.username_button).performClick();
        return activity;
    }

    @Test
    public void googleAppsSignInOpensDashboard() throws Exception {
        MainActivity activity = submitGoogleEmail(GINA);
        WebView web = activity.findViewById(R.id.google_sign_in_webview);
        String resolver = shadowOf(web).getLastLoadedUrl();
        assertEquals(APIUtil.getSSOLoginUrl("gapps.school.example"), resolver);

        // The browser's part: the resolver answers with a redirect, which the WebView offers to its client.
        HttpURLConnection connection = (HttpURLConnection) new URL(resolver).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and passed to
        // the webview.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        // A true return shows the client takes over the redirect itself, and that is what carries
        // the sign-in on.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

        waitUntil(() -> startedActivity(activity, DashboardActivity.class) != null);
        Intent dashboard = startedActivity(activity, DashboardActivity.class);
        assertEquals(GINA, ((User) dashboard.getParcelableExtra("user.userKey")).getEmailAddress());
        Account account = PearsonAccountManager.get().getCurrentAccount(activity);
        assertEquals(GINA, account.name);
        // The stored account records com.google as its authTokenType.
        assertEquals("com.google", AccountManager.get(activity).getUserData(account, "authTokenType"));
    }

    @Test
    public void emailWithoutDomainIsRefused() {
        // With no at sign there is no domain to build a url from.
        MainActivity activity = submitGoogleEmail("gina");
        waitUntil(() -> activity.getString(R.string.could_not_find_email_domain)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.username_form_container).isShown());
        // A null last url shows the webview never loaded anything.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.google_sign_in_webview)).getLastLoadedUrl());
        // No account of any type was left on the device.
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
    }
}
