/*
 * Builds paged share-stream requests for the user's own stream, a course group's stream or one
 * author's profile, plus a JSON POST that creates a share post, and stores what comes back as
 * content-provider inserts. Each GET factory turns the base URI's shareStreamItemSharedDate into a
 * beforeDate, asks for ITEMS_PER_PAGE items and sets the token with
 * setAuthenticateViaManhattanHeader. processData reads either one posted item or a list, depending
 * on the request type, with ManhattanUserDeserializer registered for User fields. onSaveData and
 * the static saveResults both produce inserts for the items and their distinct authors, and
 * isCourseFetcher, fixed at construction, decides the flag written with each item.
 */
package com.dratetia.api.fetcher;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

/**
 * This is a fetcher for ShareStream data. Optional handling for posts
 */
@SuppressLint( "SimpleDateFormat" )
public class ShareStreamFetcher extends PearsonDataFetcher<ArrayList<ShareStreamItem>> {

    /**
     * Page size, sent as the count parameter by each GET factory. A page is anchored by a
     * beforeDate timestamp, not by an offset.
     */
    public static final int ITEMS_PER_PAGE = 15;

    private static final String TAG = "ShareStreamFetcher";

    /**
     * True only for instances made by newInstanceCourse. It is negated before it reaches
     * getContentValues, so course items are stored with that flag false and stream or profile
     * items with it true. ShareStreamItemFetcher reads the flag back as CACHED_FROM_DASH.
     */
    private boolean isCourseFetcher;

    public static ShareStreamFetcher newInstance( Context context, Uri baseUri, final String authToken, final AsyncFetcher.ResponseHandler<ArrayList<ShareStreamItem>> responseHandler ) {
        // The start time is the base URI's shareStreamItemSharedDate, in milliseconds, or the
        // current time through DateUtil.getTimeInGmt when the parameter is absent. A non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        long dateStart = baseUri.getQueryParameter("shareStreamItemSharedDate") != null ? Long.valueOf(baseUri.getQueryParameter("shareStreamItemSharedDate")) : DateUtil.getTimeInGmt(System.currentTimeMillis());
        // The resulting URL carries beforeDate in the yyyy-MM-dd'T'HH:mm'Z' pattern and count=15.
        // The false argument marks the fetcher as a non-course fetch.
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareStreamMeUrl().buildUpon().appendQueryParameter("beforeDate", getFormattedDate(dateStart)).appendQueryParameter("count", String.valueOf(ITEMS_PER_PAGE)).build());
        final ShareStreamFetcher df = new ShareStreamFetcher(context, baseUri, dataRequestModel, responseHandler, false);
        df.setAuthenticateViaManhattanHeader(authToken);
        return df;
    }

    public static ShareStreamFetcher newInstanceCourse( Context context, Uri baseUri, final String authToken, final AsyncFetcher.ResponseHandler<ArrayList<ShareStreamItem>> responseHandler ) {
        long dateStart = baseUri.getQueryParameter("shareStreamItemSharedDate") != null ? Long.valueOf(baseUri.getQueryParameter("shareStreamItemSharedDate")) : DateUtil.getTimeInGmt(System.currentTimeMillis());
        // The group id comes from the shareStreamItemGroups query parameter and is null when that
        // parameter is absent.
        final String courseUuid = baseUri.getQueryParameter("shareStreamItemGroups");
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareStreamGroupUrl(courseUuid).buildUpon()
                .appendQueryParameter("beforeDate", getFormattedDate(dateStart))
                .appendQueryParameter("count", String.valueOf(ITEMS_PER_PAGE)).build());
        final ShareStreamFetcher df = new ShareStreamFetcher(context, baseUri, dataRequestModel, responseHandler, true);
        df.setAuthenticateViaManhattanHeader(authToken);
        return df;
    }

    public static ShareStreamFetcher newInstancePersonDetail( Context context, Uri baseUri, final String authToken, final AsyncFetcher.ResponseHandler<ArrayList<ShareStreamItem>> responseHandler, final String authorId ) {
        long dateStart = baseUri.getQueryParameter("shareStreamItemSharedDate") != null ? Long.valueOf(baseUri.getQueryParameter("shareStreamItemSharedDate")) : DateUtil.getTimeInGmt(System.currentTimeMillis());
        // Only this factory rejects negative timestamps. For example, shareStreamItemSharedDate=-1
        // falls back to the current time instead of producing a beforeDate before the epoch.
        if (dateStart < 0) {
            dateStart = DateUtil.getTimeInGmt(System.currentTimeMillis());
        }
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareStreamProfileUrl(authorId).buildUpon().appendQueryParameter("beforeDate", getFormattedDate(dateStart)).appendQueryParameter("count", String.valueOf(ITEMS_PER_PAGE)).build());
        final ShareStreamFetcher df = new ShareStreamFetcher(context, baseUri, dataRequestModel, responseHandler, false);
        df.setAuthenticateViaManhattanHeader(authToken);
        return df;
    }

    /**
     * Seconds and milliseconds are dropped. No time zone is set, so SimpleDateFormat uses the
     * default zone, and the quoted 'Z' is literal text, not an offset.
     */
    private static String getFormattedDate( long timeInMills ) {
        final Date date = new Date();
        date.setTime(timeInMills);
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        return df.format(date);
    }

    /**
     * Writes the body with Jackson's streaming generator in a fixed order: title, status and
     * content, then the tags and groups arrays, then an optional media object. The tags and groups
     * arrays are always present and are empty when the item's arrays are null.
     */
    public static ShareStreamFetcher newPostInstance( Context context, Uri baseUri, final String authToken, final ShareStreamItem shareStreamItem ) throws IOException {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getShareStreamPostUrl());
        // gen JsonString
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final JsonFactory jfactory = new JsonFactory();
        final JsonGenerator jGenerator = jfactory.createJsonGenerator(baos);

        jGenerator.writeStartObject();
        // writeStringField with a null value writes JSON null, so a missing title, status or
        // content is still sent as a key.
        jGenerator.writeStringField("title", shareStreamItem.getTitle());
        jGenerator.writeStringField("status", shareStreamItem.getStatus());
        jGenerator.writeStringField("content", shareStreamItem.getContent());
        jGenerator.writeArrayFieldStart("tags");
        final String[] tags = shareStreamItem.getTags();
        if (tags != null) {
            for (String tag : tags) {
                jGenerator.writeString(tag);
            }
        }
        jGenerator.writeEndArray();
        jGenerator.writeArrayFieldStart("groups");
        final String[] groups = shareStreamItem.getGroups();
        if (groups != null) {
            for (String group : groups) {
                jGenerator.writeString(group);
            }
        }
        jGenerator.writeEndArray();

        // The media object is left out when there is no media or its type is UNKNOWN. Inside it,
        // each field is written only when non-empty, so the server never receives empty strings,
        // and the request id goes under the key "id".
        if (shareStreamItem.getMedia() != null && shareStreamItem.getMedia().getMediaType() != Media.MediaType.UNKNOWN) {
            final Media media = shareStreamItem.getMedia();
            jGenerator.writeObjectFieldStart("media");
            if (!TextUtils.isEmpty(media.getFilename()))
                jGenerator.writeStringField("filename", media.getFilename());
            if (!TextUtils.isEmpty(media.getType()))
                jGenerator.writeStringField("type", media.getType());
            if (!TextUtils.isEmpty(media.getUrl()))
                jGenerator.writeStringField("url", media.getUrl());
            if (!TextUtils.isEmpty(media.getRequestId()))
                jGenerator.writeStringField("id", media.getRequestId());
            if (!TextUtils.isEmpty(media.getTitle()))
                jGenerator.writeStringField("title", media.getTitle());
            if (!TextUtils.isEmpty(media.getDescription()))
                jGenerator.writeStringField("description", media.getDescription());
            if (!TextUtils.isEmpty(media.getThumbnail()))
                jGenerator.writeStringField("thumbnail", media.getThumbnail());
            if (!TextUtils.isEmpty(media.getHref()))
                jGenerator.writeStringField("href", media.getHref());
            if (!TextUtils.isEmpty(media.getSrc()))
                jGenerator.writeStringField("src", media.getSrc());
            jGenerator.writeEndObject();
        }
        jGenerator.writeEndObject();
        // close() flushes the generator's buffered output into baos, so reading toByteArray before
        // this point could give partial JSON.
        jGenerator.close();

        final byte[] postData = baos.toByteArray();
        dataRequestModel.setPostDataBytes(postData);
        dataRequestModel.setContentType("application/json");
        // A POST instance gets no response handler and is not a course fetch, so any items it
        // saves are written with the flag true.
        final ShareStreamFetcher df = new ShareStreamFetcher(context, baseUri, dataRequestModel, null, false);
        df.setAuthenticateViaManhattanHeader(authToken);
        return df;
    }

    /**
     * Mirrors the list envelope {"data":[...]}, while PostResponse mirrors the single-item
     * envelope {"data":{...}}.
     */
    private static class Response {
        public ArrayList<ShareStreamItem> data;
    }

    private static class PostResponse {
        public ShareStreamItem data;
    }

    public ShareStreamFetcher( Context context, Uri baseUri, DataRequestModel dataRequestModel, AsyncFetcher.ResponseHandler<ArrayList<ShareStreamItem>> responseHandler, boolean isCourseFetcher ) {
        super(context, baseUri, dataRequestModel, responseHandler);
        this.isCourseFetcher = isCourseFetcher;
    }

    @Override
    protected ArrayList<ShareStreamItem> processData( BufferedInputStream istream ) throws Exception {
        // Each parse registers the User deserializer on the mapper returned by getObjectMapper
        // before reading.
        final SimpleModule module = new SimpleModule("ShareModule").addDeserializer(User.class, new ManhattanUserDeserializer());
        final ObjectMapper om = getObjectMapper();
        om.registerModule(module);

        final ArrayList<ShareStreamItem> data;
        // A POST reply holds one item, which is wrapped in a one-element list so both paths return
        // the same type. If data is missing from the reply, that list holds a single null.
        if (mDataRequestModel.requestType == DataRequestModel.RequestType.POST) {
            final PostResponse response = om.readValue(istream, PostResponse.class);
            data = new ArrayList<>(1);
            data.add(response.data);
        } else {
            final Response response = om.readValue(istream, Response.class);
            // The list is returned as parsed and is null when the envelope has no data, which
            // onSaveData checks for.
            data = response.data;
        }
        return data;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData( Uri saveUri ) {
        final DataResponseModel<ArrayList<ShareStreamItem>> response = getResponse();
        final ArrayList<ContentProviderOperation> cpos;
        // A null response or null data yields a null operation list, so nothing is saved.
        if (response == null || response.data == null) {
            cpos = null;
        } else {
            // Inserts go to the sync-converted item and user URIs. The saveUri argument is not
            // used.
            final Uri syncUri = UriUtil.convertToSyncUri(ShareStreamItem.ShareStreamItemContract.CONTENT_URI);
            final Uri userUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
            final ArrayList<ShareStreamItem> data = response.data;
            final int size = data.size();
            cpos = new ArrayList<>(size);

            final HashMap<String, User> authorHash = new HashMap<>();
            for (final ShareStreamItem shareItem : data) {
                cpos.add(ContentProviderOperation.newInsert(syncUri).withValues(ShareStreamItem.ShareStreamItemContract.getContentValues(shareItem, !isCourseFetcher)).build());
                final String authorId = shareItem.getAuthor() != null ? shareItem.getAuthor().getAffinityId() : null;
                // An author is kept only when it is non-null, has an id above -1, has a non-empty
                // affinity id and was not seen before. Keying the map by affinity id removes
                // duplicates.
                if (shareItem.getAuthor() != null && shareItem.getAuthor().getId() > -1L && !TextUtils.isEmpty(authorId) && !authorHash.containsKey(authorId)) {
                    authorHash.put(shareItem.getAuthor().getAffinityId(), shareItem.getAuthor());
                }
                // This runs once per item and appends save operations for every author collected
                // so far. For items by authors A then B, the list becomes item1, ops(A), item2,
                // ops(A,B).
                cpos.addAll(User.UserContract.saveUsersOperations(new ArrayList<User>(authorHash.values()), userUri, getContext()));
            }
        }
        return cpos;
    }

    @SuppressWarnings( "unchecked" )
    public static void saveResults( ContentResolver cr, final ArrayList<ShareStreamItem> data, boolean isCourseFetcher, Context context ) {
        final Uri syncUri = UriUtil.convertToSyncUri(ShareStreamItem.ShareStreamItemContract.CONTENT_URI);
        final Uri userUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
        final int size = data.size();
        final ArrayList<ContentProviderOperation> cpos = new ArrayList<>(size * 2);
        final HashMap<String, User> authorHash = new HashMap<>();
        for (final ShareStreamItem shareItem : data) {
            cpos.add(ContentProviderOperation.newInsert(syncUri).withValues(ShareStreamItem.ShareStreamItemContract.getContentValues(shareItem, !isCourseFetcher)).build());
            final User author = shareItem.getAuthor();
            final String authorId = author != null ? author.getAffinityId() : null;
            if (author != null && author.getId() > -1L && !TextUtils.isEmpty(authorId) && !authorHash.containsKey(authorId)) {
                User.UserContract.getContentValues(author);
                authorHash.put(authorId, author);
                cpos.addAll(User.UserContract.saveUsersOperations(new ArrayList<User>(authorHash.values()), userUri, context));
            }
        }
        // Failures of the batch are only logged, and the caller gets no signal.
        try {
            cr.applyBatch("com.lanrenix.authority", cpos);
        } catch (RemoteException e) {
            Timber.e(e.getMessage());
        } catch (OperationApplicationException e) {
            Timber.e(e.getMessage());
        }
    }

}
