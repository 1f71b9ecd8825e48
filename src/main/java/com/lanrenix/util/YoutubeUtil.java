/*
 * Plays a YouTube video in the standalone player from the YouTube API library. A video id is taken
 * from a URL's "v" query parameter or from the path segment after "embed". The player intent
 * starts only when both that id and an API key from the app's manifest meta-data are non-empty.
 * The key is read once and kept in a static field shared by all calls.
 */
package com.lanrenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.dratetia.api.util.LogUtils;

import java.util.List;

import timber.log.Timber;

public class YoutubeUtil {

    private static final String TAG = LogUtils.makeLogTag(YoutubeUtil.class);

    public static boolean youtubeAppAvailable(Context context) {
        // Returns true only for a SUCCESS result; any other initialization result counts as
        // unavailable.
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
        return result == YouTubeInitializationResult.SUCCESS;
    }

    public static boolean startYoutubeVideo(Activity activity, Uri uri) {
        // A URL with no usable id yields null here, which the overload below turns into a false
        // return without starting anything.
        String videoId = findVideoIdFromUrl(uri);
        return startYoutubeVideo(activity, videoId);
    }

    public static boolean startYoutubeVideo(Activity activity, String videoId) {
        boolean started = false;
        String apiKey = getApiKey(activity);
        // Returns false and starts nothing when the manifest has no key or no id was found.
        if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(videoId)) {
            Timber.d("Starting Youtube Intent with videoId=" + videoId);
            Intent videoIntent =
                    YouTubeStandalonePlayer.createVideoIntent(activity, apiKey, videoId);
            activity.startActivity(videoIntent);
            started = true;
        }
        return started;
    }

    private static String _apiKey;

    private static String getApiKey(Context context) {
        // The lookup reruns on each call until a non-empty key is found; after that the cached
        // value is returned without asking the package manager again.
        if (TextUtils.isEmpty(_apiKey)) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    // Stays null when the meta-data entry is absent, so startYoutubeVideo reports
                    // false.
                    _apiKey = ai.metaData.getString("com.lanrenix.google_api_key");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return _apiKey;
    }

    private static String findVideoIdFromUrl(Uri youtubeUri) {
        // Watch-style URLs are tried first: ".../watch?v=abc" yields "abc" right here.
        String id = youtubeUri.getQueryParameter("v");

        if (TextUtils.isEmpty(id)) {
            List<String> segments = youtubeUri.getPathSegments();
            if (segments != null && segments.contains("embed")) {
                // Embed-style fallback: for the path "/embed/abc" the segments are [embed, abc],
                // so idIndex is 1 and the id is "abc"; a path ending at "embed" leaves the id
                // null.
                int idIndex = segments.indexOf("embed") + 1;
                if (segments.size() > idIndex) {
                    id = segments.get(idIndex);
                }
            }
        }
        return id;
    }

    //make class non-instantiable
    private YoutubeUtil() {
    }
}
