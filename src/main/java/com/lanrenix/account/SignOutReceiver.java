package com.lanrenix.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrenix.MainActivity;
import com.dratetia.api.account.PearsonAccountManager;

/**
 * Receives an intent when the sign out action is sent to the app. This handles
 * signing out & resetting the app to its initial sign up state.
 */
public class SignOutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PearsonAccountManager.get().signOut(context);

        Intent startApp = new Intent(context, MainActivity.class);
        // A receiver context is not an activity, so NEW_TASK is needed. Together with CLEAR_TASK
        // it replaces the existing task with a fresh MainActivity.
        startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(startApp);
    }
}
