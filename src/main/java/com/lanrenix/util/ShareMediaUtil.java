/*
 * Displays shared media thumbnails through the shared ImageLoader and keeps a progress bar and,
 * for videos, a play icon in step with each load. A call first cancels any earlier request on the
 * ImageView, and an empty URL just clears it. Otherwise the listener shows the progress bar when
 * loading starts and hides it on failure, cancel or completion.
 */
package com.lanrenix.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanrenix.R;

public class ShareMediaUtil {

    /**
     * Uses a transparent color as the stub, empty-URI and failure image, so nothing shows until a
     * bitmap arrives; results are cached in memory and on disc.
     */
    private static final DisplayImageOptions displayOptions  =
            new DisplayImageOptions.Builder()
                    .showStubImage(R.color.transparent)
                    .showImageForEmptyUri(R.color.transparent)
                    .showImageOnFail(R.color.transparent)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

    public static void asyncLoadShareMedia(String url,
                                           final ImageView imageView,
                                           final ProgressBar progressBar,
                                           final boolean isVideo,
                                           final ImageView videoPlayImageView) {
        cancelLoad(imageView);
        // On an empty URL, the progress bar and play icon are left as they were.
        if (TextUtils.isEmpty(url)) {
            setDefaultImage(imageView);
        } else {
            ImageLoader il = ImageLoader.getInstance();
            il.displayImage(url, imageView, displayOptions, new
                    ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri,
                                            View view,
                                            FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view != null && view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    }
                    progressBar.setVisibility(View.GONE);
                    // The play icon appears only after a video thumbnail finishes loading, so a
                    // failed or cancelled load shows no icon from this call.
                    if(isVideo) {
                        videoPlayImageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void cancelLoad(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    private static void setDefaultImage(ImageView imageView) {
        // Clearing the drawable leaves the view empty instead of showing a previous item's image.
        imageView.setImageDrawable(null);
    }

}
