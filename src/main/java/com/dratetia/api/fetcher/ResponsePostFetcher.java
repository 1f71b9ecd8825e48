/*
 * Posts a new discussion response, either directly under a topic or as a reply to another
 * response, and returns the response the server sends back. The constructor picks the endpoint
 * from topLevelReply and the ids on the given response. fetch writes the title and description as
 * JSON, posts them, and parses the first entry of the returned responses array. saveData returns
 * null and handleFailure does nothing, so the caller must store the returned object itself.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.text.Html;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ResponsePostFetcher implements IPearsonDataFetcher {
    private final Uri mApiUri;
    private final String mAuthToken;
    private DiscussionResponse mDiscussionResponse;

    public ResponsePostFetcher(Uri apiUri, String authToken, DiscussionResponse response, boolean topLevelReply) {
        mAuthToken = authToken;
        mDiscussionResponse = response;

        String courseId = String.valueOf(response.getCourseId());
        String threadId = String.valueOf(response.getThreadId());
        String topicId = String.valueOf(response.getTopicId());
        // Used only for the reply-to-response URL; when topLevelReply is true the parent id plays
        // no part.
        String parentResponseId = String.valueOf(response.getParentResponseId());

        // Top-level posts use the course, thread and topic ids, while replies add the parent
        // response id to target that response.
        mApiUri = topLevelReply ? APIUtil.getDiscussionsTopLevelPostUrl(courseId, threadId, topicId) : APIUtil
                .getDiscussionsResponseToResponsePostUrl(courseId, threadId, topicId, parentResponseId);
    }

    @Override
    public DataResponseModel<DiscussionResponse> fetch() {
        // Create the JSON object that the server expects
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonFactory f = new JsonFactory();
        try {
            JsonGenerator g = f.createGenerator(baos);

            // The title is converted from HTML to plain text first, so markup does not count
            // toward the length limit.
            String title = Html.fromHtml(mDiscussionResponse.getTitle()).toString();
            // Titles over 100 characters are cut to their first 99. For example, a 150-character
            // title is sent as 99 characters, while one of exactly 100 is sent unchanged.
            if (title.length() > 100) {
                title = title.substring(0, 99); // shorten long titles
            }

            g.writeStartObject();
            g.writeObjectFieldStart("response");
            g.writeStringField("title", title);
            // The description is sent as stored, without the HTML conversion applied to the title.
            g.writeStringField("description", mDiscussionResponse.getDescription());
            g.writeEndObject();
            g.writeEndObject();
            g.close();
        } catch (IOException e) {
        }

        byte[] requestBytes = baos.toByteArray();

        DiscussionResponse returnedDiscussionResponse = null;

        HttpRequest responsePostRequest = HttpUtil.postRequest(mApiUri.toString(), mAuthToken, requestBytes);

        // Only an ok or created response is parsed. For any other code data stays null, and
        // resultType is still SUCCESS.
        if (responsePostRequest.ok() || responsePostRequest.created()) {
            returnedDiscussionResponse = handleResponseStream(responsePostRequest.stream());
        }

        DataResponseModel<DiscussionResponse> dataResponseModel = new DataResponseModel<DiscussionResponse>();
        dataResponseModel.data = returnedDiscussionResponse;
        dataResponseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        dataResponseModel.responseCode = responsePostRequest.code();

        return dataResponseModel;
    }

    /**
     * Returns the first element of the responses array in the body, or null when that array is
     * absent or reading or mapping fails. The stream is closed in every case.
     */
    private DiscussionResponse handleResponseStream(InputStream stream) {
        DiscussionResponse response = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown keys in the reply are ignored, so extra server fields do not fail the
            // mapping.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // read a value from the stream
            Response readResponses = objectMapper.readValue(stream, Response.class);

            if (readResponses.responses != null) {
                response = readResponses.responses.get(0);
            }
        } catch (JsonMappingException mappingException) {
            mappingException.printStackTrace();
        } catch (JsonParseException parseException) {
            parseException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

        return response;
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        return null;
    }

    @Override
    public void handleFailure() {
    }

    /**
     * Jackson target for the reply; only its responses key is read.
     */
    private static class Response {
        public ArrayList<DiscussionResponse> responses;
    }
}
