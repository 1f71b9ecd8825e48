// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), which no registry
// serves: only the members this app calls. Nothing is sent anywhere; everything goes to
// android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "crash reporting started for " + context.getPackageName());
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    private Crashlytics() {
    }
}
