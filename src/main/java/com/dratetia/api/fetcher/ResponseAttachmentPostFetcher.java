/*
 * Uploads one attachment record for a discussion response. The constructor takes the target ids
 * from the attachment and the name and location from the temp file. fetch posts them as JSON and
 * returns the Location header of the created resource. saveData returns null and handleFailure
 * does nothing, so nothing is stored locally.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.TempFile;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResponseAttachmentPostFetcher implements IPearsonDataFetcher {
    private final Uri mApiUri;
    private final String mAuthToken;
    private TempFile mTempFile;

    public ResponseAttachmentPostFetcher(String authToken, DiscussionResponseAttachment attachment, TempFile tempFile) {
        mAuthToken = authToken;
        mTempFile = tempFile;

        // The numeric ids are turned into strings for the URL helper; for example a course id of
        // 42 becomes "42".
        String courseId = String.valueOf(attachment.getCourseId());
        String threadId = String.valueOf(attachment.getThreadId());
        String topicId = String.valueOf(attachment.getTopicId());
        String responseId = String.valueOf(attachment.getResponseId());

        mApiUri = APIUtil.getDiscussionResponseAttachmentUrl(courseId, threadId, topicId, responseId);
    }

    @Override
    public DataResponseModel<String> fetch() {
        // Create the JSON object that the server expects
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        try {
            // The body has the shape {"attachment":{"name":...,"content":{"location":...}}}, and
            // the three end calls close content, then attachment, then the outer object.
            JsonGenerator g = f.createGenerator(baos);
            g.writeStartObject();
            g.writeObjectFieldStart("attachment");
            g.writeStringField("name", mTempFile.getFileName());
            g.writeObjectFieldStart("content");
            g.writeStringField("location", mTempFile.getFileLocation());
            g.writeEndObject();
            g.writeEndObject();

            g.writeEndObject();
            g.close();
        } catch (IOException e) {
        }

        byte[] requestBytes = baos.toByteArray();

        HttpRequest responsePostRequest = HttpUtil.postRequest(mApiUri.toString(), mAuthToken, requestBytes);

        String location = null;
        // data stays null unless the server reports created. A null data with a SUCCESS resultType
        // therefore means no new attachment URL was received.
        if (responsePostRequest.created()) {
            location = responsePostRequest.getConnection().getHeaderField("Location");
        }

        DataResponseModel<String> responseModel = new DataResponseModel<String>();

        responseModel.data = location;
        responseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        // The status code is the only way for a caller to see why no location came back.
        responseModel.responseCode = responsePostRequest.code();

        return responseModel;
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        return null;
    }

    @Override
    public void handleFailure() {
    }

}
