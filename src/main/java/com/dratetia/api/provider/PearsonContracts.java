/*
 * Holds the URI, MIME type, table and column constants shared by the provider and its callers,
 * grouped into nested contract classes, along with a few builders. Every content URI here extends
 * BASE_CONTENT_URI, so URI matching and observer notifications line up with these paths. The
 * dropbox basket join contract assembles a multi-table SQL join, its projection and its selection.
 * generateSubmissionVO then reads one row of a cursor built from that projection back into plain
 * data objects.
 */
package com.dratetia.api.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.data.ActivityStreamItem;
import com.dratetia.api.data.ActivityStreamObject;
import com.dratetia.api.data.DropboxBasket;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.data.Exam;
import com.dratetia.api.data.User;
import com.dratetia.api.vo.SubmissionsVO;
import com.tack.android.util.QueryArgs;

import java.util.Calendar;

/**
 * Basic implementation of object and database contract
 */
public class PearsonContracts {
    /**
     * Authority part of every content URI here; it must match the provider's manifest entry for
     * these URIs to resolve to the provider.
     */
    public static final String OPENCLASS_CONTENT_AUTHORITY = "com.lanrenix.authority";
    
    /** The content provider's base content URI. **/
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + OPENCLASS_CONTENT_AUTHORITY);

    /**
     * Private so the holder is never instantiated; only the static members and nested contracts
     * are used.
     */
    private PearsonContracts() {
        // Not implemented
    }
    
    public static class AttachmentContract {
        public static final String CONTENT_PATH = "attachments";
        
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
    
        /**
         * Builds a URI for the specific object ID within this table.
         * 
         * @param objectId The objectId to use as the data suffix.
         * 
         * @return The attachment URI with additional encoded objectId data in
         *         the path segments.
         */
        public static final Uri getAttachmentUri(final String objectId) {
            // appendEncodedPath keeps the id as given, so an id containing slashes becomes several
            // path segments; for example "a/b" yields attachments/a/b.
            return CONTENT_URI.buildUpon().appendEncodedPath(objectId).build();
        }
    }
    
    /**
     * Course User Join Table
     *  Needed because of multiple roles a given user may have in the system
     */
    public static class CourseUserJoinContract implements BaseColumns, CourseUserJoinColumns {
        //define our table contract
        public static final String TABLE_NAME = "CourseRosterUserJoin";
        
    
        /** The path to the {@code CourseUserJoin} resource. **/
        public static final String CONTENT_PATH = "courseRosterUserJoin";
        
        /** The mime type of a directory of items. **/
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.pearson.api." + CONTENT_PATH;
        
        /** The mime type of a single item. **/
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.pearson.api." + CONTENT_PATH;

        /** Content URI for this table. **/
        public static final Uri CONTENT_URI = User.UserContract.CONTENT_URI.buildUpon().appendPath("courses")
                .build();

        
        /**
         * Projection covering every column of the join table, with _id first.
         */
        public static final String[] ALL_COLUMNS = new String[] { _ID,
                USER_ID, COURSE_ID, ROLE_TYPE};
        
        /**
         * UNIQUE(user, course) ON CONFLICT REPLACE means inserting another role for the same user
         * and course replaces the earlier row, so each pair holds at most one row.
         */
        public static final String SQL_CREATE_TABLE = new StringBuilder()
            .append("CREATE TABLE ").append(TABLE_NAME)
            .append(" (") 
            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append(USER_ID).append(" INTEGER, ")
            .append(ROLE_TYPE).append(" STRING, ")
            .append(COURSE_ID).append(" INTEGER, ")
            .append("UNIQUE (").append(USER_ID).append(", ").append(COURSE_ID).append(") ON CONFLICT REPLACE)")
            .toString();
        
        /**
         * Builds one join row. pUser must be non-null because its id is read directly.
         */
        public static ContentValues getContentValues(User pUser, String courseId, String roleType) {
            ContentValues cv = new ContentValues();
            cv.put(USER_ID, pUser.getId());
            cv.put(COURSE_ID, courseId);
            cv.put(ROLE_TYPE, roleType);
            return cv;
        }

    }
    
    /**
     * Private, so these names are exposed only through the contracts that implement the interface.
     */
    private interface CourseUserJoinColumns {
        /** Foreign key to the User table. **/
        String USER_ID = "courseRosterUserId";
        
        String ROLE_TYPE = "courseRosterRoleType";
        /** Foreign key to the Course table. **/
        String COURSE_ID = "courseRosterCourseId";
    }
    
    /**
     * Basic implementation of following columns
     */
    private interface FollowingColumns {
        String SOURCE_USER_ID = "sourceUserId";
        String TARGET_USER_ID = "targetUserId";
    }
    
    /**
     * Following Table
     */
    public static class FollowingContract implements BaseColumns, FollowingColumns {
        /** The path to the {@code Following} resource. **/
        public static final String CONTENT_PATH = "following";

        /** Content URI for this table. **/
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH)
                .build();
        
        public static final String[] ALL_COLUMNS = new String[] { _ID,
            SOURCE_USER_ID, TARGET_USER_ID};
    }
    
    /**
     * Course View Contract
     */
    public static class CourseViewContract {
        /**
         * # is UriMatcher's numeric wildcard, standing for the user and course ids that buildUri
         * inserts.
         */
        public static final String COURSE_VIEW_CONTENT_PATH =  "mobile/v1/users/#/courses/#/courseview";
        
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.pearson.api.courseview";

        /** The mime type of a single item. **/
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.pearson.api.courseview";
        
        public static Uri buildUri(String userId, String courseId) {
            // For user 7 and course 42 this yields
            // BASE_CONTENT_URI/mobile/v1/users/7/courses/42/courseview, which fits the pattern
            // above.
            return BASE_CONTENT_URI.buildUpon().appendPath("mobile").appendPath("v1").appendPath("users").appendPath(userId).appendPath("courses")
                .appendPath(courseId).appendPath("courseview").build();
        }
    }
    
    /**
     * Dropbox Baskets and Schedule items joined with Activity Stream information
     */
    public static class DropboxBasketJoinContract {
        /**
         * Grouping on the basket's local _id collapses the many joined rows of one basket into a
         * single row.
         */
        public static final String DROPBOX_BASKET_JOIN_GROUP_BY = "DropboxBasket._id";

        public static final String DROPBOX_BASKET_JOIN_HAVING = "MAX(ActivityStreamItem.postedTime)";

        /**
         * Every join is LEFT OUTER, so a basket with no schedule item, exam, activity or message
         * still yields a row, with nulls in those columns. A basket matching several activity
         * items or messages produces several rows until the query is grouped.
         */
        public static final String DROPBOX_BASKET_JOIN_TABLES = "DropboxBasket"
                + " LEFT OUTER JOIN ScheduleItems ON (DropboxBasket.basketAssociatedItemId = ScheduleItems.scheduleItemId) "
                + "LEFT OUTER JOIN CourseItem ON (CourseItem.courseItemRefId = DropboxBasket.basketAssociatedItemId) "
                + " LEFT OUTER JOIN Exam ON (ScheduleItems.scheduleItemRefId = examRefId)" 
                + " LEFT OUTER JOIN ActivityStreamItem ON (ScheduleItems.scheduleItemRefId = itemTargetReferenceId)"
                + " LEFT OUTER JOIN ActivityStreamActor ON (ActivityStreamItem.itemActorReferenceId = ActivityStreamActor.actorReferenceId)"
                + " LEFT OUTER JOIN ActivityStreamObject ON (ActivityStreamItem.itemObjectReferenceId = ActivityStreamObject.objectReferenceId) AND (DropboxBasket.basketCourseId = ActivityStreamObject.objectCourseId)"
                + " LEFT OUTER JOIN ActivityStreamTarget ON (ActivityStreamItem.itemTargetReferenceId = ActivityStreamTarget.targetReferenceId) AND (DropboxBasket.basketCourseId = ActivityStreamObject.objectCourseId)"
                + " LEFT OUTER JOIN DropboxMessage ON (DropboxBasket.basketId = DropboxMessage.messageBasketId) AND (DropboxBasket.basketCourseId = DropboxMessage.messageCourseId)";

        /**
         * The first entry is aliased to _id because cursor adapters require an _id column.
         * generateSubmissionVO later looks the other columns up by their bare names.
         */
        public static final String[] DROPBOX_BASKET_JOIN_COLUMNS = new String[] {
                "DropboxBasket._id AS _id",
                "DropboxBasket.basketId",
                "DropboxBasket.basketTitle",
                "DropboxBasket.basketIsEnabled",
                "DropboxBasket.basketShareWithStudent",
                "DropboxBasket.basketCourseId",
                "DropboxBasket.basketAssociatedItemId",
                "DropboxBasket.basketAssociatedItemType",
                "CourseItem.courseItemRefId",
                "CourseItem.courseItemContentType",
                "Exam.examRefId",
                "Exam.examEndAvailableDateUtc",
                "ScheduleItems.scheduleItemId",
                "ScheduleItems.scheduleItemRefId",
                "ActivityStreamItem.postedTime",
                "ActivityStreamItem.itemTargetReferenceId",
                "ActivityStreamItem.itemObjectReferenceId",
                "ActivityStreamObject.objectObjectId",
                "ActivityStreamObject.objectObjectType",
                "DropboxMessage.messageBasketId",
                "DropboxMessage.messageAuthorId",
                "DropboxMessage.messageDate"
        };

        public static QueryArgs queryArgsForDropboxBasketJoinQuery(String courseId, String userId) {
            // Only enabled baskets of the given course are selected. userId goes into the URI
            // rather than into the selection, and the sort order is null.
            String selection = "DropboxBasket.basketCourseId=? AND DropboxBasket.basketIsEnabled=1";
            String[] args = new String[] {courseId};
            return new QueryArgs(DropboxBasket.DropboxBasketContract.contentUriForCourse(courseId, userId),
                    DROPBOX_BASKET_JOIN_COLUMNS, selection, args, null);
        }
        
        public static String buildDropboxBasketsJoinQuery(String selection) {
            String table = PearsonContracts.DropboxBasketJoinContract.DROPBOX_BASKET_JOIN_TABLES;
            String[] columns = PearsonContracts.DropboxBasketJoinContract.DROPBOX_BASKET_JOIN_COLUMNS;
            // Group by the basket ID because there will be 1 basket
            // with multiple results
            String groupBy = DROPBOX_BASKET_JOIN_GROUP_BY;
            // The query passes distinct as true and groups by basket _id, so each basket comes
            // back as one row. Having, order and limit are all null.
            return SQLiteQueryBuilder.buildQueryString(true, table, columns,
                    selection, groupBy, null, null, null);
        }
    }
    
    /**
     * SubmissionVO Extras
     *  Used to quickly pull out fields for submission VO comparator
     */
    public static final SubmissionsVO generateSubmissionVO(Cursor c) {
        // Each column looked up below must be present in the cursor, so c should come from the
        // join projection and already be positioned on a row.
        DropboxBasket dropboxBasket = DropboxBasket.DropboxBasketContract.fromCursor(c);

        Exam exam = new Exam();
        // getLong reads a SQL null as 0, so a basket that joined no exam gets an end date of 0.
        exam.setEndAvailableDateUtcLong(c.getLong(c
                .getColumnIndex("examEndAvailableDateUtc")));

        ActivityStreamItem activityStreamItem = new ActivityStreamItem();
        activityStreamItem.setPostedTimeLong(c.getLong(c
                .getColumnIndex("postedTime")));
        ActivityStreamObject activityStreamObject = new ActivityStreamObject();
        activityStreamObject.setObjectType(c.getString(c
                .getColumnIndex("objectObjectType")));
        activityStreamItem.setObject(activityStreamObject);

        DropboxMessage dropboxMessage = new DropboxMessage();
        // Calendar.getInstance starts at the current time, which is then overwritten by the
        // message time; a null message date becomes the epoch.
        Calendar messageDateCal = Calendar.getInstance();
        messageDateCal.setTimeInMillis(c.getLong(c
                .getColumnIndex("messageDate")));
        dropboxMessage.setDate(messageDateCal);
        User user = new User();
        // Only the author id is filled in; the User carries no other fields.
        user.setId(c.getLong(c.getColumnIndex("messageAuthorId")));
        dropboxMessage.setAuthor(user);

        SubmissionsVO submissionVO = new SubmissionsVO(dropboxBasket, exam, activityStreamItem,
                dropboxMessage);
        // Set directly on the public field; it is null when no course item joined.
        submissionVO.courseItemContentType = c.getString(c.getColumnIndex("courseItemContentType"));

        return submissionVO;
    }
}
