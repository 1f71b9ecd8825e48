package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.dratetia.api.account.PearsonAccountManager;
import com.lanrenix.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SignInTest extends AppTestCase {

    @Test
    public void passwordSignInReachesDashboard() {
        Intent dashboard = signInToDashboard();
        assertNotNull(dashboard);
        Account account = PearsonAccountManager.get().getCurrentAccount(RuntimeEnvironment.getApplication());
        assertEquals(STUDENT, account.name);
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(account.type).length);
    }
}
