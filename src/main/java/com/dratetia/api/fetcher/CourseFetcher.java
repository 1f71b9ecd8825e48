package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.Course;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

/**
 * A subclass of {@link PearsonDataFetcher} for fetching and saving an array of {@link Course} objects.
 * This class does not add any member variables to the base class.
 *
 * @see PearsonDataFetcher
 * @see AsyncFetcher
 * @see DataFetcher
 * @see ResponseHandler
 * @see PearsonDataFetcher
 * @see DataResponseModel
 * @see DataRequestModel
 */
public class CourseFetcher extends PearsonDataFetcher<ArrayList<Course>>{

    /**
     * Creates a new CourseFetcher that loads and saves the current user's courses
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param authToken AuthToken required for authenticating the request
     * @param responseHandler The handler used to deliver data back to it's sender
     * @return A CourseFetcher for the current user's courses
     */
    public static CourseFetcher newInstance(Context context, Uri saveUri, String authToken,
                                            AsyncFetcher.ResponseHandler<ArrayList<Course>> responseHandler) {

        // Authenticates with the Manhattan header variant, unlike the other fetchers in this
        // package, which call setAuthenticateViaHeader.
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getMyCoursesUrl());
        CourseFetcher courseFetcher = new CourseFetcher(context, saveUri, requestModel, responseHandler);
        courseFetcher.setAuthenticateViaManhattanHeader(authToken);
        return courseFetcher;
    }

    /**
     * Creates a new CourseFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param requestModel The request model class that encapsulates the URI being loaded
     * @param responseHandler The handler used to deliver data back to it's sender
     */
    public CourseFetcher(Context context, Uri saveUri, DataRequestModel requestModel,
                         AsyncFetcher.ResponseHandler<ArrayList<Course>> responseHandler ) {

        super(context, saveUri, requestModel, responseHandler);
    }

    @Override
    public ArrayList<Course> processData(BufferedInputStream inputStream) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The course list is read from the top-level "data" field, and other fields are ignored.
        Response response = mapper.readValue(inputStream, Response.class);
        return response.data;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<ArrayList<Course>> response = getResponse();
        if(response != null) {
            ArrayList<Course> courses = response.data;

            // Capacity covers one insert per course plus the delete.
            cpos = new ArrayList<ContentProviderOperation>(response.data.size() + 1);
            // Clears every row at saveUri first so that courses no longer returned disappear. It
            // must stay first in the batch, or it would remove the inserts.
            ContentProviderOperation deletePreviousCourses = ContentProviderOperation.newDelete(saveUri).build();
            cpos.add(deletePreviousCourses);

            for(Course course : courses) {
                ContentValues contentValues = Course.CourseContract.getContentValues(course);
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

        public ArrayList<Course> data;
    }
}
