/*
 * Fetches a user's profile, authenticated by a token cookie, and saves the profile together with
 * its user. processData expects {"data": profile} and reads nested users with
 * ManhattanUserDeserializer. onSaveData builds a profile insert, followed by the operations from
 * User.UserContract.saveUsersOperations. When the request fails with 403, onHandleFailure writes a
 * minimal profile marked as not shared directly through the content resolver.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.ProfileRules;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class ProfileFetcher extends PearsonDataFetcher<Profile> {

    public static ProfileFetcher newInstance(Context context, Uri saveUri, String authToken, String affinityId) {
        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getProfileUrl(affinityId));
        ProfileFetcher fetcher = new ProfileFetcher(context, saveUri, dataRequestModel, null, affinityId);
        fetcher.setAuthenticateViaManhattanHeader(authToken);
        return fetcher;
    }

    public static class Response {
        public Profile data;
    }

    public ProfileFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, ResponseHandler<Profile> handler, String personaId) {
        super(context, saveUri, dataRequestModel, handler);
    }

    @Override
    protected Profile processData(BufferedInputStream bis) throws Exception {
        // The module applies to every User value in the tree, so the custom deserializer reads the
        // profile's user.
        SimpleModule module = new SimpleModule("ShareModule").addDeserializer(User.class, new ManhattanUserDeserializer());
        ObjectMapper mapper = getObjectMapper();
        mapper.registerModule(module);
        Response response = mapper.readValue(bis, Response.class);
        return response.data;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        Timber.d("Saving Profile");
        DataResponseModel<Profile> responseModel = getResponse();
        final Uri userUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
        // Returns an empty list rather than null when there is no profile.
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>(2);
        if (responseModel != null && responseModel.data != null) {
            cpos.add(saveProfile(responseModel.data));
            final ArrayList<User> allUsers = new ArrayList<>();
            // The user is wrapped in a list because saveUsersOperations takes a list of users.
            allUsers.add(responseModel.data.getUser());
            cpos.addAll(User.UserContract.saveUsersOperations(new ArrayList<User>(allUsers), userUri, getContext()));
        }
        return cpos;
    }

    @Override
    protected void onHandleFailure() {
        DataResponseModel<Profile> responseModel = getResponse();
        // Only a forbidden response is handled; any other failure writes nothing.
        if (responseModel.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            try {
                URL url = new URL(mDataRequestModel.requestURI.toString());
                // The affinity id is the last path segment of the request URL, so /profiles/abc123
                // gives abc123.
                String affinityId = url.getPath();
                affinityId = affinityId.substring(affinityId.lastIndexOf('/') + 1);

                // Records the user with profile sharing and status sharing both off, so a 403
                // leaves a row that marks this profile as not shared.
                Profile manhattanProfile = new Profile();
                manhattanProfile.setUser(new User());
                manhattanProfile.getUser().setAffinityId(affinityId);
                manhattanProfile.setProfileRules(new ProfileRules());
                manhattanProfile.getProfileRules().setProfileIsShared(false);
                manhattanProfile.getProfileRules().setStatusIsShared(false);

                ContentProviderOperation cpo = saveProfile(manhattanProfile);
                // Unlike onSaveData, this method applies the batch itself, because failure
                // handling returns no operations to a caller.
                getContext().getContentResolver().applyBatch("com.lanrenix.authority", new ArrayList<ContentProviderOperation>(Arrays.asList(cpo)));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by both the success path and the 403 path. It always inserts into the sync form of the
     * profile content Uri.
     */
    protected ContentProviderOperation saveProfile(Profile profile) {
        final Uri profileUri = UriUtil.convertToSyncUri(Profile.ProfileContract.CONTENT_URI);
        return ContentProviderOperation.newInsert(profileUri).withValues(Profile.ProfileContract.getContentValues(profile)).build();
    }

}
