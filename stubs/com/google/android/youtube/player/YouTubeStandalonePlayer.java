// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
// registry serves: only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds a plain view intent for the video's watch page, which the YouTube app or a browser
 * handles. The video id and developer key ride along as extras.
 */
public final class YouTubeStandalonePlayer {

    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_DEVELOPER_KEY = "developer_key";

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        Uri uri = Uri.parse("https://www.youtube.com/watch").buildUpon()
                .appendQueryParameter("v", videoId)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        intent.putExtra(EXTRA_DEVELOPER_KEY, developerKey);
        return intent;
    }

    private YouTubeStandalonePlayer() {
    }
}
