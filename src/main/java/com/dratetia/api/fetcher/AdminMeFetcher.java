/*
 * Fetches the signed-in admin's profile as JSON and stores it as the only row of its table.
 * newInstance sends the auth token as a header. processData maps the whole body onto AdminMe.
 * onSaveData reads that parsed object back through getResponse and builds a two-step replace
 * batch.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.AdminMe;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class AdminMeFetcher extends PearsonDataFetcher<AdminMe> {

    public static AdminMeFetcher newInstance(Context context, Uri uri, String authToken) {

        DataRequestModel dataRequest = new DataRequestModel(APIUtil.getAdminMe());
        AdminMeFetcher fetcher = new AdminMeFetcher(context, uri, dataRequest, null);

        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    public AdminMeFetcher(Context context, Uri saveUri, DataRequestModel dataRequest, AsyncFetcher.ResponseHandler<AdminMe> responseHandler) {
        super(context, saveUri, dataRequest, responseHandler);
    }

    @Override
    public AdminMe processData(BufferedInputStream stream) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are skipped instead of failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper.readValue(stream, AdminMe.class);
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        ArrayList<ContentProviderOperation> cpos;
        DataResponseModel<AdminMe> response = getResponse();

        // A missing response or a body that parsed to null gives null, so nothing is deleted or
        // inserted.
        if(response != null && response.data != null){
            cpos = new ArrayList<ContentProviderOperation>(2);

            Uri uri = UriUtil.convertToSyncUri(AdminMe.AdminMeContract.CONTENT_URI);

            // The delete has no selection, so it clears every row at the sync URI. It must precede
            // the insert, or the new row would be wiped along with the old ones.
            cpos.add(ContentProviderOperation.newDelete(uri).build());

            cpos.add(ContentProviderOperation.newInsert(uri).
                    withValues(AdminMe.AdminMeContract.getContentValues(response.data)).build());
        }
        else{
            cpos = null;
        }

        return cpos;
    }
}
