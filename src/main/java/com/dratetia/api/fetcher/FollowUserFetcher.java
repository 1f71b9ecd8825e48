/*
 * Sends a follow or unfollow request for one user and mirrors the change in the local follow
 * table. The two factories differ only in the URL and in the mIsUnfollow flag they pass; both send
 * a POST with a zero-length body and authenticate with setAuthenticateViaManhattanHeader.
 * processData keeps only the status string from the reply. onSaveData, once that status is
 * non-null, emits exactly one operation: a delete of the row linking the two users for unfollow,
 * or an insert of that row for follow.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Fetcher that can both follow and unfollow a user. Set the proper boolean to select functionality.
 * Doesn't allow both at once.
 */
public class FollowUserFetcher extends PearsonDataFetcher<String> {

    /**
     * Affinity id of the user doing the following; together with mFollowingAffinityId, the user
     * being followed, it identifies one follow row.
     */
    private String mMyAffinityId;
    private String mFollowingAffinityId;
    /**
     * Set once at construction, so a fetcher is either follow or unfollow, never both.
     */
    private boolean mIsUnfollow;

    public static FollowUserFetcher newInstanceForFollow(Context context, Uri authority, String authToken, String myAffinityId, String userAffinityId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getFollowUserUrl(userAffinityId));
        requestModel.requestType = DataRequestModel.RequestType.POST;
        // Nothing is written to this stream, so the POST body set below is an empty byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes = baos.toByteArray();
        requestModel.setPostDataBytes(bytes);

        FollowUserFetcher loader = new FollowUserFetcher(context, authority, requestModel, null, myAffinityId,
                userAffinityId, false);
        loader.setAuthenticateViaManhattanHeader(authToken);
        return loader;
    }

    public static FollowUserFetcher newInstanceForUnfollow(Context context, Uri authority, String authToken, String myAffinityId, String userAffinityId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getUnfollowUserUrl(userAffinityId));
        requestModel.requestType = DataRequestModel.RequestType.POST;
        // Same empty body as the follow request; only the URL and the flag differ.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes = baos.toByteArray();
        requestModel.setPostDataBytes(bytes);

        FollowUserFetcher loader = new FollowUserFetcher(context, authority, requestModel, null, myAffinityId,
                userAffinityId, true);
        loader.setAuthenticateViaManhattanHeader(authToken);
        return loader;
    }

    public FollowUserFetcher(Context context, Uri authority, DataRequestModel requestModel,
                             AsyncFetcher.ResponseHandler<String> responseHandler,
                             String myAffinityId, String userAffinityId, boolean isUnfollow) {
        super(context, authority, requestModel, responseHandler);
        this.mMyAffinityId = myAffinityId;
        this.mFollowingAffinityId = userAffinityId;
        this.mIsUnfollow = isUnfollow;
    }

    @Override
    protected String processData(BufferedInputStream inputStream) throws Exception {
        ObjectMapper mapper = getObjectMapper();
        Response response = mapper.readValue(inputStream, Response.class);
        // Only the status field is kept; the local row is changed whenever it is non-null,
        // whatever its text.
        return response.status;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        ArrayList<ContentProviderOperation> cpos = null;
        Timber.d("Follow/Unfollow successful");
        DataResponseModel<String> responseModel = getResponse();

        // A null status, from a missing field or no response, leaves cpos null so nothing is
        // written.
        if (responseModel != null && responseModel.data != null) {
            ArrayList<ContentValues> followed = new ArrayList<>(1);
            followed.add(FollowObject.FollowContract.getContentValues(mFollowingAffinityId, mMyAffinityId));

            Uri saveUri = UriUtil.convertToSyncUri(syncUri);
            // add the created items to our database
            ContentProviderOperation cpo;
            // The delete matches on both columns, so only the row linking these two users goes.
            // Example: me A and them B removes the row with userThatIsFollowingUserId A and
            // userBeingFollowedAffinityId B.
            if (mIsUnfollow) { // delete the data if it's unfollow
                cpo = ContentProviderOperation.newDelete(saveUri).withSelection("userThatIsFollowingUserId =? AND userBeingFollowedAffinityId =?",
                        new String[]{mMyAffinityId, mFollowingAffinityId}).build();
            } else { // insert if it's follow
                // getContentValues takes the followed user first and the follower second, the same
                // order the follower and following fetchers use.
                cpo = ContentProviderOperation.newInsert(saveUri).withValues(
                        FollowObject.FollowContract.getContentValues(mFollowingAffinityId, mMyAffinityId)).build();
            }
            // Arrays.asList is fixed size, so it is copied into an ArrayList the caller can
            // extend.
            cpos = new ArrayList<>(Arrays.asList(cpo));
        }
        return cpos;
    }

    /**
     * Holds only the status field of the reply.
     */
    public static class Response {
        public String status;
    }
}
