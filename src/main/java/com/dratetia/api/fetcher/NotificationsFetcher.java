/*
 * Fetches a user's notifications and queues one insert per notification. newInstance builds the
 * URL from the affinity id, passes no response handler, and sends the token as a token query
 * parameter. The base fetcher calls processData on the body, and then onSaveData reads the parsed
 * list back from the stored response.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.data.Notification;
import com.dratetia.api.util.APIUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class NotificationsFetcher extends PearsonDataFetcher<ArrayList<Notification>> {

    public static NotificationsFetcher newInstance(Context context, Uri saveUri, String authToken, String affinityId) {
        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getNotificationsUrl(affinityId));
        NotificationsFetcher fetcher = new NotificationsFetcher(context, saveUri, dataRequestModel, null);
        fetcher.setAuthenticateViaGrandcentral(authToken);
        return fetcher;
    }

    /**
     * Matches a body shaped {"data":{"notifications":[...]}}; the shared mapper ignores any other
     * properties.
     */
    private static class Response {
        public ResponseData data;
    }

    private static class ResponseData {
        public ArrayList<Notification> notifications;
    }

    public NotificationsFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, ResponseHandler<ArrayList<Notification>> handler) {
        super(context, saveUri, dataRequestModel, handler);
    }

    @Override
    protected ArrayList<Notification> processData(BufferedInputStream bis) throws Exception {
        Response response = getObjectMapper().readValue(bis, Response.class);
        return response.data.notifications;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        DataResponseModel<ArrayList<Notification>> responseModel = getResponse();
        // Returns null rather than an empty list when nothing was parsed, and otherwise one insert
        // per notification in response order.
        ArrayList<ContentProviderOperation> cpos = responseModel.data == null ? null : new ArrayList<ContentProviderOperation>(responseModel.data.size());
        if (responseModel.data != null) {
            for (Notification notification : responseModel.data) {
                cpos.add(ContentProviderOperation.newInsert(saveUri).withValues(Notification.NotificationContract.getContentValues(notification)).build());
            }
        }
        return cpos;
    }
}
