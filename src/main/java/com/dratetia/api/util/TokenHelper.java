/*
 * Holds an auth token and a refresh token, both pipe-separated strings with timestamp fields, and
 * tells whether the auth token has expired and whether the refresh token can still be used.
 * processTokenData builds an instance from a JSON answer. The static methods run the same checks
 * on raw strings, while an instance splits each token once in its constructor and reuses the
 * parts.
 */
package com.dratetia.api.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TokenHelper {

    private static final String TAG = LogUtils.makeLogTag(TokenHelper.class);

    private static final boolean DEBUG = false;

    public final String authToken;
    public final String refreshToken;

    private final String[] authTokenParts;
    private final String[] refreshTokenParts;

    private static class Response {

        class Token {
            String authToken;
            String identityId;
            boolean invalidCredentials;
            String refreshToken;
            String authnToken;
            boolean lacksTOS;
        }

        /**
         * Gson fills this by field name from a JSON object with a data member; fields missing from
         * the JSON stay null or false.
         */
        public Token data;
    }

    /**
     * Parses a timestamp segment of a token.
     *
     * @param strVal
     * @return milliseconds or -1 if an exception occurs
     */
    private static long getDateFromTimestamp(String strVal) {
        // A parse failure returns -1, which makes hasExpired report true and canRefresh report
        // false.
        long millis = -1;

        try {
            // Expects a date and time joined by T, followed by a numeric zone offset such as
            // +0000; a new formatter on each call means no instance is shared between calls.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            millis = df.parse(strVal).getTime();
        } catch (ParseException e) {
            //ignore
        }

        return millis;
    }

    public static boolean hasExpired(String authToken) {
        return getExpiresOn(authToken) < System.currentTimeMillis();
    }

    public static boolean canRefresh(String refreshToken) {
        return getRefreshBy(refreshToken) > System.currentTimeMillis();
    }

    public static long getCreatedOn(String authToken) {
        // Splits on a literal pipe; the backslashes escape it because split takes a regex.
        final String[] tokenSegments = authToken.split("\\|");
        return getCreatedOn(tokenSegments);
    }

    public static long getCreatedOn(String[] authTokenParts) {
        // Reads zero-based field 4, the CREATED field in a|b|c|d|CREATED|EXPIRES; a token with
        // fewer fields throws ArrayIndexOutOfBoundsException.
        return getDateFromTimestamp(authTokenParts[4]);
    }

    public static long getExpiresOn(String authToken) {
        final String[] authSegments = authToken.split("\\|");
        return getExpiresOn(authSegments);
    }

    public static long getExpiresOn(String[] authTokenParts) {
        return getDateFromTimestamp(authTokenParts[5]);
    }

    public static long getRefreshBy(String refreshToken) {
        final String[] refreshSegments = refreshToken.split("\\|");
        return getRefreshBy(refreshSegments);
    }

    public static long getRefreshBy(String[] refreshTokenParts) {
        // A refresh token holds its deadline in field 1 and may hold the EXT_REFRESH marker in
        // field 2.
        return getDateFromTimestamp(refreshTokenParts[1]);
    }

    public static boolean getRefreshIsExtended(String refreshToken) {
        if (TextUtils.isEmpty(refreshToken)) {
            return false;
        }

        final String[] refreshSegments = refreshToken.split("\\|");
        return getRefreshIsExtended(refreshSegments);
    }

    public static boolean getRefreshIsExtended(String[] refreshTokenParts) {
        if (refreshTokenParts != null && 2 < refreshTokenParts.length) {
            return TextUtils.equals("EXT_REFRESH", refreshTokenParts[2]);
        }
        return false;
    }

    public static void printToLog(String authToken, String refreshToken) {
    }

    public static TokenHelper processTokenData(String responseData) throws JsonSyntaxException {
        final Gson parser = new Gson();
        final Response response = parser.fromJson(responseData, Response.class);

        if (null != response && null != response.data) {

            // A non-empty authnToken is used as the auth token in place of authToken.
            return getInstance(TextUtils.isEmpty(response.data.authnToken) ?
                    response.data.authToken :
                    response.data.authnToken, response.data.refreshToken);
        }

        // Null means the JSON held no data object; malformed JSON throws JsonSyntaxException
        // instead.
        return null;
    }

    public static TokenHelper getInstance(String authToken, String refreshToken) {
        return new TokenHelper(authToken, refreshToken);
    }

    private TokenHelper(String authToken, String refreshToken) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;

        // An empty token leaves its parts null, so the instance checks test the string for
        // emptiness before touching these arrays.
        this.authTokenParts = TextUtils.isEmpty(authToken) ? null : authToken.split("\\|");
        this.refreshTokenParts = TextUtils.isEmpty(refreshToken) ? null : refreshToken.split("\\|");
    }

    public boolean hasExpired() {
        // An empty token counts as expired, and its parts are never read.
        return TextUtils.isEmpty(this.authToken) || getExpiresOn(this.authTokenParts) < System.currentTimeMillis();
    }

    public boolean canRefresh() {
        return !TextUtils.isEmpty(this.refreshToken) && getRefreshBy(refreshTokenParts) > System.currentTimeMillis();
    }

    public void printToLog() {
    }
}
