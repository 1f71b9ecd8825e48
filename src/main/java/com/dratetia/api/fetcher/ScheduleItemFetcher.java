/*
 * Downloads the schedule items for one course, parses the JSON body into a list and turns that
 * list into content-provider inserts. newInstance builds the request URL from the course id
 * string, parses the same string to a long that is stored on every row, and sets header
 * authentication. processData runs on the response stream first; onSaveData later reads the parsed
 * list back through getResponse().
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.ScheduleItem;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class ScheduleItemFetcher extends PearsonDataFetcher<ArrayList<ScheduleItem>> {

    private long mCourseId;

    public static ScheduleItemFetcher newInstance(Context context, Uri saveUri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<ScheduleItem>> responseHandler, String courseId) {

        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getScheduleItemsForCourseURL(courseId));
        // Long.parseLong throws NumberFormatException for a non-numeric courseId, so no fetcher is
        // returned in that case.
        ScheduleItemFetcher scheduleItemFetcher = new ScheduleItemFetcher(context, saveUri, dataRequestModel, responseHandler, Long.parseLong(courseId));

        scheduleItemFetcher.setAuthenticateViaHeader(authToken);

        return scheduleItemFetcher;
    }


    public ScheduleItemFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, AsyncFetcher.ResponseHandler<ArrayList<ScheduleItem>> responseHandler, long courseId) {
        super(context, saveUri, dataRequestModel, responseHandler);
        mCourseId = courseId;
    }

    @Override
    public ArrayList<ScheduleItem> processData(BufferedInputStream inputStream) throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so only the scheduleitems key has to be present for
        // mapping to succeed.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Response response = objectMapper.readValue(inputStream, Response.class);

        return response.scheduleitems;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        ArrayList<ContentProviderOperation> saveOps = null;


        // With no response or no parsed list, null is returned rather than an empty list of
        // operations.
        if (getResponse() != null && getResponse().data != null) {

            // Inserts target the sync form of the schedule-item content URI.
            Uri syncUri = UriUtil.convertToSyncUri(ScheduleItem.ScheduleItemContract.CONTENT_URI);
            ArrayList<ScheduleItem> scheduleItemList = getResponse().data;

            saveOps = new ArrayList<ContentProviderOperation>(scheduleItemList.size());

            for (ScheduleItem scheduleItem : scheduleItemList) {

                ContentProviderOperation.Builder cpoBuilder = ContentProviderOperation.newInsert(syncUri);
                // mCourseId goes into each row's values to tie the item to its course.
                cpoBuilder.withValues(ScheduleItem.ScheduleItemContract.getContentValues(scheduleItem, mCourseId));
                saveOps.add(cpoBuilder.build());
            }
        }

        return saveOps;
    }


    private static class Response {
        /**
         * The field name must match the JSON key scheduleitems exactly, lowercase included.
         */
        public ArrayList<ScheduleItem> scheduleitems;
    }

}
