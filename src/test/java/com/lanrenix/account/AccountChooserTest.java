/*
 * Checks the account chooser that MainActivity shows when the device already holds accounts. It
 * lists the app's own account and the device's Google account. Tapping either entry, or the add
 * button, leads to the matching sign-in form. The Before method sets up both accounts and launches
 * the app anew for each test.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dratetia.api.util.APIUtil;
import com.lanrenix.AppTestCase;
import com.lanrenix.MainActivity;
import com.lanrenix.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AccountChooserTest extends AppTestCase {

    private static final String GINA = "gina@gapps.school.example";

    private MainActivity activity;
    private ListView list;

    /** An app account left by an earlier sign-in and a Google account of the device. */
    @Before
    public void launchWithAccounts() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Added with no password or extras, so only the name is known, as after an earlier
        // sign-in.
        am.addAccountExplicitly(new Account(STUDENT, "com.lanrenix.account"), null, null);
        shadowOf(am).addAccount(new Account(GINA, "com.google"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(android.R.id.list) != null);
        list = activity.findViewById(android.R.id.list);
        // ListView rows exist only after layout; populateItems creates them so getChildAt and
        // performItemClick have views to work on.
        shadowOf(list).populateItems();
    }

    /**
     * Clicks through the ListView itself, so its item listener runs with that row's position and
     * id.
     */
    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void listsAccountsAndTappingAppAccountOpensFormWithItsName() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) shown.add(title.getText().toString());
        }
        // Only rows that have a title view are collected; the test expects row 0 to have none, so
        // the app account is at position 1 and the Google account at 2.
        assertEquals(Arrays.asList(STUDENT, GINA), shown);

        tap(1);
        waitUntil(() -> activity.findViewById(R.id.password_edit) != null);
        assertEquals(STUDENT, ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());
    }

    @Test
    public void tappingGoogleAccountStartsGoogleSignInForItsDomain() throws Exception {
        tap(2);
        waitUntil(() -> activity.findViewById(R.id.google_sign_in_webview) != null);
        WebView web = activity.findViewById(R.id.google_sign_in_webview);
        // The webview must load the single sign-on url for the domain after the at sign of the
        // account's email.
        assertEquals(APIUtil.getSSOLoginUrl("gapps.school.example"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addNewOpensEmptyPasswordForm() {
        activity.findViewById(R.id.add_new_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.password_edit) != null);
        assertEquals("", ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());
    }
}
