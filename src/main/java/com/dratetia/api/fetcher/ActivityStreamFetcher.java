/*
 * Downloads an activity stream as JSON, parses it into a list of items and turns those items into
 * content provider inserts. newInstance builds a request for the last 30 days and sends the auth
 * token as a header. processData maps the body onto the private Response wrapper and hands back
 * its items. onSaveData later reads those parsed items back through getResponse. It emits four
 * inserts per item, one each for the item, its actor, its object and its target, all aimed at sync
 * URIs.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.ActivityStream;
import com.dratetia.api.data.ActivityStreamActor;
import com.dratetia.api.data.ActivityStreamItem;
import com.dratetia.api.data.ActivityStreamObject;
import com.dratetia.api.data.ActivityStreamTarget;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityStreamFetcher extends PearsonDataFetcher<ArrayList<ActivityStreamItem>>{

    /**
     * Mirrors the top-level JSON object, which wraps the items in an activityStream field.
     */
    private static class Response{
        public ActivityStream activityStream;
    }

    /**
     * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000. This exceeds the int range, so
     * it is held as a long.
     */
    private static final long DEFAULT_SINCE = DateUtils.DAY_IN_MILLIS * 30;

    /**
     * Formats the instant thirty days before the current time, giving the lower bound for the
     * stream request.
     */
    public static String getDefaultSince(){
        return APIUtil.formatDate(System.currentTimeMillis() - DEFAULT_SINCE);
    }

    public static ActivityStreamFetcher newInstance(Context context, Uri uri, String authToken) {

        DataRequestModel dataRequest = new DataRequestModel(APIUtil.getActivityStreamAllUrl(getDefaultSince()));
        ActivityStreamFetcher fetcher = new ActivityStreamFetcher(context, uri, dataRequest, null);

        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    public ActivityStreamFetcher(Context context, Uri saveUri, DataRequestModel dataRequest, AsyncFetcher.ResponseHandler<ArrayList<ActivityStreamItem>> responseHandler) {
        super(context, saveUri, dataRequest, responseHandler);
    }

    @Override
    public ArrayList<ActivityStreamItem> processData(BufferedInputStream stream) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Ignores JSON fields that Response has no property for, so extra server fields do not
        // fail parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Response response = mapper.readValue(stream, Response.class);

        // A body without an activityStream field yields null rather than an empty list.
        if(response != null && response.activityStream != null){
            return response.activityStream.getItems();
        }

        return null;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(
            Uri saveUri) {
        ArrayList<ContentProviderOperation> cpos;

        DataResponseModel<ArrayList<ActivityStreamItem>> response = getResponse();

        // With no response or no parsed data, null is returned and nothing is written. An empty
        // item list instead yields an empty operation list.
        if(response != null && response.data != null){

            Uri streamUri = UriUtil.convertToSyncUri(ActivityStreamItem.ActivityStreamItemContract.CONTENT_URI);
            Uri actorUri = UriUtil.convertToSyncUri(ActivityStreamActor.ActivityStreamActorContract.CONTENT_URI);
            Uri objectUri = UriUtil.convertToSyncUri(ActivityStreamObject.ActivityStreamObjectContract.CONTENT_URI);
            Uri targetUri = UriUtil.convertToSyncUri(ActivityStreamTarget.ActivityStreamTargetContract.CONTENT_URI);

            List<ActivityStreamItem> items = response.data;
            int size = items.size();
            // Each item produces exactly four operations, so 10 items preallocate 40 slots.
            cpos = new ArrayList<ContentProviderOperation>(size*4);

            for(ActivityStreamItem item:items){

                cpos.add(ContentProviderOperation.newInsert(streamUri).
                        withValues(ActivityStreamItem.ActivityStreamItemContract.getContentValues(item)).build());

                // Actor, object and target each fill a fresh ContentValues, so values from one row
                // never leak into another.
                cpos.add(ContentProviderOperation.newInsert(actorUri).
                        withValues(ActivityStreamActor.ActivityStreamActorContract.getContentValues(item.getActor(), new ContentValues())).build());

                cpos.add(ContentProviderOperation.newInsert(objectUri).
                        withValues(ActivityStreamObject.ActivityStreamObjectContract.getContentValues(item.getObject(), new ContentValues())).build());

                cpos.add(ContentProviderOperation.newInsert(targetUri).
                        withValues(ActivityStreamTarget.ActivityStreamTargetContract.getContentValues(item.getTarget(), new ContentValues())).build());
            }
        }
        else{
            cpos = null;
        }

        return cpos;
    }

}
