/*
 * Sets the read or unread state of one discussion response on the server. The constructor builds
 * the URL from the response's own id alone. fetch posts {"readStatus":{"markedAsRead":...}} and
 * reports in data whether the server answered with a success code. saveData returns null and
 * handleFailure does nothing.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResponseReadStatusFetcher implements IPearsonDataFetcher {
    private final Uri mApiUri;
    private final String mAuthToken;
    private boolean mMarkAsRead;

    public ResponseReadStatusFetcher(Uri apiUri, String authToken, DiscussionResponse response, boolean markAsRead) {
        mAuthToken = authToken;
        mMarkAsRead = markAsRead;

        // Only the response's own id is used; the course, thread and topic ids play no part in
        // this endpoint.
        String responseId = String.valueOf(response.getId());

        mApiUri = APIUtil.getDiscussionResponseReadStatusUrl(responseId);
    }

    @Override
    public DataResponseModel<Boolean> fetch() {
        // Create the JSON object that the server expects
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        try {
            JsonGenerator g = f.createGenerator(baos);
            g.writeStartObject();
            g.writeObjectFieldStart("readStatus");
            g.writeBooleanField("markedAsRead", mMarkAsRead);
            g.writeEndObject();
            g.writeEndObject();
            g.close();
        } catch (IOException e) {
        }

        byte[] requestBytes = baos.toByteArray();

        boolean success = false;

        HttpRequest responsePostRequest = HttpUtil.postRequest(mApiUri.toString(), mAuthToken, requestBytes);

        // Besides created(), any 2xx code counts as success. For example, 204 gives 204 / 100 == 2
        // and so true, while 304 gives 3 and so false.
        if (responsePostRequest.created() || (responsePostRequest.code() / 100 == 2)) {
            success = true;
        }

        DataResponseModel<Boolean> dataResponseModel = new DataResponseModel<Boolean>();
        dataResponseModel.data = success;
        // resultType is SUCCESS even when data is false, so the outcome is found in data and
        // responseCode.
        dataResponseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        dataResponseModel.responseCode = responsePostRequest.code();

        return dataResponseModel;
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        return null;
    }

    @Override
    public void handleFailure() {
    }

}
