/*
 * Preference screen activity that adds nothing to its PreferenceActivity base.
 */
package com.lanrenix.account;

import android.preference.PreferenceActivity;

public class OpenClassAccountPreferencesActivity extends PreferenceActivity {
}
