/*
 * Downloads the followers of one user and replaces that user's follower rows locally. processData
 * registers ManhattanUserDeserializer for User on the mapper from getObjectMapper and reads a JSON
 * object with a data array of users. onSaveData first deletes every follow row whose followed user
 * is mAffinityId, then inserts one row per returned follower, and finally appends the operations
 * that save the follower users themselves.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class FollowerFetcher extends PearsonDataFetcher<ArrayList<User>> {

    /**
     * Affinity id of the user whose followers are fetched; it is both in the URL and the followed
     * side of every saved row.
     */
    private String mAffinityId;

    public static FollowerFetcher newInstance(Context context, Uri authority, String authToken, String affinityId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getFollowersUrl(affinityId));
        FollowerFetcher loader = new FollowerFetcher(context, authority, requestModel, null, affinityId);
        loader.setAuthenticateViaManhattanHeader(authToken);
        return loader;
    }


    public FollowerFetcher(Context context, Uri authority, DataRequestModel requestModel,
                           AsyncFetcher.ResponseHandler<ArrayList<User>> responseHandler, String affinityId) {
        super(context, authority, requestModel, responseHandler);
        this.mAffinityId = affinityId;
    }

    @Override
    protected ArrayList<User> processData(BufferedInputStream inputStream) throws Exception {
        SimpleModule userModule = new SimpleModule("ShareModule");
        // With this module registered, every User inside the data array is built by the custom
        // deserializer.
        userModule.addDeserializer(User.class, new ManhattanUserDeserializer());
        ObjectMapper mapper = getObjectMapper();
        mapper.registerModule(userModule);
        Response response = mapper.readValue(inputStream, Response.class);
        return response.data;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        ArrayList<ContentProviderOperation> cpos = null;
        Timber.d("Saving followers");
        DataResponseModel<ArrayList<User>> responseModel = getResponse();

        // Missing data returns null, so old follower rows are left untouched; an empty list still
        // deletes them all.
        if (responseModel != null && responseModel.data != null) {
            Uri userUri = User.UserContract.CONTENT_URI;

            // The delete is added before any insert, so a former follower is dropped while current
            // ones are written again; size*2 is only a starting capacity.
            cpos = new ArrayList<>(responseModel.data.size()*2);
            // delete the old data first
            cpos.add(ContentProviderOperation.newDelete(syncUri).withSelection("userBeingFollowedAffinityId=? ",
                    new String[]{mAffinityId}).build());
            // add the created items to our database
            ContentProviderOperation.Builder builder;
            for (User user : responseModel.data) {
                builder = ContentProviderOperation.newInsert(syncUri);
                // mAffinityId is the followed user and each returned user the follower; for user X
                // with followers P and Q this inserts rows (X, P) and (X, Q).
                builder.withValues(FollowObject.FollowContract.getContentValues(mAffinityId,user.getAffinityId()));
                cpos.add(builder.build());
            }
            // User rows go to the plain User content URI rather than a sync URI, after all follow
            // rows.
            cpos.addAll(User.UserContract.saveUsersOperations(responseModel.data, userUri, getContext()));
        }
        return cpos;
    }

    private static class Response {
        public ArrayList<User> data;
    }
}
