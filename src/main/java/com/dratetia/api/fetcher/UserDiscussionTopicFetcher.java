/*
 * Fetches the discussion topics of one course and turns each into an insert that records that
 * course id. The factory builds the course-specific URL, sets header authentication, and stores
 * the parsed course id. processData maps the JSON "userTopics" array, and onSaveData builds one
 * insert per topic from the stored response.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.data.UserDiscussionTopic;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class UserDiscussionTopicFetcher extends PearsonDataFetcher<ArrayList<UserDiscussionTopic>> {

    /**
     * Set only by the factory; a fetcher built directly through the constructor keeps 0 here.
     */
    long mCourseId;

    /**
     * Init discussion topics url for a course
     */
    public static UserDiscussionTopicFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<UserDiscussionTopic>> responseHandler, String courseId) {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getDiscussionTopicsForCourseURL(courseId));
        final UserDiscussionTopicFetcher userDiscussionTopicFetcher = new UserDiscussionTopicFetcher(context, uri, dataRequestModel, responseHandler);
        userDiscussionTopicFetcher.setAuthenticateViaHeader(authToken);
        // Long.parseLong throws NumberFormatException for a non-numeric id, after the URL has
        // already been built from it.
        userDiscussionTopicFetcher.mCourseId = Long.parseLong(courseId);
        return userDiscussionTopicFetcher;
    }

    public UserDiscussionTopicFetcher(Context context, Uri injectUri, DataRequestModel dataRequestModel, AsyncFetcher.ResponseHandler<ArrayList<UserDiscussionTopic>> responseHandler) {
        super(context, injectUri, dataRequestModel, responseHandler);
    }

    @Override
    protected ArrayList<UserDiscussionTopic> processData(BufferedInputStream stream) throws Exception {
        final Response response = getObjectMapper().readValue(stream, Response.class);
        // Null when the reply has no "userTopics" field.
        return response.userTopics;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        Timber.d("Saving DiscussionsTopics");
        final DataResponseModel<ArrayList<UserDiscussionTopic>> response = getResponse();

        final ArrayList<ContentProviderOperation> cpos;
        if (response != null && response.data != null) {
            final ArrayList<UserDiscussionTopic> items = response.data;
            final int size = items.size();
            cpos = new ArrayList<>(size);
            for (UserDiscussionTopic item : items) {

                // Unlike the other fetchers, this one inserts into the saveUri passed in, adding
                // mCourseId to every row's values; every topic is kept, with no field checked.
                final ContentProviderOperation contentProviderOperation =
                        ContentProviderOperation.newInsert(saveUri).withValues(UserDiscussionTopic.UserDiscussionTopicContract.getContentValues(item, mCourseId)).build();
                cpos.add(contentProviderOperation);
            }
        } else {
            // Missing response or data yields null, not an empty list.
            cpos = null;
        }
        return cpos;
    }

    private static class Response {
        public ArrayList<UserDiscussionTopic> userTopics;
    }
}
