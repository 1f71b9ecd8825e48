// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.util;

import android.os.Build;

/**
 * Checks of the platform API level the app runs on.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** Honeycomb (API 11) or later. */
    public static boolean hasV11() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Ice Cream Sandwich (API 14) or later. */
    public static boolean hasV14() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /** Jelly Bean MR1 (API 17) or later. */
    public static boolean hasV17() {
        return Build.VERSION.SDK_INT >= 17;
    }
}
