// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.image;

import android.net.Uri;

/**
 * Bitmap cache settings. The app only builds {@link ImageCacheParams}; no cache is created.
 */
public class ImageCache {

    /** Settings of a cache: what it caches for and how much of the heap its memory part uses. */
    public static class ImageCacheParams {

        public final Uri uri;

        /** Fraction of the maximum heap for the memory cache. */
        public float memCacheSizePercent;

        /** Memory cache size in kilobytes, derived from {@link #memCacheSizePercent}. */
        public int memCacheSize;

        public ImageCacheParams(Uri uri) {
            this.uri = uri;
        }

        /** Sets the memory cache to the given fraction (0.01 to 0.8) of the maximum heap. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("percent must be between 0.01 and 0.8");
            }
            memCacheSizePercent = percent;
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
