/*
 * Holds one dropbox basket message with its author, submitting student, attachments and a dirty
 * flag. It converts the message to and from three forms: an Android Parcel, ContentValues for the
 * DropboxMessage SQLite table, and a Cursor row. Locally written posts start from
 * createDropboxMessageForPost, which marks them dirty and gives them a negative id. The nested
 * contract defines the table, its content URIs and a query that left-joins the User table twice,
 * once for the author and once for the submitting student. fromCursor and userFromJoinCursor read
 * that joined row back through the prefixed aliases the contract defines.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.DirtyColumns;
import com.dratetia.api.provider.PearsonContracts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DropboxMessage implements Comparable<DropboxMessage>, Parcelable {
    /**
     * Message id stored in MESSAGE_ID, separate from the table's own _ID, and negative when built
     * by createDropboxMessageForPost.
     */
    private long id;
    /**
     * Epoch milliseconds; setDate converts a Calendar to this form, and compareTo orders by it.
     */
    private long date;
    private String comments;
    private User author;
    private User submissionStudent;
    private List<DropboxAttachment> attachments;

    /**
     * Boxed flag that writeToParcel and getContentValues unbox, so it must be non-null when either
     * runs.
     */
    private Boolean isDirty = false;
    /**
     * Plain-number links to the owning course, basket and author. fromCursor fills them from table
     * columns, while getContentValues writes course and basket from its own arguments instead.
     */
    private long parentCourseId;
    private long parentBasketId;
    private long messageAuthorId;

    /**
     * Builds an unsent post. The id is the negated current time, e.g. 1,700,000,000,000 ms gives
     * -1,700,000,000,000, and date reads the clock again, so the two can differ by a millisecond.
     * The author also serves as submitting student and the attachment list starts empty.
     * parentBasket and postAuthor must be non-null because both are dereferenced.
     */
    public static DropboxMessage createDropboxMessageForPost(String postBodyText,
                                                             User postAuthor,
                                                             DropboxBasket parentBasket) {
        DropboxMessage message = new DropboxMessage();
        message.id = 0L-System.currentTimeMillis();
        message.date = System.currentTimeMillis();
        message.comments = postBodyText;
        message.author = postAuthor;
        message.isDirty = true;
        message.submissionStudent = postAuthor;
        message.attachments = new ArrayList<DropboxAttachment>();
        message.parentBasketId = parentBasket.getId();
        message.parentCourseId = parentBasket.getBasketCourseId();
        message.messageAuthorId = postAuthor.getId();
        return message;
    }

    public DropboxMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later value. The dirty flag travels as an int, with 1 meaning true.
     */
    public DropboxMessage(Parcel source) {
        id = source.readLong();
        date = source.readLong();
        comments = source.readString();
        author = source.readParcelable(User.class.getClassLoader());
        submissionStudent = source.readParcelable(User.class.getClassLoader());
        attachments = source.readArrayList(DropboxAttachment.class.getClassLoader());
        isDirty = source.readInt() == 1 ? true : false;
        parentBasketId = source.readLong();
        parentCourseId = source.readLong();
        messageAuthorId = source.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    /**
     * Keeps only the Calendar's millisecond instant and drops its time zone; a null Calendar
     * throws.
     */
    public void setDate(Calendar date) {
        this.date = date.getTimeInMillis();
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public User getSubmissionStudent() {
        return submissionStudent;
    }

    public void setSubmissionStudent(User submissionStudent) {
        this.submissionStudent = submissionStudent;
    }

    public List<DropboxAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<DropboxAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setParentBasketId(long basketId) {
        parentBasketId = basketId;
    }

    public long getParentBasketId() {
        return parentBasketId;
    }

    public void setParentCourseId(long courseId) {
        parentCourseId = courseId;
    }

    public long getParentCourseId() {
        return parentCourseId;
    }

    public void setMessageAuthorId(long messageAuthorId) {
        this.messageAuthorId = messageAuthorId;
    }

    public long getMessageAuthorId() {
        return messageAuthorId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(date);
        dest.writeString(comments);
        dest.writeParcelable(author, 0);
        dest.writeParcelable(submissionStudent, 0);
        dest.writeList(attachments);
        dest.writeInt(isDirty ? 1 : 0);
        dest.writeLong(parentBasketId);
        dest.writeLong(parentCourseId);
        dest.writeLong(messageAuthorId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DropboxMessage> CREATOR = new Parcelable.Creator<DropboxMessage>() {
        @Override
        public DropboxMessage createFromParcel(Parcel source) {
            return new DropboxMessage(source);
        }

        @Override
        public DropboxMessage[] newArray(int size) {
            return new DropboxMessage[size];
        }
    };

    @Override
    public int compareTo(DropboxMessage dropboxMessage) {

        // sort ascending by date
        return Long.compare(this.getDate(), dropboxMessage.getDate());
    }

    public static class DropboxMessageContract implements BaseColumns, DropboxMessageColumns, DirtyColumns {
        /**
         * Each # marks a numeric segment, the course id and then the basket id, matching the URI
         * that contentUriForCourse builds.
         */
        public static final String CONTENT_PATH = "courses/#/dropboxBaskets/#/messages";
        public static final String ALL_MESSAGES_CONTENT_PATH = "allDropboxBasketMessages";
        /**
         * With the composite UNIQUE key and ON CONFLICT REPLACE, a second insert with the same
         * course, basket and message id removes the old row and adds the new one under a fresh
         * _ID.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE DropboxMessage ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MESSAGE_ID + " INTEGER, "
                + MESSAGE_COMMENTS + " STRING, "
                + MESSAGE_DATE + " INTEGER, "
                + MESSAGE_SUBMISSION_STUDENT_ID + " INTEGER, "
                + MESSAGE_AUTHOR_ID + " INTEGER, "
                + DIRTY + " INTEGER, "
                + MESSAGE_COURSE_ID + " INTEGER, "
                + MESSAGE_BASKET_ID + " INTEGER, "
                // composite unique key
                + "UNIQUE(" + MESSAGE_COURSE_ID + "," + MESSAGE_BASKET_ID + "," + MESSAGE_ID + ")ON CONFLICT REPLACE" + ")";

        public static final String TABLE_NAME = "DropboxMessage";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.dropboxMessage";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.dropboxMessage";

        public static final String DEFAULT_GROUP_BY = MESSAGE_BASKET_ID;

        public static final String[] ALL_COLUMNS = {
                _ID,
                MESSAGE_ID,
                MESSAGE_DATE,
                MESSAGE_COMMENTS,
                MESSAGE_SUBMISSION_STUDENT_ID,
                MESSAGE_AUTHOR_ID,
                MESSAGE_COURSE_ID,
                MESSAGE_BASKET_ID,
                DIRTY
        };

        /**
         * Table-qualified because the query spans three tables; the first argument binds the
         * basket id and the second the course id.
         */
        public static final String SELECTION_FOR_JOIN = TABLE_NAME+"."+MESSAGE_BASKET_ID+"=? AND "+TABLE_NAME+"."+MESSAGE_COURSE_ID+"=?";

        private static final String AUTHOR_PREFIX = "Author";
        private static final String STUDENT_PREFIX = "Student";

        /**
         * _ID is aliased back to its bare name so the cursor still exposes it as _ID. Each User
         * column is renamed to its table alias followed by the column name, e.g. Author plus the
         * User first-name column, which is the name userFromJoinCursor looks up.
         */
        public static final String[] ALL_COLUMNS_JOIN = {
                TABLE_NAME+"."+_ID+" AS "+_ID,
                TABLE_NAME+"."+ MESSAGE_ID,
                TABLE_NAME+"."+ MESSAGE_BASKET_ID,
                TABLE_NAME+"."+ MESSAGE_COMMENTS,
                TABLE_NAME+"."+ MESSAGE_COURSE_ID,
                TABLE_NAME+"."+ MESSAGE_DATE,
                TABLE_NAME+"."+ MESSAGE_AUTHOR_ID,
                TABLE_NAME+"."+ MESSAGE_SUBMISSION_STUDENT_ID,
                TABLE_NAME+"."+ DIRTY,

                AUTHOR_PREFIX+"."+User.UserContract.USER_ID+ " AS "+AUTHOR_PREFIX+User.UserContract.USER_ID,
                AUTHOR_PREFIX+"."+ User.UserContract.ROLETYPE+ " AS "+AUTHOR_PREFIX+ User.UserContract.ROLETYPE,
                AUTHOR_PREFIX+"."+ User.UserContract.FIRSTNAME+ " AS "+AUTHOR_PREFIX+ User.UserContract.FIRSTNAME,
                AUTHOR_PREFIX+"."+ User.UserContract.LASTNAME + " AS "+AUTHOR_PREFIX+ User.UserContract.LASTNAME,
                AUTHOR_PREFIX+"."+ User.UserContract.AFFINITY_ID +" AS "+AUTHOR_PREFIX+ User.UserContract.AFFINITY_ID,
                STUDENT_PREFIX+"."+User.UserContract.USER_ID+ " AS "+STUDENT_PREFIX+User.UserContract.USER_ID,
                STUDENT_PREFIX+"."+ User.UserContract.ROLETYPE+ " AS "+STUDENT_PREFIX+ User.UserContract.ROLETYPE,
                STUDENT_PREFIX+"."+ User.UserContract.FIRSTNAME+ " AS "+STUDENT_PREFIX+ User.UserContract.FIRSTNAME,
                STUDENT_PREFIX+"."+ User.UserContract.LASTNAME + " AS "+STUDENT_PREFIX+ User.UserContract.LASTNAME,
                STUDENT_PREFIX+"."+ User.UserContract.AFFINITY_ID +" AS "+STUDENT_PREFIX+ User.UserContract.AFFINITY_ID
        };

        /**
         * User appears twice, under the aliases Author and Student. LEFT OUTER keeps a message row
         * even when no user matches its id, leaving that alias's columns null.
         */
        private static final String JOIN_TABLES = TABLE_NAME
                + " LEFT OUTER JOIN User AS "+AUTHOR_PREFIX+" ON ("+TABLE_NAME+"."+MESSAGE_AUTHOR_ID+" = "+AUTHOR_PREFIX+"."+User.UserContract.USER_ID+")"
                + " LEFT OUTER JOIN User AS "+STUDENT_PREFIX+" ON ("+TABLE_NAME+"."+MESSAGE_SUBMISSION_STUDENT_ID+" = "+STUDENT_PREFIX+"."+User.UserContract.USER_ID+")";

        /**
         * Newest first, the reverse of compareTo's order.
         */
        public static String DEFAULT_JOIN_SORT = TABLE_NAME +"."+MESSAGE_DATE + " DESC";

        /**
         * Yields base/courses/{courseId}/dropboxBaskets/{basketId}/messages, e.g. course 5 and
         * basket 9 give .../courses/5/dropboxBaskets/9/messages.
         */
        public static Uri contentUriForCourse(long courseId, long basketId) {
            return PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath("courses")
                    .appendPath(String.valueOf(courseId)).appendPath("dropboxBaskets")
                    .appendPath(String.valueOf(basketId)).appendPath("messages").build();
        }

        public static Uri contentUriForAll() {
            return PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(ALL_MESSAGES_CONTENT_PATH).build();
        }

        /**
         * Course and basket come from the arguments, not from the message's parent fields. The
         * author column takes author.getId() rather than messageAuthorId. author and
         * submissionStudent must be non-null, and dirty is stored as 1 or 0.
         */
        public static ContentValues getContentValues(DropboxMessage dropboxMessage, long courseId, long basketId) {
            ContentValues cv = new ContentValues();
            cv.put(MESSAGE_ID, dropboxMessage.id);
            cv.put(MESSAGE_DATE, dropboxMessage.date);
            cv.put(MESSAGE_COMMENTS, dropboxMessage.comments);
            cv.put(MESSAGE_SUBMISSION_STUDENT_ID, dropboxMessage.submissionStudent.getId());
            cv.put(MESSAGE_AUTHOR_ID, dropboxMessage.author.getId());
            cv.put(MESSAGE_COURSE_ID, courseId);
            cv.put(MESSAGE_BASKET_ID, basketId);
            cv.put(DIRTY, dropboxMessage.isDirty ? 1 : 0);
            return cv;
        }

        /**
         * Expects a row from the join projection: the bare message columns must be present, and
         * author and student are rebuilt from the prefixed User columns. The submitting-student id
         * column is never read directly, only through the joined User.
         */
        public static DropboxMessage fromCursor(Cursor c) {
            DropboxMessage message = new DropboxMessage();
            message.id = c.getLong(c.getColumnIndex(MESSAGE_ID));
            message.comments = c.getString(c.getColumnIndex(MESSAGE_COMMENTS));
            message.date = c.getLong(c.getColumnIndex(MESSAGE_DATE));
            message.isDirty = c.getInt(c.getColumnIndex(DIRTY)) == 1 ? true : false;
            message.parentBasketId = c.getLong(c.getColumnIndex(DropboxMessageColumns.MESSAGE_BASKET_ID));
            message.parentCourseId = c.getLong(c.getColumnIndex(DropboxMessageColumns.MESSAGE_COURSE_ID));
            message.author = userFromJoinCursor(c,AUTHOR_PREFIX);
            message.submissionStudent = userFromJoinCursor(c,STUDENT_PREFIX);
            message.messageAuthorId = c.getLong(c.getColumnIndex(DropboxMessageColumns.MESSAGE_AUTHOR_ID));

            return message;
        }

        /**
         * Looks up columns named prefix plus the User column name, as ALL_COLUMNS_JOIN produces
         * with Author or Student. Role type is read only when its column index is above zero.
         */
        public static User userFromJoinCursor(Cursor c, String prefix) {
            User user = new User();
            // without the prefixed join columns the user stays blank
            if(c.getColumnIndex(prefix+User.UserContract.USER_ID) != -1){
                user.setId(c.getLong(c.getColumnIndex(prefix+User.UserContract.USER_ID)));
                user.setFirstName(c.getString(c.getColumnIndex(prefix+ User.UserContract.FIRSTNAME)));
                user.setLastName(c.getString(c.getColumnIndex(prefix + User.UserContract.LASTNAME)));
                user.setAffinityId(c.getString(c.getColumnIndex(prefix+ User.UserContract.AFFINITY_ID)));
                if(c.getColumnIndex(prefix + User.UserContract.ROLETYPE) > 0){
                    user.setRoleType(c.getString(c.getColumnIndex(prefix + User.UserContract.ROLETYPE)));
                }
            }
            return user;
        }

        /**
         * Builds a SELECT DISTINCT over the double User join with ALL_COLUMNS_JOIN, sorted newest
         * first, with no grouping, having clause or limit. selection may hold ? placeholders, as
         * SELECTION_FOR_JOIN does, which are bound when the query runs.
         */
        public static String buildJoinQuery(String selection) {
            return SQLiteQueryBuilder.buildQueryString(true, JOIN_TABLES, ALL_COLUMNS_JOIN, selection, null, null, DEFAULT_JOIN_SORT, null);
        }
    }

    public interface DropboxMessageColumns {
        public static final String MESSAGE_ID = "messageId";
        public static final String MESSAGE_COMMENTS = "messageComments";
        public static final String MESSAGE_DATE = "messageDate";
        public static final String MESSAGE_SUBMISSION_STUDENT_ID = "messageSubmissionStudentId";
        public static final String MESSAGE_AUTHOR_ID = "messageAuthorId";
        public static final String MESSAGE_COURSE_ID = "messageCourseId";
        public static final String MESSAGE_BASKET_ID = "messageBasketId";
    }

}
