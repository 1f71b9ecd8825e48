/*
 * Fetches the exams of one course and turns each exam into an insert against the sync URI, tagged
 * with the course id. newInstance builds the request from the course exams URL and sets header
 * authentication. processData parses a JSON object with an exams array using the base class
 * mapper, and onSaveData reads the parsed list back through getResponse.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.Exam;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class ExamFetcher extends PearsonDataFetcher<ArrayList<Exam>>{
    /**
     * Course id written into each exam row; it is parsed once in newInstance, so a non-numeric
     * string fails there.
     */
    long mCourseId;

    public static ExamFetcher newInstance(Context context, Uri authority, String authToken, String courseId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getExamsForCourseURL(courseId));
        ExamFetcher fetcher = new ExamFetcher(context, authority, requestModel, null, Long.parseLong(courseId));
        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    public ExamFetcher(Context context, Uri authority, DataRequestModel requestModel,
                       AsyncFetcher.ResponseHandler<ArrayList<Exam>> responseHandler, Long courseId) {
        super(context, authority, requestModel, responseHandler);
        // courseId is a boxed Long unboxed into the field, so passing null throws
        // NullPointerException.
        this.mCourseId = courseId;
    }

    @Override
    protected ArrayList<Exam> processData(BufferedInputStream inputStream) throws Exception {
        // Uses the mapper from getObjectMapper rather than a new one, so its configuration decides
        // how unknown fields are handled.
        ObjectMapper mapper = getObjectMapper();
        Response response = mapper.readValue(inputStream, Response.class);
        return response.exams;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<ArrayList<Exam>> responseModel = getResponse();

        if (responseModel != null && responseModel.data != null) {
            ArrayList<Exam> exams = responseModel.data;
            // One insert per exam; an empty list yields an empty operation list, while missing
            // data yields null.
            cpos = new ArrayList<>(exams.size());
            for (Exam exam : exams) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(syncUri);
                ContentValues contentValues = Exam.ExamContract.getContentValues(exam, mCourseId);
                builder.withValues(contentValues);
                cpos.add(builder.build());
            }
        }
        return cpos;
    }

    private static class Response {
        public ArrayList<Exam> exams;
    }
}
