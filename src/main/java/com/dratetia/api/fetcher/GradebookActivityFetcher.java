/*
 * Reads a user's gradebook activity stream for a course, turns each stream item into a Grade keyed
 * by its gradebook item id, then saves all of them as inserts. processData parses a JSON object
 * with an activityStream field and builds each Grade from the item's points, letter grade, object
 * id and posted time. onSaveData writes the map under a grades URI built from the user and course
 * ids, converted to its sync form, passing each map key as the gradebook item id.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.ActivityStream;
import com.dratetia.api.data.ActivityStreamItem;
import com.dratetia.api.data.Grade;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Gets an Activity Stream for the specified user and course
 * Assumes this to be a gradebook activity stream!
 */
public class GradebookActivityFetcher extends PearsonDataFetcher<Map<Long, Grade>> {
    /**
     * Course id
     */
    private final long mCourseId;
    /**
     * User id
     */
    private final long mUserId;

    public static GradebookActivityFetcher newInstance(Context context, Uri authority, String authToken, String userId, String courseId) {
        DataRequestModel requestModel = new DataRequestModel(APIUtil.getGradebookActivityStreamURLForUserAndCourse(userId,courseId));
        GradebookActivityFetcher fetcher = new GradebookActivityFetcher(context, authority, requestModel, userId, courseId);
        fetcher.setAuthenticateViaHeader(authToken);
        return fetcher;
    }

    /**
     * Both ids are parsed once here; mUserId is used only to build the grades URI on save.
     */
    public GradebookActivityFetcher(Context context, Uri authority, DataRequestModel requestModel, String userId, String courseId) {
        super(context, authority, requestModel, null);
        mUserId = Long.parseLong(userId);
        mCourseId = Long.parseLong(courseId);
    }

    @Override
    public Map<Long, Grade> processData(BufferedInputStream inputStream) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Response response = mapper.readValue(inputStream, Response.class);
        ActivityStream activityStream = response.activityStream;

        ArrayList<ActivityStreamItem> activityStreamItems = activityStream.getItems();

        // Sized to the item count, but the map can end smaller: items sharing a reference id
        // overwrite each other and the last one wins.
        HashMap<Long, Grade> gradesByGradeItem = new HashMap<>(activityStreamItems.size());
        Grade grade;
        Calendar calendar;
        for (ActivityStreamItem item : activityStream.getItems()) {
            calendar = GregorianCalendar.getInstance();
            // getPostedTimeLong is used as epoch milliseconds and becomes the grade's updated
            // date, in a calendar for the default time zone.
            calendar.setTimeInMillis(item.getPostedTimeLong());
            grade = new Grade();
            // Float.parseFloat throws for a null or non-numeric points string, which fails the
            // whole parse rather than skipping the item.
            grade.setPoints(Float.parseFloat(item.getObject().getPointsAchieved()));
            grade.setLetterGrade(item.getObject().getLetterGrade());
            // The grade id is the last path segment of the object id URI; an id ending in
            // /grades/42 gives 42.
            grade.setId(Long.parseLong(Uri.parse(item.getObject().getId()).getLastPathSegment()));
            grade.setUpdatedDate(calendar);
            // The key is the object's reference id, which onSaveData later passes as the gradebook
            // item id.
            gradesByGradeItem.put(Long.parseLong(item.getObject().getReferenceId()), grade);
        }
        return gradesByGradeItem;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri syncUri) {
        Timber.d("Saving Grade Activity");
        DataResponseModel<Map<Long, Grade>> response = getResponse();
        Map<Long, Grade> gradesByGradeItem = response.data;

        // Rows go to a URI scoped to this user and course instead of the syncUri passed in.
        Uri gradesUri = Grade.GradeContract.buildContentUri(mUserId, mCourseId);
        gradesUri = UriUtil.convertToSyncUri(gradesUri);

        // One insert per map entry, so one per distinct reference id.
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>(gradesByGradeItem.size());
        for (Map.Entry<Long, Grade> entry : gradesByGradeItem.entrySet()) {
            cpos.add(
                    ContentProviderOperation.newInsert(gradesUri).withValues(
                            Grade.GradeContract.getContentValues(entry.getValue(), mCourseId, entry.getKey())).build());
        }
        return cpos;
    }

    /**
     * Response
     */
    private static class Response {
        /**
         * Only the activityStream field of the reply object is read.
         */
        public ActivityStream activityStream;
    }
}
