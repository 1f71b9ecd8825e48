/*
 * Builds prefixed log tags that fit within 23 characters and sends messages to Timber or to
 * android Log, depending on the level.
 */
package com.dratetia.api.util;

import android.util.Log;

import timber.log.Timber;

public class LogUtils {
    private static final String LOG_PREFIX = "OC_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String str) {
        // The prefix plus the name must fit in 23 characters, so a name over 20 characters keeps
        // only its first 19; for example, a 25-character name gives a 22-character tag, and a
        // 20-character name passes whole for exactly 23.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        // Here the tag only decides whether debug output is enabled; it is not passed to Timber.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Timber.d(message);
        }
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Timber.d(cause, message);
        }
    }

    public static void LOGV(final String tag, String message) {
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
    }

    public static void LOGI(final String tag, String message) {
        Timber.i(message);
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
        Timber.i(cause, message);
    }

    /**
     * Warnings go straight to android Log with the given tag, unlike the info and error levels,
     * which hand only the message and cause to Timber.
     */
    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(final String tag, String message) {
        Timber.e(message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Timber.e(cause, message);
    }
}
