/*
 * Stores and reads a single long id under KEY_ME_ID in the app's default shared preferences.
 */
package com.dratetia.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefsUtil {

    public static final String KEY_IS_FIRST_START = "isFirstStart";
    public static final String KEY_FINISHED_FIRST_SYNC = "finishedFirstSync";
    public static final String KEY_ME_ID = "meId";

    private PrefsUtil() {

    }

    public static final void saveMeId(Context context, long meId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_ME_ID, meId);
        // commit writes synchronously, so a getMeId call made right after sees the new value; its
        // success flag is discarded.
        edit.commit();
    }

    public static final long getMeId(Context context) {
        // Returns -1 when no id has been saved yet.
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong(KEY_ME_ID, -1);
    }

}
