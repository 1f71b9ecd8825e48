// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
// registry serves: only the members this app calls.
package com.google.android.youtube.player;

/**
 * Whether the YouTube app can serve player requests on this device.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
