/*
 * Holds the target of an activity stream entry (reference id, course id, id, title, type and
 * points possible) and maps it to and from the ActivityStreamTarget table. The contract supplies
 * the schema, URI and MIME types. getContentValues fills a caller-supplied ContentValues, and
 * fromCursor reads one back by column name. fromCursor also serves the item join, where targets
 * are matched on reference id.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

public class ActivityStreamTarget {
    private String referenceId;
    /**
     * Stored as INTEGER and read back with getLong.
     */
    private long courseId;
    private String id;
    private String title;
    private String objectType;
    /**
     * Stored as INTEGER and read back with getInt.
     */
    private int pointsPossible;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getPointsPossible() {
        return pointsPossible;
    }

    public void setPointsPossible(int pointsPossible) {
        this.pointsPossible = pointsPossible;
    }

    /**
     * Unlike the object table, the reference id alone is UNIQUE here and there is no ON CONFLICT
     * clause. Under SQLite's default handling, a plain insert of an existing reference id
     * therefore fails instead of replacing the row.
     */
    public static class ActivityStreamTargetContract implements BaseColumns, ActivityStreamTargetColumns {
        public static final String TABLE_NAME = "ActivityStreamTarget";
        public static final String CONTENT_PATH = "activityStreamTarget";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;
        public static final String[] ALL_COLUMNS = {_ID
                , TARGET_REFERENCE_ID
                , TARGET_COURSE_ID
                , TARGET_ID
                , TARGET_TITLE
                , TARGET_OBJECT_TYPE
                , TARGET_POINTS_POSSIBLE
        };

        // @formatter:off
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TARGET_REFERENCE_ID + " STRING UNIQUE, "
                + TARGET_COURSE_ID + " INTEGER, "
                + TARGET_ID + " STRING, "
                + TARGET_TITLE + " STRING, "
                + TARGET_OBJECT_TYPE + " STRING, "
                + TARGET_POINTS_POSSIBLE + " INTEGER"
                + " )";
        // @formatter:on

        public static ContentValues getContentValues(ActivityStreamTarget ast, ContentValues cv) {
            // Writes all six fields into cv, overwriting those keys and leaving any others in
            // place, and returns the same instance. _ID is left for the database to assign.
            cv.put(TARGET_REFERENCE_ID, ast.referenceId);
            cv.put(TARGET_COURSE_ID, ast.courseId);
            cv.put(TARGET_ID, ast.id);
            cv.put(TARGET_TITLE, ast.title);
            cv.put(TARGET_OBJECT_TYPE, ast.objectType);
            cv.put(TARGET_POINTS_POSSIBLE, ast.pointsPossible);
            return cv;
        }

        public static ActivityStreamTarget fromCursor(Cursor cursor) {
            ActivityStreamTarget ast = new ActivityStreamTarget();
            // Looks up columns by name, so the same method reads this table's cursor or the joined
            // item cursor.
            ast.referenceId = cursor.getString(cursor.getColumnIndex(TARGET_REFERENCE_ID));
            ast.courseId = cursor.getLong(cursor.getColumnIndex(TARGET_COURSE_ID));
            ast.id = cursor.getString(cursor.getColumnIndex(TARGET_ID));
            ast.title = cursor.getString(cursor.getColumnIndex(TARGET_TITLE));
            ast.objectType = cursor.getString(cursor.getColumnIndex(TARGET_OBJECT_TYPE));
            ast.pointsPossible = cursor.getInt(cursor.getColumnIndex(TARGET_POINTS_POSSIBLE));
            return ast;
        }
    }

    public interface ActivityStreamTargetColumns {
        String TARGET_REFERENCE_ID = "targetReferenceId";
        String TARGET_COURSE_ID = "targetCourseId";
        String TARGET_ID = "targetId";
        String TARGET_TITLE = "targetTitle";
        String TARGET_OBJECT_TYPE = "targetObjectType";
        String TARGET_POINTS_POSSIBLE = "targetPointsPossible";
    }

}
