/*
 * Holds the object of an activity stream entry (reference and plain ids, course id, title,
 * summary, type, response depth and grading fields) and maps it to and from the
 * ActivityStreamObject table. The nested contract defines the schema, URI and MIME types.
 * getContentValues writes an object into a caller-supplied ContentValues, and fromCursor reads one
 * back by column name, including from the item join. Rows are unique on reference id together with
 * course id, and selectionForCourse builds the filter for a single course.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.util.List;

public class ActivityStreamObject {
    private String referenceId;
    /**
     * Stored as INTEGER and read with getLong; together with the reference id it forms the table's
     * unique key.
     */
    private long courseId;
    private String id;
    private String summary;
    private String title;
    private String objectType;
    private String letterGrade;
    private String pointsAchieved;
    /**
     * Not among the table's columns, so getContentValues does not write it and fromCursor leaves
     * it null.
     */
    private List<String> attachments;
    private int responseDepth;

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getLetterGrade() {
        return letterGrade;
    }

    public void setLetterGrade(String letterGrade) {
        this.letterGrade = letterGrade;
    }

    public String getPointsAchieved() {
        return pointsAchieved;
    }

    public void setPointsAchieved(String pointsAchieved) {
        this.pointsAchieved = pointsAchieved;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public int getResponseDepth() {
        return responseDepth;
    }

    public void setResponseDepth(int responseDepth) {
        this.responseDepth = responseDepth;
    }

    public boolean isGrade() {
        // Null-safe and case-sensitive: only the exact text grade gives true, so Grade or a null
        // type give false.
        return objectType != null && objectType.equals("grade");
    }

    public static class ActivityStreamObjectContract implements BaseColumns, ActivityStreamObjectColumns {
        public static final String TABLE_NAME = "ActivityStreamObject";
        public static final String CONTENT_PATH = "activityStreamObject";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;
        /**
         * Projection of this table alone, including its own _ID.
         */
        public static final String[] ALL_COLUMNS = {_ID
                , OBJECT_REFERENCE_ID
                , OBJECT_COURSE_ID
                , OBJECT_ID
                , OBJECT_TITLE
                , OBJECT_SUMMARY
                , OBJECT_OBJECT_TYPE
                , OBJECT_RESPONSE_DEPTH
                , OBJECT_LETTER_GRADE
                , OBJECT_POINTS_ACHIEVED
        };

        // @formatter:off
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OBJECT_REFERENCE_ID + " STRING, "
                + OBJECT_COURSE_ID + " INTEGER, "
                + OBJECT_ID + " STRING, "
                + OBJECT_TITLE + " STRING, "
                + OBJECT_SUMMARY + " STRING, "
                + OBJECT_OBJECT_TYPE + " STRING, "
                + OBJECT_RESPONSE_DEPTH + " INTEGER, "
                + OBJECT_LETTER_GRADE + " STRING, "
                + OBJECT_POINTS_ACHIEVED + " STRING, "
                + "UNIQUE(" + OBJECT_REFERENCE_ID + "," + OBJECT_COURSE_ID + ")ON CONFLICT REPLACE"
                + ")";
        // @formatter:on

        public static ContentValues getContentValues(ActivityStreamObject obj, ContentValues cv) {
            // Overwrites these nine keys in cv and returns the same instance; other keys already
            // in cv stay. The table declares UNIQUE(objectReferenceId, objectCourseId) ON CONFLICT
            // REPLACE, so inserting an object with an existing pair replaces the old row, and the
            // replacement gets a new _ID.
            cv.put(OBJECT_REFERENCE_ID, obj.referenceId);
            cv.put(OBJECT_COURSE_ID, obj.courseId);
            cv.put(OBJECT_ID, obj.id);
            cv.put(OBJECT_TITLE, obj.title);
            cv.put(OBJECT_SUMMARY, obj.summary);
            cv.put(OBJECT_OBJECT_TYPE, obj.objectType);
            cv.put(OBJECT_RESPONSE_DEPTH, obj.responseDepth);
            cv.put(OBJECT_LETTER_GRADE, obj.letterGrade);
            cv.put(OBJECT_POINTS_ACHIEVED, obj.pointsAchieved);
            return cv;
        }

        public static ActivityStreamObject fromCursor(Cursor cursor) {
            ActivityStreamObject asObject = new ActivityStreamObject();
            // Reads each column by name, so this works on this table's own cursor and on the
            // joined item cursor alike.
            asObject.referenceId = cursor.getString(cursor.getColumnIndex(OBJECT_REFERENCE_ID));
            asObject.courseId = cursor.getLong(cursor.getColumnIndex(OBJECT_COURSE_ID));
            asObject.id = cursor.getString(cursor.getColumnIndex(OBJECT_ID));
            asObject.title = cursor.getString(cursor.getColumnIndex(OBJECT_TITLE));
            asObject.summary = cursor.getString(cursor.getColumnIndex(OBJECT_SUMMARY));
            asObject.objectType = cursor.getString(cursor.getColumnIndex(OBJECT_OBJECT_TYPE));
            asObject.responseDepth = cursor.getInt(cursor.getColumnIndex(OBJECT_RESPONSE_DEPTH));
            asObject.letterGrade = cursor.getString(cursor.getColumnIndex(OBJECT_LETTER_GRADE));
            asObject.pointsAchieved = cursor.getString(cursor.getColumnIndex(OBJECT_POINTS_ACHIEVED));
            return asObject;
        }

        /**
         * @param courseId long
         * @return selection string to use to grab all objects for this courseId
         */
        public static String selectionForCourse(long courseId) {
            // Builds a literal filter such as objectCourseId = 42 for courseId 42; a long needs no
            // quoting and no selection arguments.
            return OBJECT_COURSE_ID + " = " + courseId;
        }
    }

    public interface ActivityStreamObjectColumns {
        String OBJECT_REFERENCE_ID = "objectReferenceId";
        String OBJECT_COURSE_ID = "objectCourseId";
        String OBJECT_ID = "objectObjectId";
        String OBJECT_TITLE = "objectTitle";
        String OBJECT_SUMMARY = "objectSummary";
        String OBJECT_OBJECT_TYPE = "objectObjectType";
        String OBJECT_RESPONSE_DEPTH = "objectResponseDepth";
        String OBJECT_LETTER_GRADE = "objectLetterGrade";
        String OBJECT_POINTS_ACHIEVED = "objectPointsAchieved";
    }

}
