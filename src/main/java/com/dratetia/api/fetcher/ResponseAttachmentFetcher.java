/*
 * Fetches the attachment list for one discussion response over HTTP and turns it into
 * content-provider inserts. fetch builds the request from the course, thread, topic and response
 * ids given to the constructor, parses the JSON body and keeps the resulting list in a field.
 * saveData reads that same field, so it must run after fetch to produce anything. handleFailure
 * does nothing.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class ResponseAttachmentFetcher implements IPearsonDataFetcher {
    private final Uri mApiUri;
    private final Uri mSaveUri;
    private final String mAuthToken;

    /**
     * Shared between fetch and saveData. It is null before fetch or after a request that was not
     * ok, and an empty list when an ok body could not be parsed or held no attachments.
     */
    ArrayList<DiscussionResponseAttachment> mAttachments;
    private String mThreadId;
    private String mCourseId;
    private String mTopicId;
    private String mResponseId;

    public ResponseAttachmentFetcher(Uri saveUri, String authToken, String courseId, String threadId, String topicId,
                                     String responseId) {
        // Inserts go to the converted URI, not to the one passed in.
        mSaveUri = UriUtil.convertToSyncUri(saveUri);
        mAuthToken = authToken;
        mApiUri = APIUtil.getDiscussionResponseAttachmentUrl(courseId, threadId, topicId, responseId);
        mCourseId = courseId;
        mThreadId = threadId;
        mTopicId = topicId;
        mResponseId = responseId;
    }

    @Override
    public DataResponseModel<ArrayList<DiscussionResponseAttachment>> fetch() {
        // Reset so that a failed request on a repeat call leaves null rather than the previous
        // result, and saveData then returns null.
        mAttachments = null;

        HttpRequest responsePostRequest = HttpUtil.makeRequest(mApiUri.toString(), mAuthToken);

        // Only an ok response is parsed. A null parse result is replaced with an empty list, so
        // saveData yields an empty operation list instead of null.
        if (responsePostRequest.ok()) {
            mAttachments = handleResponseStream(responsePostRequest.stream());

            if (mAttachments == null) {
                mAttachments = new ArrayList<DiscussionResponseAttachment>();
            }
        }

        DataResponseModel<ArrayList<DiscussionResponseAttachment>> responseModel =
                new DataResponseModel<ArrayList<DiscussionResponseAttachment>>();

        responseModel.data = mAttachments;
        // resultType is SUCCESS whatever the outcome, so callers tell failure apart by
        // responseCode and by data being null.
        responseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        responseModel.responseCode = responsePostRequest.code();

        return responseModel;
    }

    /**
     * Returns the top-level attachments array of the body, or null if that key is absent or the
     * body cannot be read or mapped. The stream is closed in every case. The two Jackson
     * exceptions extend IOException, so they must be caught before it.
     */
    private ArrayList<DiscussionResponseAttachment> handleResponseStream(InputStream stream) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Extra keys in the body are skipped instead of failing the mapping.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // read a value from the stream
            Response response = objectMapper.readValue(stream, Response.class);

            return response.attachments;

        } catch (JsonMappingException mappingException) {
            mappingException.printStackTrace();
        } catch (JsonParseException parseException) {
            parseException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        Timber.d("Saving DiscussionResponseAttachments");

        // Create content provider inserts to save fetched attachments
        ArrayList<ContentProviderOperation> cpos = null;
        if (mAttachments != null) {
            int size = mAttachments.size();
            cpos = new ArrayList<ContentProviderOperation>(size);

            for (DiscussionResponseAttachment r : mAttachments) {
                // Each id string is parsed with Long.parseLong, so a non-numeric id throws
                // NumberFormatException here rather than in the constructor; for example courseId
                // "42" becomes 42L.
                ContentProviderOperation cpo = ContentProviderOperation.newInsert(mSaveUri).withValues(
                        DiscussionResponseAttachment.DiscussionResponseAttachmentContract.getContentValues(r,
                                Long.parseLong(mCourseId), Long.parseLong(mThreadId), Long.parseLong(mTopicId),
                                Long.parseLong(mResponseId)))
                        .build();
                cpos.add(cpo);
            }
        }

        return cpos;
    }

    @Override
    public void handleFailure() {
    }

    /**
     * Jackson target for the top level of the body; only its attachments key is kept.
     */
    private static class Response {

        public ArrayList<DiscussionResponseAttachment> attachments;
    }
}
