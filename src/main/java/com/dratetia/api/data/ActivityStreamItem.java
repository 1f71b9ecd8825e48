/*
 * Models one activity stream entry, with an id, a posted time, a verb and links to an actor, an
 * object and a target, and maps it to the ActivityStreamItem table, which stores only the three
 * reference ids as links. Writing goes through getContentValues, while the actor, object and
 * target rows are written separately through their own contracts. Reading goes through
 * buildJoinQuery, which left-joins the three tables on those ids and sorts newest first.
 * fromCursor then rebuilds the item and delegates to the three nested fromCursor methods on the
 * same joined row. selectionForDaysAgo and the URI and QueryArgs helpers narrow what a query
 * returns.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

import java.util.Calendar;
import java.util.Date;

public class ActivityStreamItem implements Comparable<ActivityStreamItem> {
    private String id;
    /**
     * Epoch milliseconds; written as-is to the postedTime column and read back with getLong.
     */
    private long postedTime;
    private String verb;
    private ActivityStreamActor actor;
    private ActivityStreamObject object;
    private ActivityStreamTarget target;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Keeps only the instant in milliseconds, and the Calendar's time zone is not retained. A null
     * argument throws NullPointerException.
     */
    public void setPostedTime(Calendar postedTime) {
        this.postedTime = postedTime.getTimeInMillis();
    }

    public long getPostedTimeLong() {
        return postedTime;
    }

    public void setPostedTimeLong(long postedTime) {
        this.postedTime = postedTime;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public ActivityStreamActor getActor() {
        return actor;
    }

    public void setActor(ActivityStreamActor actor) {
        this.actor = actor;
    }

    public ActivityStreamObject getObject() {
        return object;
    }

    public void setObject(ActivityStreamObject object) {
        this.object = object;
    }

    public ActivityStreamTarget getTarget() {
        return target;
    }

    public void setTarget(ActivityStreamTarget target) {
        this.target = target;
    }

    /**
     * Override compareTo so we can order ActivityStreamItems (from newest to oldest)
     */

    @Override
    public int compareTo(ActivityStreamItem o) {
        // With this item at 2000 and o at 1000, postedTime < o.postedTime is false, so the result
        // is -1 and this item sorts ahead; equal times give 0. Comparing the values directly
        // instead of subtracting them avoids overflow when narrowing a long difference to int.
        return postedTime == o.postedTime ? 0 : (postedTime < o.postedTime ? 1 : -1);
    }

    /**
     * Holds the table schema, the join used to read items together with their actor, object and
     * target, and helpers for building queries against that join.
     */
    public static class ActivityStreamItemContract implements BaseColumns, ActivityStreamItemColumns {
        public static final String TABLE_NAME = "ActivityStreamItem";
        public static final String CONTENT_PATH = "activityStreamItem";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;
        /**
         * Projection of the item table alone, which holds only reference ids. fromCursor needs the
         * joined projection instead, because it also reads actor, object and target columns by
         * name.
         */
        public static final String[] ALL_COLUMNS = {_ID
                , ITEM_ID
                , ITEM_POSTED_TIME
                , ITEM_VERB
                , ITEM_ACTOR_REFERENCE_ID
                , ITEM_OBJECT_REFERENCE_ID
                , ITEM_TARGET_REFERENCE_ID
        };

        /**
         * Every column is qualified with its table. The item _ID is aliased back to _id so the
         * result has a single _id column, which Android cursor adapters look up by that name. The
         * _ID columns of the other three tables are left out.
         */
        public static final String[] ALL_COLUMNS_JOIN = {TABLE_NAME + "." + _ID + " AS " + _ID
                , TABLE_NAME + "." + ITEM_ID
                , TABLE_NAME + "." + ITEM_POSTED_TIME
                , TABLE_NAME + "." + ITEM_VERB
                , TABLE_NAME + "." + ITEM_ACTOR_REFERENCE_ID
                , TABLE_NAME + "." + ITEM_OBJECT_REFERENCE_ID
                , TABLE_NAME + "." + ITEM_TARGET_REFERENCE_ID
                // Actor columns
                , ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME + "." + ActivityStreamActor.ActivityStreamActorColumns.ACTOR_REFERENCE_ID
                , ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME + "." + ActivityStreamActor.ActivityStreamActorColumns.ACTOR_TITLE
                , ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME + "." + ActivityStreamActor.ActivityStreamActorColumns.ACTOR_ROLE
                , ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME + "." + ActivityStreamActor.ActivityStreamActorColumns.ACTOR_OBJECT_TYPE
                // Object columns
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_REFERENCE_ID
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_COURSE_ID
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_ID
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_TITLE
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_SUMMARY
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_OBJECT_TYPE
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_RESPONSE_DEPTH
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_LETTER_GRADE
                , ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_POINTS_ACHIEVED
                // Target columns
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_REFERENCE_ID
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_COURSE_ID
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_ID
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_TITLE
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_OBJECT_TYPE
                , ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_POINTS_POSSIBLE};

        // Default sort for Course Activity Stream query

        private static final String DEFAULT_SORT = ITEM_POSTED_TIME + " DESC";

        // Number of days back from today for which items are shown

        public static final Integer DEFAULT_DAYS_AGO_TO_SHOW = 45;

        // @formatter:off
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ITEM_ID + " STRING, "
                + ITEM_POSTED_TIME + " DATETIME, "
                + ITEM_VERB + " STRING, "
                + ITEM_ACTOR_REFERENCE_ID + " STRING, "
                + ITEM_OBJECT_REFERENCE_ID + " STRING, "
                + ITEM_TARGET_REFERENCE_ID + " STRING, "
                + "UNIQUE(" + ITEM_ID + "," + ITEM_OBJECT_REFERENCE_ID + ")ON CONFLICT REPLACE"
                + ")";

        // item table joined with the actor, object and target tables
        private static final String JOIN_TABLES = ActivityStreamItemContract.TABLE_NAME
                + " LEFT OUTER JOIN "
                + ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME
                + " ON (" + TABLE_NAME + "." + ITEM_ACTOR_REFERENCE_ID + " = " +
                ActivityStreamActor.ActivityStreamActorContract.TABLE_NAME + "." + ActivityStreamActor.ActivityStreamActorColumns.ACTOR_REFERENCE_ID + ")"
                + " LEFT OUTER JOIN "
                + ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME
                + " ON (" + TABLE_NAME + "." + ITEM_OBJECT_REFERENCE_ID + " = " +
                ActivityStreamObject.ActivityStreamObjectContract.TABLE_NAME + "." + ActivityStreamObject.ActivityStreamObjectColumns.OBJECT_REFERENCE_ID + ")"
                + " LEFT OUTER JOIN "
                + ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME
                + " ON (" + TABLE_NAME + "." + ITEM_TARGET_REFERENCE_ID + " = " +
                ActivityStreamTarget.ActivityStreamTargetContract.TABLE_NAME + "." + ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_REFERENCE_ID + ")";
        // @formatter:on

        /**
         * @return Uri
         */
        public static Uri contentUriForUserAndCourse(String userId, String courseId) {
            // For userId u1 and courseId c9, the result is CONTENT_URI followed by
            // ?actorReferenceId=u1&targetReferenceId=c9, with the values percent-encoded by
            // Uri.Builder.
            return CONTENT_URI.buildUpon().appendQueryParameter(ActivityStreamActor.ActivityStreamActorColumns.ACTOR_REFERENCE_ID, userId).appendQueryParameter(ActivityStreamTarget.ActivityStreamTargetColumns.TARGET_REFERENCE_ID, courseId).build();
        }

        /**
         * contentValues from ActivityStreamItem
         *
         * @param activityStreamItem
         * @return ContentValues
         */
        public static ContentValues getContentValues(ActivityStreamItem activityStreamItem) {
            // Builds a fresh ContentValues with no _ID, so the database assigns one. The table's
            // UNIQUE(itemId, itemObjectReferenceId) ON CONFLICT REPLACE clause means that
            // inserting an item whose id and object reference id already exist replaces that row
            // instead of failing.
            ContentValues cv = new ContentValues();
            cv.put(ITEM_ID, activityStreamItem.id);
            cv.put(ITEM_POSTED_TIME, activityStreamItem.postedTime);
            cv.put(ITEM_VERB, activityStreamItem.verb);
            // Only the reference ids of the linked actor, object and target are stored here, and
            // their other fields must be written to their own tables. Actor, object and target
            // must all be non-null, or these calls throw NullPointerException.
            cv.put(ITEM_ACTOR_REFERENCE_ID, activityStreamItem.actor.getReferenceId());
            cv.put(ITEM_OBJECT_REFERENCE_ID, activityStreamItem.object.getReferenceId());
            cv.put(ITEM_TARGET_REFERENCE_ID, activityStreamItem.target.getReferenceId());
            return cv;
        }

        /**
         * Instantiates new Activity Stream Item from cursor
         *
         * @param cursor
         * @return ActivityStreamItem
         */
        public static ActivityStreamItem fromCursor(Cursor cursor) {

            // Expects a cursor positioned on a row of the joined query (ALL_COLUMNS_JOIN), because
            // the three nested fromCursor calls below read actor, object and target columns from
            // this same row by name.
            ActivityStreamItem activityStreamItem = new ActivityStreamItem();

            // ActivityStreamItems
            activityStreamItem.id = cursor.getString(cursor.getColumnIndex(ITEM_ID));
            // The column holds epoch milliseconds despite its DATETIME declaration, so it is read
            // as a long.
            activityStreamItem.postedTime = cursor.getLong(cursor.getColumnIndex(ITEM_POSTED_TIME));
            activityStreamItem.verb = cursor.getString(cursor.getColumnIndex(ITEM_VERB));

            // Actors
            activityStreamItem.actor = ActivityStreamActor.ActivityStreamActorContract.fromCursor(cursor);

            // Objects
            activityStreamItem.object = ActivityStreamObject.ActivityStreamObjectContract.fromCursor(cursor);

            // Targets
            activityStreamItem.target = ActivityStreamTarget.ActivityStreamTargetContract.fromCursor(cursor);

            return activityStreamItem;

        }

        /**
         * selectionForDaysAgo:  By using this where clause in your query only items posted in the last
         * DEFAULT_DAYS_AGO_TO_SHOW days will be shown
         *
         * @return String - "postedTime >= cutoffMillis"
         */
        public static String selectionForDaysAgo() {
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            // Moves back DEFAULT_DAYS_AGO_TO_SHOW calendar days in the default time zone and keeps
            // the time of day. Across a daylight saving change, the gap therefore differs from 45
            // × 86,400,000 = 3,888,000,000 ms by the size of the shift.
            cal.add(Calendar.DATE, -DEFAULT_DAYS_AGO_TO_SHOW);
            Long daysAgoInMillis = cal.getTimeInMillis();
            // The cutoff is embedded as a literal number, for example postedTime >= 1000 for a
            // cutoff of 1000 ms. The clause needs no selection arguments and is recomputed on each
            // call.
            return ITEM_POSTED_TIME + " >= " + daysAgoInMillis;
        }

        public static String buildJoinQuery() {
            // Produces SELECT DISTINCT over the item table, left-outer-joined to the actor, object
            // and target tables on the item's three reference ids, sorted newest first by
            // postedTime and with no WHERE clause. Because the joins are outer, an item with no
            // matching actor, object or target row still appears, with NULLs in that table's
            // columns. DISTINCT drops rows that are identical across all selected columns.
            return SQLiteQueryBuilder.buildQueryString(
                    true,          // Boolean distinct,
                    // String tables
                    JOIN_TABLES,
                    ALL_COLUMNS_JOIN,  // String[] columns,
                    null,                       // String selection,
                    null,                       // String groupBy,
                    null,                       // String having,
                    DEFAULT_SORT,               // String orderBy,
                    null                        // String limit)
            );
        }

        /**
         * Same query with selection placed verbatim as the WHERE clause, for instance the string
         * from selectionForDaysAgo; a null or empty selection leaves the WHERE clause out. The
         * text is not escaped, so it must be valid SQL in terms of the joined column names.
         */
        public static String buildJoinQuery(String selection) {
            return SQLiteQueryBuilder.buildQueryString(
                    true,          // Boolean distinct,
                    // String tables
                    JOIN_TABLES,
                    ALL_COLUMNS_JOIN,  // String[] columns,
                    selection,                  // String selection,
                    null,                       // String groupBy,
                    null,                       // String having,
                    DEFAULT_SORT,               // String orderBy,
                    null                        // String limit)
            );
        }

        /**
         * Query arguments for the joined activity stream of a user in a course
         *
         * @param courseId
         * @param userId
         * @return QueryArgs
         */
        public static QueryArgs queryArgsForCourseQuery(String courseId, String userId) {
            // courseId comes first in this method's parameters but second in
            // contentUriForUserAndCourse, so the two are swapped in this call. String.valueOf on a
            // null String gives the text null, which then becomes the parameter value. The
            // projection is the joined column list, and the three remaining QueryArgs arguments
            // are passed as null.
            return new QueryArgs(ActivityStreamItemContract.contentUriForUserAndCourse(String.valueOf(userId), String.valueOf(courseId)),
                    ActivityStreamItem.ActivityStreamItemContract.ALL_COLUMNS_JOIN,
                    null,
                    null,
                    null);
        }


    }

    /**
     * postedTime and verb are unprefixed, unlike the columns of the other tables. DEFAULT_SORT and
     * selectionForDaysAgo use postedTime unqualified, which stays unambiguous only while no joined
     * table has a column of that name.
     */
    public interface ActivityStreamItemColumns {
        String ITEM_ID = "itemId";
        String ITEM_POSTED_TIME = "postedTime";
        String ITEM_VERB = "verb";
        String ITEM_ACTOR_REFERENCE_ID = "itemActorReferenceId";
        String ITEM_OBJECT_REFERENCE_ID = "itemObjectReferenceId";
        String ITEM_TARGET_REFERENCE_ID = "itemTargetReferenceId";
    }
}
