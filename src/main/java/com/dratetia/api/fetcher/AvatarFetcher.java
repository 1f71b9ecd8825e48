/*
 * Downloads the avatar image for the persona id taken from the save URI and writes the raw bytes
 * straight into that URI through the content resolver. The request passes the auth token as a
 * parameter rather than a header. All storage happens inside processData, which also notifies
 * observers of the URI. onSaveData therefore has no operations to return.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.util.TackUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import timber.log.Timber;

public class AvatarFetcher extends PearsonDataFetcher<Boolean>{

    private static final String TAG = "AvatarLoader";


    public static AvatarFetcher newInstance(Context context, Uri uri, String authToken) {

        // The id is the final path segment of the save URI, so a URI ending in "/avatar/123"
        // requests the avatar for "123".
        String personaId = uri.getLastPathSegment();

        DataRequestModel dataRequest = new DataRequestModel(APIUtil.getAvatarForIdURL(personaId));
        AvatarFetcher fetcher = new AvatarFetcher(context, uri, dataRequest, null);

        fetcher.setAuthenticateViaParams(authToken);
        return fetcher;
    }

    public AvatarFetcher(Context context, Uri saveUri, DataRequestModel dataRequest, AsyncFetcher.ResponseHandler<Boolean> responseHandler) {
        super(context, saveUri, dataRequest, responseHandler);
    }

    @Override
    public Boolean processData(BufferedInputStream stream) throws Exception {
        boolean handled = false;

        ContentResolver resolver = getContext().getContentResolver();

        try{
            Timber.d("Processing / Saving Avatar " + getSaveUri().getLastPathSegment());
            // If the provider cannot open the URI for writing, the FileNotFoundException is caught
            // and processData returns false.
            BufferedOutputStream outputStream = new BufferedOutputStream(resolver.openOutputStream(getSaveUri()));
            TackUtil.streamToStream(stream, outputStream);
            // The false flag asks that this change not be synced back to the network.
            resolver.notifyChange(getSaveUri(), null, false);
            handled = true;
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }


        return handled;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        //do nothing
        return null;
    }
}
