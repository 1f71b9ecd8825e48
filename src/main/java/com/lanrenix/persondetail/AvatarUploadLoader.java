/*
 * Uploads a picked image as a user's avatar on a loader background thread and reports the outcome
 * as an AvatarUploadResponse. newInstance fills in the image Uri, picture name and affinity id
 * that loadInBackground reads, so a loader built with the bare constructor carries null fields.
 * When the upload returns a 2xx status with data, the cached avatar images for that id are evicted
 * and a local AVATAR_CHANGE broadcast tells listeners to reload. When it fails, the image is
 * copied to local storage and recorded as a row in the avatar content table. deliverResult passes
 * the response on only while the loader is started and not reset.
 */
package com.lanrenix.persondetail;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Avatar;
import com.dratetia.api.fetcher.AvatarPostFetcher;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.LogUtils;
import com.tack.android.model.DataResponseModel;

import java.io.File;

import timber.log.Timber;

/**
 * 
 * Loader that handles posting avatar, return avatar upload response
 * 
 */
public class AvatarUploadLoader extends AsyncTaskLoader<AvatarUploadLoader.AvatarUploadResponse> {

    private static final String TAG = LogUtils.makeLogTag(AvatarUploadLoader.class);

    private Uri mImageUri;
    private String mName;
    private String mAffinityId;

    /**
     * Returns null rather than a loader when the context or Uri is missing or the id or name is
     * empty, so callers must check the result before handing it to a LoaderManager.
     */
    public static AvatarUploadLoader newInstance(
        Context context, Uri imageUri, String affinityId, String picName) {
        if (context == null || imageUri == null
            || TextUtils.isEmpty(picName) || TextUtils.isEmpty(affinityId)) {
            return null;
        }
        AvatarUploadLoader loader = new AvatarUploadLoader(context);
        loader.mImageUri = imageUri;
        loader.mAffinityId = affinityId;
        loader.mName = picName;
        return loader;
    }

    public AvatarUploadLoader(Context context) {
        super(context);
    }

    @Override
    public AvatarUploadResponse loadInBackground() {
        // Runs on the loader's worker thread; uploadAvatar catches every throwable and reports
        // false, so a network or auth failure takes the else branch rather than aborting the load.
        boolean isUploadSuccessful = uploadAvatar(getContext(), mAffinityId, mImageUri);

        Context context = getContext();

        if (isUploadSuccessful) {
            // Evicted before the broadcast so that listeners who reload the avatar URL fetch the
            // new image instead of the stale cached copy.
            clearCache(mAffinityId);

            // Notify listeners that the avatar has changed
            Intent intent = new Intent();
            intent.setAction(PersonDetailAvatarPostFragment.AVATAR_CHANGE);
            intent.putExtra(PersonDetailAvatarPostFragment.PROFILE_AFFINITY_ID, mAffinityId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // Save a local copy to the avatar table
            ContentResolver resolver = context.getContentResolver();
            Uri localAttachment = AttachmentsUtil.cacheFileLocally(context, mImageUri, mName);
            // The row keeps the affinity id, the picture name and the Uri of the locally cached
            // copy, so the image is still on hand after the upload failed.
            ContentValues values = Avatar.AvatarContract.getContentValues(mAffinityId, mName,
                localAttachment.toString(), true);
            Uri retryAttachment = resolver.insert(Avatar.AvatarContract.CONTENT_URI, values);
            Timber.d("Saved avatar : " + retryAttachment.getLastPathSegment());
        }

        // The response echoes the inputs, so the receiver can act on success or failure without
        // keeping its own copy of the request.
        AvatarUploadResponse response = new AvatarUploadResponse();
        response.isUploadSuccessful = isUploadSuccessful;
        response.affinityId = mAffinityId;
        response.name = mName;
        response.imageUri = mImageUri;
        return response;
    }

    @Override
    public void deliverResult(AvatarUploadResponse response) {
        // A reset or stopped loader drops the result instead of delivering it to a callback that
        // may no longer be attached.
        if (isReset())
            return;
        if (!isStarted())
            return;

        // Call original implementation
        super.deliverResult(response);
    }

    /**
     * Remove the cached images from both cache types
     * 
     * @param affinityId
     */
    private void clearCache(String affinityId) {
        // Both caches are keyed by the avatar URL string for this id, so one key evicts both the
        // disk file and the memory entry.
        String uri = APIUtil.getAvatarForIdURL(affinityId).toString();

        // Remove file from the disk cache
        File file = ImageLoader.getInstance().getDiscCache().get(uri);
        if (file.exists()) {
            file.delete();
        }

        // Remove file from the memory cache
        MemoryCacheUtil.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
    }

    /**
     * Uploads provided image as avatar for OpenClass user.
     * 
     * @param imageUri The Uri of image that should be uploaded as user's avatar.
     */
    private boolean uploadAvatar(Context context, String affinityId, Uri imageUri) {
        boolean isUploadSuccessful = false;
        try {
            final Account account = PearsonAccountManager.get().getCurrentAccount(context);
            final String authToken = PearsonAccountManager
                .get()
                .getCachedAuthToken(context, account);
            AvatarPostFetcher fetcher = new AvatarPostFetcher(authToken, affinityId, imageUri,
                context);

            final DataResponseModel<String> response = fetcher.fetch();
            // Integer division by 100 keeps only the status class: 201 / 100 == 2 passes, while
            // 304 / 100 == 3 and 404 / 100 == 4 fail. A null body also counts as failure.
            isUploadSuccessful = response != null && response.responseCode / 100 == 2
                && response.data != null;
        } catch (Throwable t) {
            Timber.e(t, "Exception!");
        }
        Timber
            .d("Uploaded avatar : " + affinityId + ", is successful: " + isUploadSuccessful);
        return isUploadSuccessful;
    }

    /**
     * Plain mutable holder filled in by loadInBackground; toString prints only the id and the
     * success flag.
     */
    public static class AvatarUploadResponse {
        public boolean isUploadSuccessful;
        public String affinityId;
        public String name;
        public Uri imageUri;

        @Override
        public String toString() {
            return String.format("AvatarUploadResponse: %s, %s", affinityId,
                String.valueOf(isUploadSuccessful));
        }
    }
}
