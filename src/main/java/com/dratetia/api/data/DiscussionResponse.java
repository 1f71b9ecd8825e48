/*
 * Represents one discussion response, which can be written to a Parcel and stored in a SQLite
 * table reached through a ContentResolver. newDiscussionResponsePost gives a locally written post
 * a temporary negative id and sets its dirty-post flag; updateDiscussionResponsePost later swaps
 * in the real id and clears the flag. DiscussionResponseContract turns objects into ContentValues
 * and rebuilds them from cursors. Its queries join the User table so the author can be rebuilt
 * from the same row. It also builds provider URIs scoped by course, thread and topic, as well as
 * raw join SQL and QueryArgs for those scopes.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

import java.util.Calendar;

public class DiscussionResponse implements Parcelable {
    /**
     * Negative for a locally created post until updateDiscussionResponsePost sets the real id.
     */
    private long id;
    private boolean markedAsRead;
    private String title;
    private String description;
    /**
     * Epoch milliseconds, stored as such in the posted-date column.
     */
    private long postedDate;
    private User author;
    private long courseId;
    private long threadId;
    private long topicId;
    /**
     * Holds NO_PARENT_RESPONSE for a top-level response.
     */
    private long parentResponseId;
    public static long NO_PARENT_RESPONSE = -1;
    /**
     * Set for locally created posts, cleared by updateDiscussionResponsePost, and stored in the
     * DIRTY_POST column.
     */
    private boolean isDirtyPost = false;
    /**
     * Stored in the DIRTY_READ_STATUS column but not written to a Parcel, so a parcelled copy
     * comes back with false.
     */
    private boolean isDirtyReadStatus = false;

    /**
     * Builds a post the user has just written: it is marked as read, dated now and flagged dirty.
     * The parent's id becomes parentResponseId, or NO_PARENT_RESPONSE (-1) when parentResponse is
     * null. The id and the posted date come from two separate clock reads, so their absolute
     * values can differ.
     */
    public static DiscussionResponse newDiscussionResponsePost(String title, String description, User author,
                                                          long courseId, long threadId, long topicId,
                                                          DiscussionResponse parentResponse) {
        DiscussionResponse discussionResponse = new DiscussionResponse();

        discussionResponse.markedAsRead = true;
        // Temporary negative id until the server assigns the real one
        discussionResponse.id = - System.currentTimeMillis();
        discussionResponse.setTitle(title);
        discussionResponse.setDescription(description);
        discussionResponse.setLongPostedDate(System.currentTimeMillis());
        discussionResponse.setAuthor(author);
        discussionResponse.setCourseId(courseId);
        discussionResponse.setThreadId(threadId);
        discussionResponse.setTopicId(topicId);

        long parentResponseId = DiscussionResponse.NO_PARENT_RESPONSE;
        if (parentResponse != null) {
            parentResponseId = parentResponse.getId();
        }
        discussionResponse.setParentResponseId(parentResponseId);

        discussionResponse.isDirtyPost = true;

        return discussionResponse;
    }

    /**
     * Applies the server result to a locally created post: it replaces the temporary id, clears
     * the dirty-post flag and takes the given posted date, and leaves the read state as it is. The
     * table's unique key includes responseId, so a row saved under the temporary id is not
     * replaced when the object is saved again under the real id.
     */
    public void updateDiscussionResponsePost(long realId, long postedData) {
        this.id = realId;
        this.isDirtyPost = false;
        this.postedDate = postedData;
    }

    public DiscussionResponse(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. The author is read with User's class loader.
     */
    public DiscussionResponse(Parcel in) {
        this.id = in.readLong();
        this.markedAsRead = in.readInt() == 1;
        this.title = in.readString();
        this.description = in.readString();
        this.postedDate = in.readLong();
        this.author = in.readParcelable(User.class.getClassLoader());
        this.courseId = in.readLong();
        this.threadId = in.readLong();
        this.topicId = in.readLong();
        this.parentResponseId = in.readLong();
        this.isDirtyPost = in.readInt() == 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isMarkedAsRead() {
        return markedAsRead;
    }

    public void setMarkedAsRead(boolean isMarkedAsRead) {
        this.markedAsRead = isMarkedAsRead;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPostedDate() {
        return postedDate;
    }

    public void setLongPostedDate(long postedDate) {
        this.postedDate = postedDate;
    }

    /**
     * Stores the calendar's instant as epoch milliseconds; a null calendar throws
     * NullPointerException.
     */
    public void setPostedDate(Calendar postedDate) {
        this.postedDate = postedDate.getTimeInMillis();
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    /**
     * Returns -1 when no author is attached.
     */
    public long getAuthorId() {
        long authorId = -1;

        if (this.author != null) {
            authorId = this.author.getId();
        }

        return authorId;
    }

    /**
     * Creates an empty User when none is attached. Otherwise it changes the id on the existing
     * author object in place, which also affects anything else that holds that same User.
     */
    public void setAuthorId(long authorId) {
        if (this.author == null) {
            this.setAuthor(new User());
        }

        this.author.setId(authorId);
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public long getParentResponseId() {
        return parentResponseId;
    }

    public void setParentResponseId(long parentResponseId) {
        this.parentResponseId = parentResponseId;
    }

    public boolean getDirtyPost() {
        return isDirtyPost;
    }

    public void setDirtyPost(boolean isDirtyPost) {
        this.isDirtyPost = isDirtyPost;
    }

    public boolean isDirtyReadStatus() {
        return isDirtyReadStatus;
    }

    public void setDirtyReadStatus(boolean isDirtyReadStatus) {
        this.isDirtyReadStatus = isDirtyReadStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(markedAsRead ? 1 : 0);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(postedDate);
        dest.writeParcelable(author, flags);
        dest.writeLong(courseId);
        dest.writeLong(threadId);
        dest.writeLong(topicId);
        dest.writeLong(parentResponseId);
        dest.writeInt(isDirtyPost ? 1 : 0);
    }

    /**
     * Required by Parcelable; createFromParcel hands off to the Parcel constructor.
     */
    public static final Parcelable.Creator<DiscussionResponse> CREATOR = new Parcelable.Creator<DiscussionResponse>() {
        public DiscussionResponse createFromParcel(Parcel in) {
            return new DiscussionResponse(in);
        }

        public DiscussionResponse[] newArray(int size) {
            return new DiscussionResponse[size];
        }
    };

    public interface DiscussionResponseColumns {

        public String RESPONSE_ID = "responseId";
        public String RESPONSE_MARKED_AS_READ = "responseMarkedAsRead";
        public String RESPONSE_TITLE = "responseTitle";
        public String RESPONSE_DESCRIPTION = "responseDescription";
        public String RESPONSE_POSTED_DATE = "responsePostedDate";
        public String RESPONSE_AUTHOR_ID = "responseAuthorId";
        public String RESPONSE_COURSE_ID = "responseCourseId";
        public String RESPONSE_THREAD_ID = "responseThreadId";
        public String RESPONSE_TOPIC_ID = "responseTopicId";
        public String RESPONSE_PARENT_RESPONSE_ID = "responseParentResponseId";
        public String DIRTY_POST = "responseIsDirtyPost";
        public String DIRTY_READ_STATUS = "responseIsDirtyReadStatus";

    }

    public static class DiscussionResponseContract implements BaseColumns, DiscussionResponseColumns {

        public static final String TABLE_NAME = "DiscussionResponse";
        /**
         * Path pattern with "#" in the course, thread and topic segments; buildContentUri produces
         * the same shape with concrete ids.
         */
        public static final String CONTENT_PATH = "me/courses/#/threadeddiscussions/#/topics/#/userviewresponses";
        public static final String ALL_CONTENT_PATH = "discussionResponsesAll";
        /**
         * Ordering used by buildJoinQuery: title ascending.
         */
        public static final String DEFAULT_SORT = DiscussionResponse.DiscussionResponseContract.RESPONSE_TITLE + " ASC";

        /**
         * Private base URI; outside code gets scoped URIs only through buildContentUri.
         */
        private static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI;
        public static final Uri ALL_CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(DiscussionResponse.DiscussionResponseContract.ALL_CONTENT_PATH).build();

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.userDiscussionResponse";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.userDiscussionResponse";

        public static final String[] ALL_COLUMNS = new String[] {
                _ID,
                RESPONSE_ID,
                RESPONSE_MARKED_AS_READ,
                RESPONSE_TITLE,
                RESPONSE_DESCRIPTION,
                RESPONSE_POSTED_DATE,
                RESPONSE_AUTHOR_ID,
                RESPONSE_COURSE_ID,
                RESPONSE_THREAD_ID,
                RESPONSE_TOPIC_ID,
                RESPONSE_PARENT_RESPONSE_ID,
                DIRTY_POST,
                DIRTY_READ_STATUS,
        };

        /**
         * Response columns are qualified with the table name because the query also reads User,
         * and _id is aliased back to its plain name so the cursor exposes an _id column. The User
         * columns feed userFromJoinCursor, which looks them up by bare names such as "userId".
         */
        public static final String[] ALL_COLUMNS_JOIN = new String[] {
                TABLE_NAME + "." + _ID + " AS " + _ID,
                TABLE_NAME + "." + RESPONSE_ID,
                TABLE_NAME + "." + RESPONSE_MARKED_AS_READ,
                TABLE_NAME + "." + RESPONSE_TITLE,
                TABLE_NAME + "." + RESPONSE_DESCRIPTION,
                TABLE_NAME + "." + RESPONSE_POSTED_DATE,
                TABLE_NAME + "." + RESPONSE_AUTHOR_ID,
                TABLE_NAME + "." + RESPONSE_COURSE_ID,
                TABLE_NAME + "." + RESPONSE_THREAD_ID,
                TABLE_NAME + "." + RESPONSE_TOPIC_ID,
                TABLE_NAME + "." + RESPONSE_PARENT_RESPONSE_ID,
                TABLE_NAME + "." + DIRTY_POST,
                TABLE_NAME + "." + DIRTY_READ_STATUS,

                "User.userId",
                "User.affinityId",
                "User.firstname",
                "User.lastname",
                "User.avatar",
                "User.sharingCount",
                "User.followedCount",
                "User.followerCount",
                "User.groupCount",
                "User.roleType",
        };

        /**
         * UNIQUE(responseId, responseCourseId) with ON CONFLICT REPLACE makes a new insert of the
         * same response in the same course overwrite the earlier row, so repeated inserts do not
         * duplicate it.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + RESPONSE_ID + " INTEGER, "
                        + RESPONSE_MARKED_AS_READ + " INTEGER, "
                        + RESPONSE_TITLE + " STRING, "
                        + RESPONSE_DESCRIPTION + " STRING, "
                        + RESPONSE_POSTED_DATE + " INTEGER, "  // long in ms
                        + RESPONSE_AUTHOR_ID + " INTEGER, "
                        + RESPONSE_COURSE_ID + " INTEGER, "
                        + RESPONSE_THREAD_ID + " INTEGER, "
                        + RESPONSE_TOPIC_ID + " INTEGER, "
                        + RESPONSE_PARENT_RESPONSE_ID + " INTEGER, "
                        + DIRTY_POST + " INTEGER, "
                        + DIRTY_READ_STATUS + " INTEGER, "
                        + " UNIQUE(" + RESPONSE_ID + ", " + RESPONSE_COURSE_ID + ") ON CONFLICT REPLACE"
                        + ")";

        /**
         * The LEFT OUTER JOIN keeps responses whose author has no User row; in that case the User
         * columns come back null.
         */
        private static final String JOIN_TABLES =
                TABLE_NAME
                        + " LEFT OUTER JOIN User ON ("
                        + TABLE_NAME + "." + RESPONSE_AUTHOR_ID + " = User.userId)";

        /**
         * For ids 3, 8 and 12 this builds the path
         * me/courses/3/threadeddiscussions/8/topics/12/userviewresponses on the base URI.
         */
        public static final Uri buildContentUri(String courseId, String threadId, String topicId) {
            return CONTENT_URI.buildUpon()
                    .appendPath("me")
                    .appendPath("courses")
                    .appendPath(courseId)
                    .appendPath("threadeddiscussions")
                    .appendPath(threadId)
                    .appendPath("topics")
                    .appendPath(topicId)
                    .appendPath("userviewresponses")
                    .build();
        }

        /**
         * The read flag is put as a Boolean, while the dirty flags are put as 1 or 0. The author
         * is stored only by id through getAuthorId, so a response with no author is stored with
         * -1.
         */
        public static ContentValues getContentValues(DiscussionResponse discussionResponse) {
            ContentValues cv = new ContentValues();

            cv.put(RESPONSE_ID, discussionResponse.getId());
            cv.put(RESPONSE_MARKED_AS_READ, discussionResponse.isMarkedAsRead());
            cv.put(RESPONSE_TITLE, discussionResponse.getTitle());
            cv.put(RESPONSE_DESCRIPTION, discussionResponse.getDescription());
            cv.put(RESPONSE_POSTED_DATE, discussionResponse.getPostedDate());
            cv.put(RESPONSE_AUTHOR_ID, discussionResponse.getAuthorId());
            cv.put(RESPONSE_COURSE_ID, discussionResponse.getCourseId());
            cv.put(RESPONSE_THREAD_ID, discussionResponse.getThreadId());
            cv.put(RESPONSE_TOPIC_ID, discussionResponse.getTopicId());
            cv.put(RESPONSE_PARENT_RESPONSE_ID, discussionResponse.getParentResponseId());
            cv.put(DIRTY_POST, discussionResponse.getDirtyPost() ? 1 : 0);
            cv.put(DIRTY_READ_STATUS, discussionResponse.isDirtyReadStatus() ? 1 : 0);

            return cv;
        }

        /**
         * Needs the joined User columns as well as the response columns, because the author is
         * rebuilt with userFromJoinCursor. The author's id is then overwritten with
         * responseAuthorId, so it holds the response's stored author id even when the join found
         * no User row.
         */
        public static DiscussionResponse fromCursor(Cursor cursor) {
            DiscussionResponse discussionResponse = new DiscussionResponse();

            discussionResponse.setId(cursor.getLong(cursor.getColumnIndex(RESPONSE_ID)));
            discussionResponse.setMarkedAsRead(cursor.getInt(cursor.getColumnIndex(RESPONSE_MARKED_AS_READ)) > 0);
            discussionResponse.setTitle(cursor.getString(cursor.getColumnIndex(RESPONSE_TITLE)));
            discussionResponse.setDescription(cursor.getString(cursor.getColumnIndex(RESPONSE_DESCRIPTION)));
            discussionResponse.setLongPostedDate(cursor.getLong(cursor.getColumnIndex(RESPONSE_POSTED_DATE)));
            User author = userFromJoinCursor(cursor);
            discussionResponse.setAuthor(author);
            discussionResponse.setAuthorId(cursor.getLong(cursor.getColumnIndex(RESPONSE_AUTHOR_ID)));
            discussionResponse.setCourseId(cursor.getLong(cursor.getColumnIndex(RESPONSE_COURSE_ID)));
            discussionResponse.setThreadId(cursor.getLong(cursor.getColumnIndex(RESPONSE_THREAD_ID)));
            discussionResponse.setTopicId(cursor.getLong(cursor.getColumnIndex(RESPONSE_TOPIC_ID)));
            discussionResponse.setParentResponseId(cursor.getLong(cursor.getColumnIndex(RESPONSE_PARENT_RESPONSE_ID)));
            discussionResponse.setDirtyPost(cursor.getInt(cursor.getColumnIndex(DIRTY_POST)) == 1);
            discussionResponse.setDirtyReadStatus(cursor.getInt(cursor.getColumnIndex(DIRTY_READ_STATUS)) == 1);

            return discussionResponse;
        }

        /**
         * Reads author fields by unqualified column name. roleType is read only when its index is
         * above 0; getColumnIndex returns -1 for a missing column, so a cursor without that column
         * leaves the role unset.
         */
        public static User userFromJoinCursor(Cursor cursor) {
            User user = new User();

            user.setId(cursor.getLong(cursor.getColumnIndex("userId")));
            user.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
            user.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
            user.setAffinityId(cursor.getString(cursor.getColumnIndex("affinityId")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
            user.setSharingCount(cursor.getInt(cursor.getColumnIndex("sharingCount")));
            user.setFollowedCount(cursor.getInt(cursor.getColumnIndex("followedCount")));
            user.setFollowerCount(cursor.getInt(cursor.getColumnIndex("followerCount")));
            user.setGroupCount(cursor.getInt(cursor.getColumnIndex("groupCount")));
            if (cursor.getColumnIndex("roleType") > 0) {
                user.setRoleType(cursor.getString(cursor.getColumnIndex("roleType")));
            }
            return user;
        }

        /**
         * The selection repeats the three path ids as filters on the course, thread and topic
         * columns, with a null sort order.
         */
        public static QueryArgs generateQueryArgsForResponses(String courseId, String threadId, String topicId) {
            Uri uri = buildContentUri(courseId, threadId, topicId);
            return new QueryArgs(uri, DiscussionResponse.DiscussionResponseContract.ALL_COLUMNS,
                    RESPONSE_COURSE_ID + "=? AND " + RESPONSE_THREAD_ID + "=? AND " + RESPONSE_TOPIC_ID + "=?",
                    new String[] { courseId, threadId, topicId}, null);
        }

        /**
         * Returns a SELECT DISTINCT over the response/User join, using the joined projection and
         * title ordering, with no grouping and no limit. whereClause is inserted as given; a null
         * value leaves out the WHERE clause, so every joined row is selected.
         */
        public static String buildJoinQuery(String whereClause) {
            return SQLiteQueryBuilder.buildQueryString(true,
                    JOIN_TABLES,
                    ALL_COLUMNS_JOIN,
                    whereClause,
                    null,
                    null,
                    DEFAULT_SORT, null);
        }

        /**
         * Blocks the calling thread on a provider query. The URI uses "#" for course, thread and
         * topic instead of real ids, so only the responseId selection narrows the rows. The first
         * matching row is returned, or null when no row matches.
         */
        public static DiscussionResponse blockingGetResponse(Context context, String id) {
            DiscussionResponse response = null;

            ContentResolver resolver = context.getContentResolver();

            Uri uri = buildContentUri("#", "#", "#");
            Cursor cursor = resolver.query(uri, ALL_COLUMNS, RESPONSE_ID +"=?", new String[] {id}, null);
            try {
                if (cursor.moveToFirst()) {
                    response = DiscussionResponseContract.fromCursor(cursor);
                }
            } finally {
                // Closed in finally so the cursor is released even when fromCursor throws.
                cursor.close();
            }

            return response;
        }
    }
}
