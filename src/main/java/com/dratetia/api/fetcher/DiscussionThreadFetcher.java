package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.data.DiscussionThread;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

/**
 * A subclass of {@link PearsonDataFetcher} for fetching and saving a set of discussion thread objects
 * <p/>
 * In addition to the base member variables, this class stores the courseId for use when
 * saving the data to the DB.
 *
 * @see PearsonDataFetcher
 * @see AsyncFetcher
 * @see DataFetcher
 * @see PearsonDataFetcher
 * @see DataResponseModel
 * @see DataRequestModel
 */
public class DiscussionThreadFetcher extends PearsonDataFetcher<ArrayList<DiscussionThread>>{

    /**
     * Set by the factories after construction. A fetcher built with the constructor directly keeps
     * 0 and tags its threads with course id 0.
     */
    private long mCourseId;

    /**
     * Creates and initializes a new DiscussionThreadFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param authToken AuthToken required for authenticating the request
     * @param responseHandler The handler used to deliver data back to it's sender
     * @param courseId The course ID the threads are to be collected for
     * @return A DiscussionThreadFetcher that loads and saves for the course specified by <code>courseId</code>
     */
    public static DiscussionThreadFetcher newInstance(Context context, Uri saveUri, String authToken,
                                              AsyncFetcher.ResponseHandler<ArrayList<DiscussionThread>> responseHandler,
                                              String courseId) {

        // courseId must parse as a long. The parse comes after the request is built, but a bad id
        // still throws NumberFormatException before the fetcher is returned.
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getDiscussionThreadsForCourseURL(courseId));
        DiscussionThreadFetcher discussionThreadFetcher = new DiscussionThreadFetcher(context, saveUri, requestModel, responseHandler);
        discussionThreadFetcher.setAuthenticateViaHeader(authToken);
        discussionThreadFetcher.mCourseId = Long.parseLong(courseId);
        return discussionThreadFetcher;
    }

    /**
     * Creates and initializes a new DiscussionThreadFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param authToken AuthToken required for authenticating the request
     * @param responseHandler The handler used to deliver data back to it's sender
     * @param courseId The course ID the discussion thread belongs to
     * @param discussionThreadId The discussion thread ID to be loaded from the specified course
     * @return A DiscussionThreadFetcher that loads and saves for the discussion thread specified by
     * <code>discussionThreadId</code> in the course specified by <code>courseId</code>
     */
    public static DiscussionThreadFetcher newInstance(Context context, Uri saveUri, String authToken,
                                              AsyncFetcher.ResponseHandler<ArrayList<DiscussionThread>> responseHandler,
                                              String courseId, String discussionThreadId) {

        // Fetches one thread by id but still yields a list, because the response uses the same
        // threadedDiscussions wrapper.
        DataRequestModel requestModel = new DataRequestModel(
                APIUtil.getDiscussionThreadForCourseAndThreadIdURL(courseId, discussionThreadId));
        DiscussionThreadFetcher discussionThreadFetcher = new DiscussionThreadFetcher(context, saveUri, requestModel, responseHandler);
        discussionThreadFetcher.setAuthenticateViaHeader(authToken);
        discussionThreadFetcher.mCourseId = Long.parseLong(courseId);
        return discussionThreadFetcher;
    }

    /**
     * Creates and initializes a new DiscussionThreadFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param requestModel The request model class that encapsulates the URI being loaded
     * @param responseHandler The handler used to deliver data back to it's sender
     */
    public DiscussionThreadFetcher(Context context, Uri saveUri, DataRequestModel requestModel,
                                   AsyncFetcher.ResponseHandler<ArrayList<DiscussionThread>> responseHandler) {

        super(context, saveUri, requestModel, responseHandler);
    }

    @Override
    protected ArrayList<DiscussionThread> processData(BufferedInputStream inputStream) throws Exception {

        // Uses the base class mapper, so handling of unknown fields follows its configuration
        // rather than the local setup used by the other fetchers.
        Response response = getObjectMapper().readValue(inputStream, DiscussionThreadFetcher.Response.class);
        // Null if the field is absent, in which case onSaveData saves nothing.
        ArrayList<DiscussionThread> results = response.threadedDiscussions;
        return results;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<ArrayList<DiscussionThread>> response = getResponse();
        // Only inserts are added; no delete runs first, unlike in CourseFetcher.
        if(response != null && response.data != null) {
            int size = response.data.size();
            cpos = new ArrayList<ContentProviderOperation>(size);
            for (DiscussionThread dt : response.data) {

                ContentValues contentValues = DiscussionThread.DiscussionThreadContract.getContentValues(dt, mCourseId);
                ContentProviderOperation operation = ContentProviderOperation.newInsert(saveUri).withValues(contentValues).build();
                cpos.add(operation);
            }
        }
        return cpos;
    }

    /**
     * Wrapper matching the JSON response; Jackson fills the public field.
     */
    private static class Response {

        public ArrayList<DiscussionThread> threadedDiscussions;
    }
}
