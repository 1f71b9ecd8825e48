/*
 * Fetches upcoming events for a date window and turns them into inserts for the local
 * upcoming-event table. The factories build the request URL from two MM/dd/yyyy strings and set
 * header authentication. The base class then runs the request, passes the body to processData,
 * keeps the result as the response, and calls onSaveData to turn the stored list into insert
 * operations.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dratetia.api.data.UpcomingEventItem;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class UpcomingFetcher extends PearsonDataFetcher<ArrayList<UpcomingEventItem>> {

    /**
     * Init upcoming url
     */
    public static UpcomingFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<UpcomingEventItem>> responseHandler) {
        // getStringDate adds its argument to the current time, so passing minus the current time
        // yields a moment at or a few milliseconds after the Unix epoch, formatted in the device's
        // time zone.
        final String startDate = getStringDate(-System.currentTimeMillis());
        final String endDate = getStringDate(31449600000L);  // plus 364 days
        return newInstance(context, uri, authToken, responseHandler, startDate, endDate);
    }

    public static UpcomingFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<UpcomingEventItem>> responseHandler, String startDate, String endDate) {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getUpcomingUrl(startDate, endDate));
        final UpcomingFetcher upcomingFetcher = new UpcomingFetcher(context, uri, dataRequestModel, responseHandler);
        upcomingFetcher.setAuthenticateViaHeader(authToken);
        return upcomingFetcher;
    }

    /**
     * Offsets are relative to the current clock, so the same call made later gives a later date.
     */
    private static String getStringDate(long millisFromNow) {
        final long time = System.currentTimeMillis() + millisFromNow;
        return DateFormat.format("MM/dd/yyyy", time).toString();
    }

    public UpcomingFetcher(Context context, Uri injectUri, DataRequestModel dataRequestModel, AsyncFetcher.ResponseHandler<ArrayList<UpcomingEventItem>> responseHandler) {
        super(context, injectUri, dataRequestModel, responseHandler);
    }

    @Override
    public ArrayList<UpcomingEventItem> processData(BufferedInputStream inputStream) throws Exception {
        // Returns null when the JSON has no "upcomingEvents" field.
        final UpcomingResponse response = getObjectMapper().readValue(inputStream, UpcomingResponse.class);
        return response.upcomingEvents;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        final DataResponseModel<ArrayList<UpcomingEventItem>> response = getResponse();
        final ArrayList<ContentProviderOperation> cpos;
        // A missing response or missing data produces null rather than an empty list.
        if (response != null && response.data != null) {
            final ArrayList<UpcomingEventItem> upcomingItems = response.data;
            // Inserts go to the sync form of the event content URI, not to the saveUri argument,
            // which this method ignores.
            final Uri asyncUpcomingEventUri = UriUtil.convertToSyncUri(UpcomingEventItem.UpcomingEventItemContract.CONTENT_URI);
            final int size = upcomingItems.size();
            cpos = new ArrayList<>(size);
            for (UpcomingEventItem item : upcomingItems) {

                // Items with a null or empty title are dropped, so the list can hold fewer
                // operations than there are events.
                if (!TextUtils.isEmpty(item.getTitle())) {  // getTitle() is mandatory
                    final ContentProviderOperation contentProviderOperation =
                            ContentProviderOperation.newInsert(asyncUpcomingEventUri).withValues(UpcomingEventItem.UpcomingEventItemContract.getContentValues(item)).build();
                    cpos.add(contentProviderOperation);
                }
            }

        } else {
            cpos = null;
        }
        return cpos;
    }

    /**
     * Mirrors the JSON reply; Jackson fills the public field by name.
     */
    private static class UpcomingResponse {
        public ArrayList<UpcomingEventItem> upcomingEvents;
    }
}
