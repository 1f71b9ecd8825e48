/*
 * Tells the server which notifications were read and then clears their dirty flag locally.
 * newInstance serialises the ids into a JSON array body sent with PUT, keeps the same ids on the
 * fetcher, and sets the token query parameter. The response body is ignored, and onSaveData builds
 * one update per stored id.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.dratetia.api.util.APIUtil;
import com.tack.android.model.DataRequestModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationsMarkAsReadFetcher extends PearsonDataFetcher<Long> {

    public static NotificationsMarkAsReadFetcher newInstance(Context context, Uri saveUri, String authToken, String affinityId, String[] markAsReadIds) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        JsonFactory jFactory = new JsonFactory();
        // The generator writes into the byte stream. For ids a and b the body becomes ["a","b"],
        // and an empty id array gives [].
        JsonGenerator jGenerator = jFactory.createGenerator(byteArrayOutputStream);
        jGenerator.writeStartArray();
        for (String notificationId : markAsReadIds) {
            jGenerator.writeString(notificationId);
        }
        jGenerator.writeEndArray();
        // Closing flushes the generator, so the bytes must be taken after this line.
        jGenerator.close();

        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getNotificationsReadUrl(affinityId));
        dataRequestModel.setPostDataBytes(byteArrayOutputStream.toByteArray());
        dataRequestModel.setContentType("application/json");
        dataRequestModel.requestType = DataRequestModel.RequestType.PUT;

        NotificationsMarkAsReadFetcher fetcher = new NotificationsMarkAsReadFetcher(context, saveUri, dataRequestModel, null);
        // Only newInstance sets this array, and onSaveData iterates it to build the updates.
        fetcher.markAsReadIds = markAsReadIds;
        fetcher.setAuthenticateViaGrandcentral(authToken);
        return fetcher;
    }

    private String[] markAsReadIds;

    public NotificationsMarkAsReadFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, ResponseHandler<Long> handler) {
        super(context, saveUri, dataRequestModel, handler);
    }

    @Override
    protected Long processData(BufferedInputStream bis) throws Exception {
        // Any successful body is discarded, and the returned value carries no information.
        return Long.valueOf(0);
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>(markAsReadIds.length);
        final ContentValues values = new ContentValues();
        // Each update sets dirty to 0 on rows whose notificationId equals one id. An id that
        // matches no row changes nothing.
        values.put("dirty", 0);
        for (String id : markAsReadIds) {
            cpos.add(ContentProviderOperation.newUpdate(saveUri).withValues(values).withSelection("notificationId=?", new String[] {id}).build());
        }
        return cpos;
    }

}
