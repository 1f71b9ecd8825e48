/*
 * Fetches one user's grade for a single gradebook item in a course and saves it as one insert.
 * newInstance builds the URL from the user, course and item ids and sets header authentication.
 * The constructor parses the course and item ids to longs, which onSaveData writes with the grade.
 * processData uses its own ObjectMapper that ignores unknown fields and reads a JSON object with a
 * grade field.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.Grade;
import com.dratetia.api.util.APIUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Gets the grade of the specified user for a gradebook item in a course
 */
public class GradeFetcher extends PearsonDataFetcher<Grade> {

    /**
     * Course id
     */
    private final long mCourseId;
    /**
     * Gradebook item id
     */
    private final long mGradebookItemId;

    public static GradeFetcher newInstance(Context context, Uri authority, String authToken, String userId, String courseId, String gradebookItemId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getGradeForGradebookItem(userId, courseId, gradebookItemId));
        GradeFetcher fetcher = new GradeFetcher(context, authority, requestModel, userId, courseId, gradebookItemId);
        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    /**
     * userId is used only by newInstance for the URL and is not stored here; parsing throws
     * NumberFormatException for a non-numeric course or item id.
     */
    public GradeFetcher(Context context, Uri authority, DataRequestModel requestModel, String userId, String courseId, String gradebookItemId) {
        super(context, authority, requestModel, null);
        mCourseId = Long.parseLong(courseId);
        mGradebookItemId = Long.parseLong(gradebookItemId);
    }

    @Override
    public Grade processData(BufferedInputStream inputStream) throws Exception {
        // A fresh mapper on each call, configured to ignore unknown properties, instead of the one
        // from getObjectMapper.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Response response = mapper.readValue(inputStream, Response.class);
        return response.grade;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        Timber.d("Saving Grade Data");
        DataResponseModel<Grade> response = getResponse();
        // A reply without a grade field gives null data, and null means no operations.
        if (response.data == null) {
            return null;
        }
        Grade grade = response.data;
        // The row is tied to the course and gradebook item ids given at construction, not to any
        // id in the reply.
        ContentProviderOperation cpo = ContentProviderOperation.newInsert(syncUri).withValues(
                Grade.GradeContract.getContentValues(grade, mCourseId, mGradebookItemId)).build();
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>(Arrays.asList(cpo));
        return cpos;
    }

    /**
     * Response
     */
    private static class Response {
        /**
         * Only the grade field of the reply object is read.
         */
        public Grade grade;
    }
}
