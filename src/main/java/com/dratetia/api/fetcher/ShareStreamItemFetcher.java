/*
 * Fetches one share-stream item by its entry id and stores it while keeping the dashboard-stream
 * flag from any copy already stored. newInstance builds the authenticated GET, processData unwraps
 * {"data":{...}} with the User deserializer registered, and onSaveData looks up the stored row for
 * the same entry id before building the single insert.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;
import com.tack.android.util.QueryArgs;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class ShareStreamItemFetcher extends PearsonDataFetcher<ShareStreamItem> {

    public static ShareStreamItemFetcher newInstance( Context context, Uri baseUri, final String authToken, final String entryId ) {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareStreamItemUrl(entryId));
        final ShareStreamItemFetcher df = new ShareStreamItemFetcher(context, baseUri, dataRequestModel);
        df.setAuthenticateViaManhattanHeader(authToken);
        return df;
    }

    private static class Response {
        public ShareStreamItem data;
    }

    /**
     * This fetcher has no response handler.
     */
    public ShareStreamItemFetcher( Context context, Uri baseUri, DataRequestModel dataRequestModel ) {
        super(context, baseUri, dataRequestModel, null);
    }

    @Override
    protected ShareStreamItem processData( BufferedInputStream istream ) throws Exception {
        final SimpleModule module = new SimpleModule("ShareModule").addDeserializer(User.class, new ManhattanUserDeserializer());
        final ObjectMapper om = getObjectMapper();
        om.registerModule(module);

        final Response res = om.readValue(istream, Response.class);
        return res.data;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData( Uri saveUri ) {
        final DataResponseModel<ShareStreamItem> response = getResponse();
        final ArrayList<ContentProviderOperation> cpos;
        // getResponse() must return non-null here, because only its data is checked.
        if (response.data == null) {
            cpos = null;
        } else {
            cpos = new ArrayList<>(1);
            // Inserts into saveUri as given, not into a sync URI. A stored row keeps its
            // cached-from-dash-stream flag, so the dashboard stream still lists it.
            final QueryArgs stored = ShareStreamItem.ShareStreamItemContract.getQueryArgsForEntryId(response.data.getEntryId());
            final Cursor c = getContext().getContentResolver().query(UriUtil.addDontSync(stored.uri), stored.projection, stored.selection, stored.selectionArgs, null);
            boolean cachedFromDashStream = false;
            if (c != null) {
                // The flag is true only when a stored row exists and its CACHED_FROM_DASH column
                // is 1. No row or a null cursor gives false, so an item never seen before is
                // stored as not from the dashboard stream.
                cachedFromDashStream = c.moveToFirst() && c.getInt(c.getColumnIndex(ShareStreamItem.ShareStreamItemContract.CACHED_FROM_DASH)) == 1;
                c.close();
            }
            // For example, an entry already stored with CACHED_FROM_DASH=1 is inserted again with
            // the flag 1 and stays in the dashboard list.
            cpos.add(ContentProviderOperation.newInsert(saveUri).withValues(ShareStreamItem.ShareStreamItemContract.getContentValues(response.data, cachedFromDashStream)).build());
        }
        return cpos;
    }
}
