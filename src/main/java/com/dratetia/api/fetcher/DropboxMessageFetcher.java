/*
 * Fetches the dropbox messages of one course basket, or posts a new message to it, and turns the
 * result into content provider inserts. The two factories build the request model and set header
 * authentication; newPostInstance also serialises the message into a JSON body and keeps the
 * message itself. processData turns the response stream into a message list, and onSaveData reads
 * that list back through getResponse. For a POST the list is just the kept message, marked not
 * dirty; otherwise it is parsed from a JSON object holding a messages array. onSaveData emits one
 * insert per message and one per attachment, all tagged with the course and basket ids.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Dropbox Fetcher
 */
public class DropboxMessageFetcher extends PearsonDataFetcher<ArrayList<DropboxMessage>> {

    /**
     * Course id stamped onto every saved message and attachment row; it is parsed from a string in
     * newInstance or taken from the posted message in newPostInstance.
     */
    private long mCourseId;
    /**
     * Basket id, filled the same way as mCourseId and written beside it on every row.
     */
    private long mBasketId;
    // used for POST calls
    private DropboxMessage postMessage;

    /**
     * Builds a fetcher for the message list of one basket. Long.parseLong on both ids throws
     * NumberFormatException for a non-numeric string, before any request is made.
     */
    public static DropboxMessageFetcher newInstance(Context context, Uri authority, String authToken,
                                                    AsyncFetcher.ResponseHandler<ArrayList<DropboxMessage>> responseHandler,
                                                    String courseId, String basketId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getDropBoxMessagesURL(courseId, basketId));
        DropboxMessageFetcher fetcher = new DropboxMessageFetcher(context, authority, requestModel, responseHandler,
                Long.parseLong(courseId), Long.parseLong(basketId));
        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    /**
     * Only the comments, the submission student id and the author id of post are written, giving a
     * body of the form
     * {"Message":{"Comments":...,"SubmissionStudent":{"ID":...},"Author":{"ID":...}}}. A null
     * getSubmissionStudent or getAuthor throws NullPointerException while writing. No response
     * handler is passed.
     */
    public static DropboxMessageFetcher newPostInstance(Context context, Uri authority, String authToken, DropboxMessage post) throws IOException {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getSubmissionsPostUrl(
                String.valueOf(post.getParentCourseId()),
                String.valueOf(post.getParentBasketId())));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        JsonFactory f = new JsonFactory();
        JsonGenerator g = f.createGenerator(baos);
        g.writeStartObject();
        {
            g.writeObjectFieldStart("Message");
            g.writeStringField("Comments", post.getComments());
            {
                g.writeObjectFieldStart("SubmissionStudent");
                {
                    g.writeNumberField("ID", post.getSubmissionStudent().getId());
                }
                g.writeEndObject();
                g.writeObjectFieldStart("Author");
                {
                    g.writeNumberField("ID", post.getAuthor().getId());
                }
                g.writeEndObject();
            }
            g.writeEndObject();
        }
        g.writeEndObject();
        // Closing the generator flushes its buffered output into baos, so the bytes must be read
        // only after this call or the body could be cut short.
        g.close();
        byte[] bytes = baos.toByteArray();
        requestModel.setPostDataBytes(bytes);
        requestModel.setContentType("application/json");
        Timber.d("DropboxMessageFetcher Post Fetcher created. Content-Length=" + requestModel.getPostDataLength());
        DropboxMessageFetcher fetcher = new DropboxMessageFetcher(context, authority, requestModel, null,
                post.getParentCourseId(), post.getParentBasketId());
        fetcher.setAuthenticateViaHeader(authToken);
        // Kept so processData can return the posted message itself instead of parsing the server
        // reply.
        fetcher.postMessage = post;
        return fetcher;
    }

    public DropboxMessageFetcher(Context context, Uri authority, DataRequestModel requestModel,
                                 AsyncFetcher.ResponseHandler<ArrayList<DropboxMessage>> responseHandler,
                                 long courseId, long basketId) {
        super(context, authority, requestModel, responseHandler);
        this.mCourseId = courseId;
        this.mBasketId = basketId;
    }

    @Override
    public ArrayList<DropboxMessage> processData(BufferedInputStream inputStream) throws Exception {
        // For a POST the response body is never read; the result is a one-element list holding the
        // kept message, flagged not dirty before it is saved.
        if (mDataRequestModel.requestType == DataRequestModel.RequestType.POST) {
            ArrayList<DropboxMessage> messages = new ArrayList<>();
            postMessage.setIsDirty(false);
            messages.add(postMessage);
            return messages;
        } else {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored so extra fields don't fail parsing; a reply
            // without a messages field leaves the list null, which onSaveData treats as nothing to
            // save.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Response response = mapper.readValue(inputStream, Response.class);
            return response.messages;
        }
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<ArrayList<DropboxMessage>> responseModel = getResponse();

        if (responseModel != null && responseModel.data != null) {
            Uri attachmentUri = UriUtil.convertToSyncUri(DropboxAttachment.DropboxAttachmentContract.CONTENT_URI);
            ArrayList<DropboxMessage> dropboxMessages = responseModel.data;
            int size = dropboxMessages.size();
            // Two per message is only a starting capacity for one message row plus one attachment;
            // the list grows as needed.
            cpos = new ArrayList<>(size * 2);

            for (DropboxMessage dropboxMessage : dropboxMessages) {
                    // Insert message
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(syncUri);
                    // Message rows go to syncUri, while attachment rows go to the sync form of the
                    // attachment content URI, each linked to its message by
                    // dropboxMessage.getId().
                    builder.withValues(DropboxMessage.DropboxMessageContract.getContentValues(dropboxMessage, mCourseId, mBasketId));
                    cpos.add(builder.build());
                    // Insert Attachments
                    if (dropboxMessage.getAttachments().size() > 0) {
                        for (DropboxAttachment dropboxAttachment : dropboxMessage.getAttachments()) {
                            builder = ContentProviderOperation.newInsert(attachmentUri);
                            ContentValues dropboxAttachmentValues = DropboxAttachment.DropboxAttachmentContract.getContentValues(dropboxAttachment, mCourseId, mBasketId, dropboxMessage.getId());
                            builder.withValues(dropboxAttachmentValues);
                            cpos.add(builder.build());
                        }
                    }
            }

        }
        // Null when there was no response data, otherwise the ordered insert list.
        return cpos;
    }

    /**
     * Maps the top-level JSON object; only its messages array is read.
     */
    private static class Response {
        public ArrayList<DropboxMessage> messages;
    }
}
