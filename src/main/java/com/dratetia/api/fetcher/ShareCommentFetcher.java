/*
 * Reads or posts comments on a share-stream item and saves them together with their authors.
 * newInstance builds a GET of an item's comments by its guid; newPostInstance builds a POST,
 * addressed by blog entry id, whose body is a one-field JSON object holding the comment text. Both
 * use Manhattan header authentication and a null response handler. processData picks the response
 * shape from the request type and maps User fields with ManhattanUserDeserializer; onSaveData then
 * turns the parsed comments into insert operations followed by operations for their authors.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.User;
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
 * Custom Fetcher for the {@link com.dratetia.api.data.ShareComment} model.
 */
public class ShareCommentFetcher extends PearsonDataFetcher<ArrayList<ShareComment>> {

    /**
     * Thirty days in milliseconds: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000. The l suffix makes
     * the whole product long; in int arithmetic it would overflow, since it exceeds 2,147,483,647.
     */
    private static final long DEFAULT_SINCE = 30l * 24 * 60 * 60 * 1000;

    public static String getDefaultSince() {
        // Formats the instant thirty days before the current time.
        return APIUtil.formatDate(System.currentTimeMillis() - DEFAULT_SINCE);
    }

    public static ShareCommentFetcher newInstance(
            final Context context, final Uri saveUri, final String authToken, final String shareItemGuid) {

        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getCommentsForShareStreamItem(shareItemGuid));
        ShareCommentFetcher shareCommentFetcher=new ShareCommentFetcher(context, saveUri, dataRequestModel, null);

        shareCommentFetcher.setAuthenticateViaManhattanHeader(authToken);

        return shareCommentFetcher;

    }

    public static ShareCommentFetcher newPostInstance(final Context context, final Uri saveUri, final String authToken,
                                                      final ShareComment shareComment) throws IOException {

        // IMPORTANT: Only blog entryId is needed; blog entryId is used in the url post to identify the parent post.
        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareCommentPostUrl(shareComment.getBlogEntryId()));
        // The body is written by hand so that only the content field is sent, giving for example
        // {"content":"Hi"}.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Create new JsonFactory (can be used to create multiple generators
        JsonFactory f = new JsonFactory();
        JsonGenerator jsonGenerator = f.createJsonGenerator(outputStream);
        jsonGenerator.writeStartObject(); // JS object ="{"
        jsonGenerator.writeStringField("content", shareComment.getContent());
        jsonGenerator.writeEndObject(); // JS Object = "}"
        // Bytes are read from outputStream only after close, because the generator buffers output
        // until flushed.
        jsonGenerator.close(); // important: will flush/output everything

        byte[] contentBytes = outputStream.toByteArray();
        dataRequestModel.setPostDataBytes(contentBytes);
        // Marks the body as JSON; the logged Content-Length is the byte count of the body built
        // above.
        dataRequestModel.setContentType("application/json");
        Timber.d("ShareComment Post Fetcher created. Content-Length=" + dataRequestModel.getPostDataLength());

        ShareCommentFetcher shareCommentFetcher=new ShareCommentFetcher(context, saveUri, dataRequestModel, null);

        shareCommentFetcher.setAuthenticateViaManhattanHeader(authToken);

        return shareCommentFetcher;
    }

    public ShareCommentFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, AsyncFetcher.ResponseHandler<ArrayList<ShareComment>> responseHandler) {
        super(context, saveUri, dataRequestModel, responseHandler);
    }


    @Override
    public ArrayList<ShareComment> processData(BufferedInputStream inputStream) throws Exception {

        ArrayList<ShareComment> returnList;

        // POST returns a single comment, GET returns a list
        if (mDataRequestModel.requestType == DataRequestModel.RequestType.POST) {
            // The module makes every User in the response go through ManhattanUserDeserializer.
            SimpleModule module = new SimpleModule("ShareModule");
            module.addDeserializer(User.class, new ManhattanUserDeserializer());
            ObjectMapper objectMapper = getObjectMapper();
            objectMapper.registerModule(module);

            PostResponse response = objectMapper.readValue(inputStream, PostResponse.class);

            returnList = new ArrayList<ShareComment>(1);
            // A POST answers with one comment under data; it is wrapped in a one-element list so
            // both request types return the same type to onSaveData.
            returnList.add(response.data);
        } else {
            // use module for attribute mapping
            SimpleModule module = new SimpleModule("ShareModule");
            module.addDeserializer(User.class, new ManhattanUserDeserializer());
            ObjectMapper objectMapper = getObjectMapper();
            objectMapper.registerModule(module);

            Response response = objectMapper.readValue(inputStream, Response.class);
            // A GET answers with the whole comment list under data.
            returnList = response.data;
        }

        return returnList;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        DataResponseModel<ArrayList<ShareComment>> response=getResponse();

        Uri shareCommentUri = UriUtil.convertToSyncUri(ShareComment.ShareCommentContract.CONTENT_URI);
        Uri shareAuthorUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
        // Requires getResponse() and its data to be set, which happens after processData succeeds.
        int size=response.data.size();
        ArrayList<ContentProviderOperation> saveOps = new ArrayList<ContentProviderOperation>(size);
        // One author is added per comment, so an author of several comments appears several times
        // in this list.
        ArrayList<User> users=new ArrayList<User>(size);

        for (ShareComment comment : response.data) {
            saveOps.add(ContentProviderOperation.newInsert(shareCommentUri)
                    .withValues(ShareComment.ShareCommentContract.getContentValues(comment))
                    .build());
            users.add(comment.getAuthor());
        }

        // Author operations are appended after all comment inserts, so in the batch the comments
        // are applied first.
        saveOps.addAll(User.UserContract.saveUsersOperations(users, shareAuthorUri, getContext()));

        return saveOps;
    }


    //Private Helper Classes//
    private static class Response {
        /**
         * Field name matches the JSON key data holding the list of comments.
         */
        public ArrayList<ShareComment> data;
    }

    private static class PostResponse {
        /**
         * Same key data, here holding the single comment returned by a POST.
         */
        public ShareComment data;
    }
}
