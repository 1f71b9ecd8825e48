/*
 * Loads user avatars through the shared ImageLoader, keyed by a URL that APIUtil builds from a
 * persona id, and clears them from its caches. Both load methods do nothing unless a non-empty
 * token is passed. The view-bound one cancels any earlier request on the view, then shows either
 * the default avatar or the fetched image wrapped in an AvatarDrawable. The cache-removal method
 * builds the same URL string, so it hits the entries the loads created.
 */
package com.lanrenix.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanrenix.R;
import com.lanrenix.view.AvatarDrawable;
import com.dratetia.api.util.APIUtil;

/**
 * Utility class for Avatar related operations.
 */
public class AvatarUtil {

    /**
     * Shows missing_avatar while loading, for an empty URI and on failure, caches results in
     * memory and on disc, and fades images in over 300 ms.
     */
    public static final DisplayImageOptions displayOptions  =
            new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.missing_avatar)
                    .showImageForEmptyUri(R.drawable.missing_avatar)
                    .showImageOnFail(R.drawable.missing_avatar)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

    /**
     * Loads the bitmap without a target view and hands it only to listener; with an empty token
     * the listener is never called.
     */
    public static void asyncLoadAvatar(String personaID,
                                       String token,
                                       ImageLoadingListener listener) {
        //Check if user is logged in
        if (!TextUtils.isEmpty(token)) {
            ImageLoader il = ImageLoader.getInstance();
            Uri avatarURL = APIUtil.getAvatarForIdURL(personaID);
            il.loadImage(avatarURL.toString(), listener);
        }
    }

    public static void asyncLoadAvatar(String personaID,
                                       String token,
                                       final ImageView imageView) {

        //Check if user is logged in
        if (!TextUtils.isEmpty(token)) {
            // Cancels any pending request first, so a reused ImageView cannot later receive an
            // avatar meant for an earlier persona.
            cancelLoad(imageView);
            //Without a persona id the default avatar is shown
            if (TextUtils.isEmpty(personaID)) {
                setDefaultImage(imageView);
            } else {
                Uri avatarURL = APIUtil.getAvatarForIdURL(personaID);
                ImageLoader il = ImageLoader.getInstance();
                il.displayImage(avatarURL.toString(), imageView, displayOptions, new
                        ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) { }

                    @Override
                    public void onLoadingFailed(String imageUri,
                                                View view,
                                                FailReason failReason) { }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Replaces the bitmap the loader displayed with an AvatarDrawable built
                        // from it.
                        if (view != null && view instanceof ImageView) {
                            ((ImageView) view).setImageDrawable
                                    (new AvatarDrawable(loadedImage));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) { }
                });
            }
        }
    }

    public static void cancelLoad(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    private static void setDefaultImage(ImageView imageView) {
        imageView.setImageResource(R.drawable.missing_avatar);
    }

    /**
     * Empties the disc and memory caches of the shared loader, which affects every image it serves
     * and not only avatars.
     */
    public static void dumpImageCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Removes one persona's avatar from both caches, so the next load for that id fetches it
     * again.
     */
    public static void dumpImageCacheForPersonaId(String personaId) {
        Uri avatarURL = APIUtil.getAvatarForIdURL(personaId);
        MemoryCacheUtil.removeFromCache(avatarURL.toString(), ImageLoader.getInstance()
                                                                         .getMemoryCache());
        DiscCacheUtil.removeFromCache(avatarURL.toString(), ImageLoader.getInstance()
                                                                       .getDiscCache());
    }

}
