package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.DirtyColumns;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A notification about a user action or event, together with the contract used to store it.
 */
public class Notification {

    private String id;
    private Type type;
    /**
     * Milliseconds since the epoch, as returned by Calendar.getTimeInMillis; stored as-is in an
     * INTEGER column.
     */
    private long created;
    private boolean read;
    private boolean viewed;
    private String link;
    private NotificationAuthor author;
    private NotificationData data;
    /**
     * Boxed and initialised to false. Setting it to null makes getContentValues throw
     * NullPointerException when it unboxes the value.
     */
    private Boolean isDirty = false;

    private static final String TYPE_RESPONSE_CREATED = "dragnetThreadeddiscussionResponseCreated";
    private static final String TYPE_RESPONSE_CONTINUED = "dragnetThreadeddiscussionResponseContinued";
    private static final String TYPE_SUBMISSION_CREATED = "dragnetDropboxSubmissionCreated";
    private static final String TYPE_COMMENT = "comment";
    private static final String TYPE_FOLLOW_ME = "followMe";

    /**
     * The different types of notifications that could exist.
     */
    public enum Type {
        /**
         * Each constant pairs with one of the TYPE_ strings above. A new constant needs a branch
         * in both getTypeString and setType, or it is written as NULL and never read back.
         */
        RESPONSE_CREATED, RESPONSE_CONTINUED, SUBMISSION_CREATED, COMMENT, FOLLOW_ME
    }

    //Getters and setters

    /**
     * Returns the notificationId
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    /**
     * Requires type to be set. A switch on a null enum throws NullPointerException, so a
     * notification whose type string was never recognised fails here and in getContentValues.
     */
    public String getTypeString() {
        String typeString = null;
        switch (type) {
            case RESPONSE_CREATED:
                typeString = TYPE_RESPONSE_CREATED;
                break;
            case RESPONSE_CONTINUED:
                typeString = TYPE_RESPONSE_CONTINUED;
                break;
            case SUBMISSION_CREATED:
                typeString = TYPE_SUBMISSION_CREATED;
                break;
            case COMMENT:
                typeString = TYPE_COMMENT;
                break;
            case FOLLOW_ME:
                typeString = TYPE_FOLLOW_ME;
                break;
        }

        return typeString;
    }

    /**
     * Matching ignores case, so "COMMENT" and "comment" both give COMMENT. A null or unrecognised
     * string leaves the current type unchanged.
     */
    public void setType(String type) {
        if (TYPE_RESPONSE_CREATED.equalsIgnoreCase(type)) {
            this.type = Type.RESPONSE_CREATED;
        } else if (TYPE_RESPONSE_CONTINUED.equalsIgnoreCase(type)) {
            this.type = Type.RESPONSE_CONTINUED;
        } else if (TYPE_SUBMISSION_CREATED.equalsIgnoreCase(type)) {
            this.type = Type.SUBMISSION_CREATED;
        } else if (TYPE_COMMENT.equalsIgnoreCase(type)) {
            this.type = Type.COMMENT;
        } else if (TYPE_FOLLOW_ME.equalsIgnoreCase(type)) {
            this.type = Type.FOLLOW_ME;
        }
    }

    public long getCreated() {
        return created;
    }

    public void setCreatedLong(long created) {
        this.created = created;
    }

    /**
     * Keeps only the instant. The calendar's time zone is not stored.
     */
    public void setCreated(Calendar created) {
        this.created = created.getTimeInMillis();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public NotificationAuthor getAuthor() {
        return author;
    }

    public void setAuthor(NotificationAuthor author) {
        this.author = author;
    }

    public NotificationData getData() {
        return data;
    }

    public void setData(NotificationData data) {
        this.data = data;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

    public static class NotificationData {
        String id;
        String title;
        String content;
        String commentId;
        String courseTitle;
        String courseCode;
        String threadTitle;
        String dropBoxTitle;
        NotificationContext contexts;
        NotificationObject object;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCommentId() {
            return commentId;
        }

        public void setCommentId(String commentId) {
            this.commentId = commentId;
        }

        public String getCourseTitle() {
            return courseTitle;
        }

        public void setCourseTitle(String courseTitle) {
            this.courseTitle = courseTitle;
        }

        public String getCourseCode() {
            return courseCode;
        }

        public void setCourseCode(String courseCode) {
            this.courseCode = courseCode;
        }

        public String getThreadTitle() {
            return threadTitle;
        }

        public void setThreadTitle(String threadTitle) {
            this.threadTitle = threadTitle;
        }

        public String getDropBoxTitle() {
            return dropBoxTitle;
        }

        public void setDropBoxTitle(String dropBoxTitle) {
            this.dropBoxTitle = dropBoxTitle;
        }

        public NotificationContext getContexts() {
            return contexts;
        }

        public void setContexts(NotificationContext contexts) {
            this.contexts = contexts;
        }

        public NotificationObject getObject() {
            return object;
        }

        public void setObject(NotificationObject object) {
            this.object = object;
        }
    }

    public static class NotificationObject {
        String responseId;
        String description;
        String title;
        /**
         * Milliseconds since the epoch. It is set from a Calendar here, while fromCursor writes
         * the field directly.
         */
        long postedDate;
        ArrayList<Ancestor> ancestors;


        public String getResponseId() {
            return responseId;
        }

        public void setResponseId(String responseId) {
            this.responseId = responseId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getPostedDate() {
            return postedDate;
        }

        public void setPostedDate(Calendar postedDate) {
            this.postedDate = postedDate.getTimeInMillis();
        }

        public ArrayList<Ancestor> getAncestors() {
            return ancestors;
        }

        public void setAncestors(ArrayList<Ancestor> ancestors) {
            this.ancestors = ancestors;
        }
    }

    public static class NotificationContext {
        Course course;
        CourseItem courseItem;
        DiscussionTopic threadedDiscussionTopic;
        DiscussionThread threadedDiscussion;
        DropboxBasket dropboxBasket;

        public DropboxBasket getDropboxBasket() {
            return dropboxBasket;
        }

        public void setDropboxBasket(DropboxBasket dropboxBasket) {
            this.dropboxBasket = dropboxBasket;
        }

        public Course getCourse() {
            return course;
        }

        public void setCourse(Course course) {
            this.course = course;
        }

        public CourseItem getCourseItem() {
            return courseItem;
        }

        public void setCourseItem(CourseItem courseItem) {
            this.courseItem = courseItem;
        }

        public DiscussionTopic getThreadedDiscussionTopic() {
            return threadedDiscussionTopic;
        }

        public void setThreadedDiscussionTopic(DiscussionTopic threadedDiscussionTopic) {
            this.threadedDiscussionTopic = threadedDiscussionTopic;
        }

        public DiscussionThread getThreadedDiscussion() {
            return threadedDiscussion;
        }

        public void setThreadedDiscussion(DiscussionThread threadedDiscussion) {
            this.threadedDiscussion = threadedDiscussion;
        }
    }

    public static class NotificationAuthor {
        String id;
        String affinityId;
        String familyName;
        String givenName;
        boolean isPrivate;

        public String getFamilyName() {
            return familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        public void setPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
        }

        public String getAffinityId() {
            return affinityId;
        }

        public void setAffinityId(String affinityId) {
            this.affinityId = affinityId;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public static class Ancestor {
        String responseId;
        String authorId;
        /**
         * The depth is not persisted; rows keep only the top-level ancestor's response id.
         */
        long depth;

        public String getAuthorId() {
            return authorId;
        }

        public void setAuthorId(String authorId) {
            this.authorId = authorId;
        }

        public long getDepth() {
            return depth;
        }

        public void setDepth(long depth) {
            this.depth = depth;
        }

        public String getResponseId() {
            return responseId;
        }

        public void setResponseId(String responseId) {
            this.responseId = responseId;
        }
    }

    public interface NotificationColumns {
        public static final String NOTIFICATION_ID = "notificationId";
        public static final String NOTIFICATION_TYPE = "notificationType";
        public static final String NOTIFICATION_CREATED = "notificationCreated";
        public static final String NOTIFICATION_READ = "notificationRead";
        public static final String NOTIFICATION_VIEWED = "notificationViewed";
        public static final String NOTIFICATION_LINK = "notificationLink";
        public static final String NOTIFICATION_AUTHOR_ID = "notificationAuthorId";
        public static final String NOTIFICATION_AUTHOR_AFFINITY_ID = "notificationAuthorAffinityId";
        public static final String NOTIFICATION_AUTHOR_GIVEN_NAME = "notificationAuthorGivenName";
        public static final String NOTIFICATION_AUTHOR_FAMILY_NAME = "notificationAuthorFamilyName";
        public static final String NOTIFICATION_AUTHOR_IS_PRIVATE = "notificationAuthorIsPrivate";
        public static final String NOTIFICATION_DATA_TITLE = "notificationDataTitle";
        public static final String NOTIFICATION_DATA_ID = "notificationDataId";
        public static final String NOTIFICATION_DATA_CONTENT = "notificationDataContent";
        public static final String NOTIFICATION_DATA_COURSE_ID = "notificationDataCourseId";
        public static final String NOTIFICATION_DATA_COURSE_TITLE = "notificationDataCourseTitle";
        public static final String NOTIFICATION_DATA_COURSE_CODE = "notificationDataCourseCode";
        public static final String NOTIFICATION_DATA_DROPBOX_ID = "notificationDataDropboxId";
        public static final String NOTIFICATION_DATA_DROPBOX_TITLE = "notificationDataDropboxTitle";
        public static final String NOTIFICATION_DATA_COMMENT_ID = "notificationDataCommentId";
        public static final String NOTIFICATION_DATA_TOPIC_ID = "notificationDataTopicId";
        public static final String NOTIFICATION_DATA_THREAD_ID = "notificationDataThreadId";
        public static final String NOTIFICATION_DATA_THREAD_TITLE = "notificationDataThreadTitle";
        public static final String NOTIFICATION_DATA_OBJECT_RESPONSE_ID = "notificationDataObjectResponseId";
        public static final String NOTIFICATION_DATA_OBJECT_DESCRIPTION = "notificationDataObjectDescription";
        public static final String NOTIFICATION_DATA_OBJECT_TITLE = "notificationDataObjectTitle";
        public static final String NOTIFICATION_DATA_OBJECT_POSTED_DATE = "notificationDataObjectPostedTime";
        public static final String NOTIFICATION_DATA_OBJECT_TOP_LEVEL_ANCESTOR_ID = "notificationDataObjectTopLevelAncestorId";
    }

    public static class NotificationContract implements BaseColumns, NotificationColumns, DirtyColumns {
        public static final String TABLE_NAME = "Notification";
        /**
         * notificationId is UNIQUE, so a second insert with the same id fails unless the provider
         * resolves the conflict. The column order here matches ALL_COLUMNS.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTIFICATION_ID + " STRING UNIQUE, " + NOTIFICATION_TYPE + " STRING, " + NOTIFICATION_CREATED + " INTEGER, " + NOTIFICATION_READ + " INTEGER, " + NOTIFICATION_VIEWED + " INTEGER, " + NOTIFICATION_LINK + " STRING, " + NOTIFICATION_AUTHOR_ID + " STRING, " + NOTIFICATION_AUTHOR_AFFINITY_ID + " STRING, " + NOTIFICATION_AUTHOR_GIVEN_NAME + " STRING, " + NOTIFICATION_AUTHOR_FAMILY_NAME + " STRING, " + NOTIFICATION_AUTHOR_IS_PRIVATE + " INTEGER, " + NOTIFICATION_DATA_ID + " STRING, " + NOTIFICATION_DATA_TITLE + " STRING, " + NOTIFICATION_DATA_CONTENT + " STRING, " + NOTIFICATION_DATA_COURSE_ID + " LONG, " + NOTIFICATION_DATA_COURSE_TITLE + " STRING, " + NOTIFICATION_DATA_COURSE_CODE + " STRING, " + NOTIFICATION_DATA_DROPBOX_ID + " LONG, " + NOTIFICATION_DATA_DROPBOX_TITLE + " STRING, " + NOTIFICATION_DATA_COMMENT_ID + " STRING, " + NOTIFICATION_DATA_TOPIC_ID + " LONG, " + NOTIFICATION_DATA_THREAD_ID + " LONG, " + NOTIFICATION_DATA_THREAD_TITLE + " STRING, " + NOTIFICATION_DATA_OBJECT_RESPONSE_ID + " STRING, " + NOTIFICATION_DATA_OBJECT_DESCRIPTION + " STRING, " + NOTIFICATION_DATA_OBJECT_TITLE + " STRING, " + NOTIFICATION_DATA_OBJECT_POSTED_DATE + " LONG, " + NOTIFICATION_DATA_OBJECT_TOP_LEVEL_ANCESTOR_ID + " STRING, dirty INTEGER)";
        public static final String CONTENT_PATH = "notification";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.notification";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.notification";
        /**
         * fromCursor reads columns by name, not position, so this order matters only to callers
         * that index by position.
         */
        public static final String[] ALL_COLUMNS = {_ID, NOTIFICATION_ID, NOTIFICATION_TYPE, NOTIFICATION_CREATED, NOTIFICATION_READ, NOTIFICATION_VIEWED, NOTIFICATION_LINK, NOTIFICATION_AUTHOR_ID, NOTIFICATION_AUTHOR_AFFINITY_ID, NOTIFICATION_AUTHOR_GIVEN_NAME, NOTIFICATION_AUTHOR_FAMILY_NAME, NOTIFICATION_AUTHOR_IS_PRIVATE, NOTIFICATION_DATA_ID, NOTIFICATION_DATA_TITLE, NOTIFICATION_DATA_CONTENT, NOTIFICATION_DATA_COURSE_ID, NOTIFICATION_DATA_COURSE_TITLE, NOTIFICATION_DATA_COURSE_CODE, NOTIFICATION_DATA_DROPBOX_ID, NOTIFICATION_DATA_DROPBOX_TITLE, NOTIFICATION_DATA_COMMENT_ID, NOTIFICATION_DATA_TOPIC_ID, NOTIFICATION_DATA_THREAD_ID, NOTIFICATION_DATA_THREAD_TITLE, NOTIFICATION_DATA_OBJECT_RESPONSE_ID, NOTIFICATION_DATA_OBJECT_DESCRIPTION, NOTIFICATION_DATA_OBJECT_TITLE, NOTIFICATION_DATA_OBJECT_POSTED_DATE, NOTIFICATION_DATA_OBJECT_TOP_LEVEL_ANCESTOR_ID, "dirty"};

        public static ContentValues getContentValues(Notification notification) {
            ContentValues values = new ContentValues();
            values.put(NOTIFICATION_ID, notification.id);
            values.put(NOTIFICATION_TYPE, notification.getTypeString());
            values.put(NOTIFICATION_CREATED, notification.created);
            values.put(NOTIFICATION_READ, notification.read ? 1 : 0);
            values.put(NOTIFICATION_VIEWED, notification.viewed ? 1 : 0);
            values.put(NOTIFICATION_LINK, notification.link);
            // A null author id is written as an empty string, so rows written here never hold NULL
            // in this column. Author and data must both be non-null for this method.
            values.put(NOTIFICATION_AUTHOR_ID, notification.author.getId() != null ? notification.author.getId() : "");
            values.put(NOTIFICATION_AUTHOR_AFFINITY_ID, notification.author.affinityId);
            values.put(NOTIFICATION_AUTHOR_GIVEN_NAME, notification.author.givenName);
            values.put(NOTIFICATION_AUTHOR_FAMILY_NAME, notification.author.familyName);
            values.put(NOTIFICATION_AUTHOR_IS_PRIVATE, notification.author.isPrivate ? 1 : 0);
            values.put(NOTIFICATION_DATA_TITLE, notification.data.title);
            values.put(NOTIFICATION_DATA_CONTENT, notification.data.content);

            // Only the columns for the notification's type are put. The rest stay absent from the
            // values, so an insert leaves them NULL and reading the row back yields null strings
            // for them.
            if (notification.type == Type.COMMENT) {
                values.put(NOTIFICATION_DATA_ID, notification.data.id);
                values.put(NOTIFICATION_DATA_COMMENT_ID, notification.data.commentId);
            } else if (notification.type == Type.SUBMISSION_CREATED) {
                // For submissions, the course id column holds the course's manhattanId. It needs
                // contexts, course and dropbox basket all set, or this throws
                // NullPointerException.
                values.put(NOTIFICATION_DATA_COURSE_ID, notification.data.getContexts().getCourse().getManhattanId());
                values.put(NOTIFICATION_DATA_COURSE_TITLE, notification.data.courseTitle);
                values.put(NOTIFICATION_DATA_COURSE_CODE, notification.data.courseCode);
                values.put(NOTIFICATION_DATA_DROPBOX_ID, notification.data.getContexts().getDropboxBasket().getId());
                values.put(NOTIFICATION_DATA_DROPBOX_TITLE, notification.data.dropBoxTitle);
            } else if (notification.type == Type.RESPONSE_CREATED || notification.type == Type.RESPONSE_CONTINUED) {
                // Response notifications need contexts with course, threaded discussion and topic,
                // plus an object with a non-null ancestors list. The course code is not written on
                // this branch, so it reads back as null.
                values.put(NOTIFICATION_DATA_COURSE_ID, notification.data.getContexts().getCourse().getManhattanId());
                values.put(NOTIFICATION_DATA_COURSE_TITLE, notification.data.courseTitle);
                values.put(NOTIFICATION_DATA_THREAD_ID, notification.data.getContexts().getThreadedDiscussion().getId());
                values.put(NOTIFICATION_DATA_THREAD_TITLE, notification.data.threadTitle);
                values.put(NOTIFICATION_DATA_TOPIC_ID, notification.data.getContexts().getThreadedDiscussionTopic().getId());
                values.put(NOTIFICATION_DATA_OBJECT_RESPONSE_ID, notification.data.getObject().getResponseId());
                values.put(NOTIFICATION_DATA_OBJECT_DESCRIPTION, notification.data.getObject().getDescription());
                values.put(NOTIFICATION_DATA_OBJECT_TITLE, notification.data.getObject().getTitle());
                values.put(NOTIFICATION_DATA_OBJECT_POSTED_DATE, notification.data.getObject().getPostedDate());

                // Only the top-level ancestor is stored
                if (!notification.data.getObject().getAncestors().isEmpty()) {
                    // The first element of the list is taken as the top-level ancestor. An empty
                    // list leaves the column unset, so it stays NULL on insert.
                    values.put(NOTIFICATION_DATA_OBJECT_TOP_LEVEL_ANCESTOR_ID, notification.data.getObject().getAncestors().get(0).getResponseId());
                }
            }

            values.put("dirty", notification.isDirty ? 1 : 0);
            return values;
        }

        /**
         * The cursor must include every column in ALL_COLUMNS, because each lookup is by name. The
         * unread queries project only _ID and the read flag, so their cursors cannot be passed
         * here.
         */
        public static Notification fromCursor(Cursor cursor) {
            Notification notification = new Notification();
            notification.id = (cursor.getString(cursor.getColumnIndex(NOTIFICATION_ID)));
            // The type must be restored before the branches below, which choose the context
            // objects to rebuild from it. An unrecognised stored string leaves the type null, so
            // only the common fields are filled.
            notification.setType(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TYPE)));
            notification.created = cursor.getLong(cursor.getColumnIndex(NOTIFICATION_CREATED));
            notification.read = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_READ)) != 0;
            notification.viewed = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_VIEWED)) != 0;
            notification.link = cursor.getString(cursor.getColumnIndex(NOTIFICATION_LINK));
            notification.author = new NotificationAuthor();
            notification.author.id = cursor.getString(cursor.getColumnIndex(NOTIFICATION_AUTHOR_ID));
            notification.author.affinityId = cursor.getString(cursor.getColumnIndex(NOTIFICATION_AUTHOR_AFFINITY_ID));
            notification.author.givenName = cursor.getString(cursor.getColumnIndex(NOTIFICATION_AUTHOR_GIVEN_NAME));
            notification.author.familyName = cursor.getString(cursor.getColumnIndex(NOTIFICATION_AUTHOR_FAMILY_NAME));
            notification.author.isPrivate = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_AUTHOR_IS_PRIVATE)) != 0;
            notification.data = new NotificationData();
            notification.data.id = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_ID));
            notification.data.commentId = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COMMENT_ID));
            notification.data.title = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_TITLE));
            notification.data.content = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_CONTENT));
            notification.data.threadTitle = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_THREAD_TITLE));
            notification.data.courseTitle = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_TITLE));
            notification.data.courseCode = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_CODE));
            notification.data.dropBoxTitle = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_DROPBOX_TITLE));
            // Contexts is always non-null after reading, but COMMENT and FOLLOW_ME rows leave it
            // empty and leave data.object null.
            notification.data.contexts = new NotificationContext();

            if ((notification.type == Type.SUBMISSION_CREATED)) {
                notification.data.contexts.course = new Course();
                notification.data.contexts.course.setCampusId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_ID)));
                notification.data.contexts.course.setTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_TITLE)));
                notification.data.contexts.course.setCode(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_CODE)));
                notification.data.contexts.dropboxBasket = new DropboxBasket();
                notification.data.contexts.dropboxBasket.setId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_DROPBOX_ID)));
                // The same stored course id fills both the course and the basket's course id,
                // since the row keeps only one course id.
                notification.data.contexts.dropboxBasket.setBasketCourseId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_ID)));
                notification.data.contexts.dropboxBasket.setTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_DROPBOX_TITLE)));
            } else if ((notification.type == Type.RESPONSE_CREATED) || (notification.type == Type.RESPONSE_CONTINUED)) {

                notification.data.contexts.course = new Course();
                notification.data.contexts.course.setCampusId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_ID)));
                notification.data.contexts.course.setTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_TITLE)));
                notification.data.contexts.course.setCode(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_COURSE_CODE)));
                notification.data.contexts.threadedDiscussionTopic = new DiscussionTopic();
                notification.data.contexts.threadedDiscussionTopic.setId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_TOPIC_ID)));
                notification.data.contexts.threadedDiscussion = new DiscussionThread();
                notification.data.contexts.threadedDiscussion.setId(cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_THREAD_ID)));

                notification.data.object = new NotificationObject();
                notification.data.object.setResponseId(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_OBJECT_RESPONSE_ID)));
                notification.data.object.setDescription(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_OBJECT_DESCRIPTION)));
                notification.data.object.postedDate = (cursor.getLong(cursor.getColumnIndex(NOTIFICATION_DATA_OBJECT_POSTED_DATE)));
                notification.data.object.setTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_OBJECT_TITLE)));
                // The ancestors list always has exactly one entry here. Its response id is null
                // when no ancestor was stored, so callers cannot use list size to tell if an
                // ancestor exists.
                Ancestor ancestor = new Ancestor();
                ancestor.responseId = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA_OBJECT_TOP_LEVEL_ANCESTOR_ID));
                ArrayList<Ancestor> ancestors = new ArrayList<>();
                ancestors.add(ancestor);
                notification.data.object.setAncestors(ancestors);
            }

            // Only the value 1 counts as dirty, which matches the 1/0 written by getContentValues
            // and markAllAsRead.
            notification.isDirty = cursor.getInt(cursor.getColumnIndex("dirty")) == 1;

            return notification;
        }


        /**
         * Matches on the notificationId column, not _ID. The UNIQUE constraint gives at most one
         * row.
         */
        public static QueryArgs generateQueryArgsSingle(String notificationId) {
            return new QueryArgs(CONTENT_URI, ALL_COLUMNS, NOTIFICATION_ID + "=?", new String[]{notificationId}, null);
        }

        /**
         * Generates {@link QueryArgs} for all {@link com.dratetia.api.data.Notification}s, newest first.
         */
        public static QueryArgs generateQueryArgsAll() {
            return new QueryArgs(CONTENT_URI, ALL_COLUMNS, null, null, NOTIFICATION_CREATED + " DESC");
        }

        /**
         * Generates {@link QueryArgs} for all {@link com.dratetia.api.data.Notification}s in a course
         *
         * @param courseId The manhattanId of the course
         */
        public static QueryArgs generateQueryArgsAllInCourse(long courseId) {
            // The course id is bound as a string argument. It is compared against the column that
            // holds the manhattanId for submission and response rows, so COMMENT and FOLLOW_ME
            // rows never match.
            return new QueryArgs(CONTENT_URI, ALL_COLUMNS, NOTIFICATION_DATA_COURSE_ID + "=?", new String[]{String.valueOf(courseId)}, null);
        }

        /**
         * Generates {@link QueryArgs} for all unread {@link com.dratetia.api.data.Notification}s.
         */
        public static QueryArgs generateQueryArgsUnread() {
            return new QueryArgs(CONTENT_URI, new String[] {_ID, NOTIFICATION_READ}, NOTIFICATION_READ + "=?", new String[] {"0"}, null);
        }

        /**
         * Generates {@link QueryArgs} for all unread {@link com.dratetia.api.data.Notification}s in a course.
         *
         * @param courseId The manhattanId of the course
         */
        public static QueryArgs generateQueryArgsUnreadInCourse(long courseId) {
            return new QueryArgs(CONTENT_URI, new String[] {_ID, NOTIFICATION_READ}, NOTIFICATION_READ + "=? AND " +
                    NOTIFICATION_DATA_COURSE_ID + "=?", new String[] {"0", String.valueOf(courseId)}, null);
        }

        /**
         * Builds {@link QueryArgs} from the provided ones, additionally constrained to unread
         * {@link com.dratetia.api.data.Notification}s.
         *
         * @return A new {@link QueryArgs} instance selecting only unread results.
         */
        private static QueryArgs generateQueryArgsUnread(QueryArgs queryArgs) {
            String selection = null;
            String[] selectionArgs = null;
            if (queryArgs.selection == null || queryArgs.selection.trim().length() == 0) {
                selection = NOTIFICATION_READ + "=?";
                selectionArgs = new String[] {"0"};
            } else {
                selection = queryArgs.selection + " AND " + NOTIFICATION_READ + "=?";
                // When a selection is given, selectionArgs must be non-null, or reading its length
                // throws NullPointerException.
                selectionArgs = new String[queryArgs.selectionArgs.length + 1];
                selectionArgs[selectionArgs.length - 1] = "0";
                System.arraycopy(queryArgs.selectionArgs, 0, selectionArgs, 0, queryArgs.selectionArgs.length);
            }
            return new QueryArgs(queryArgs.uri, queryArgs.projection, selection, selectionArgs, queryArgs.sortOrder);
        }

        /**
         * This runs the query on the calling thread and counts the rows returned. The projection
         * is kept to two columns because only the count is used.
         */
        public static int blockingGetUnreadCount(ContentResolver contentResolver) {
            Cursor cursor = null;
            try {
                QueryArgs queryArgs = generateQueryArgsUnread();
                cursor = contentResolver.query(queryArgs.uri, queryArgs.projection, queryArgs.selection, queryArgs.selectionArgs, queryArgs.sortOrder);
                return cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Marks all {@link com.dratetia.api.data.Notification}s constrained by the provided {@link QueryArgs} as read.
         */
        public static void markAllAsRead(ContentResolver contentResolver, QueryArgs queryArgs) {
            ContentValues values = new ContentValues();
            values.put(NOTIFICATION_READ, 1);
            // The row is flagged dirty along with the read change, so it can be told apart from
            // rows as last received.
            values.put("dirty", 1);
            // Only the selection and its arguments from queryArgs are used. The update always
            // targets CONTENT_URI, whatever uri the caller passed.
            queryArgs = generateQueryArgsUnread(queryArgs);

            contentResolver.update(CONTENT_URI, values, queryArgs.selection, queryArgs.selectionArgs);
        }

        /**
         * Marks the selected Notification as viewed.
         *
         * @param notification The notification that is selected.
         * @param contentResolver The ContentResolver that is being called.
         */
        public static void markAsViewed(Notification notification, ContentResolver contentResolver) {
            ContentValues values = new ContentValues();
            // Unlike markAllAsRead, this sets no dirty flag and sends the update through
            // UriUtil.addDontSync.
            values.put(NOTIFICATION_VIEWED, 1);

            // Every row whose notificationId equals the notification's id is matched. Under the
            // UNIQUE constraint that is at most one row.
            contentResolver.update(UriUtil.addDontSync(CONTENT_URI), values, NOTIFICATION_ID + "=?", new String[] {notification.getId()});
        }
    }
}
