/*
 * Holds one share-stream post and converts it between three forms: an Android Parcel, a
 * ContentValues row for the ShareStreamItem SQLite table, and a Cursor row from that table joined
 * with the User and Course tables. The nested ShareStreamItemContract defines the table schema,
 * content URIs, join projection and query helpers, and its getContentValues and fromCursor are the
 * write and read halves of the same row layout. Course membership is encoded in the groups array
 * as strings of the form "course_<id>", which the helper methods parse and getContentValues uses
 * to fill the course id column when no Course object is attached. writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order.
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
import android.text.TextUtils;

import com.dratetia.api.provider.DirtyColumns;
import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;
import com.tack.android.util.TackUtil;

import java.util.Calendar;

/**
 * Fields are package-private so the nested contract can read and write them directly in
 * getContentValues and fromCursor; only the entry type goes through a setter there, so that
 * mEntryType stays in step with the stored string.
 */
public class ShareStreamItem implements Parcelable {


    /**
     * Group value that isSharedWithFollowers looks for, compared case-insensitively; it holds the
     * same text as the public FOLLOWERS_COURSE_GROUP.
     */
    private static String MY_SCHOOL = "__myschool";

    /**
     * setEntryType maps strings onto these names case-insensitively, and UNKNOWN catches every
     * non-empty string that matches none of the other four.
     */
    public static enum EntryType {
        THREADED_DISCUSSION,
        BLOG_ENTRY,
        IMAGE_ENTRY,
        VIDEO_ENTRY,
        UNKNOWN
    }

    /**
     * Public group value callers can put into groups to make isSharedWithFollowers return true.
     */
    public static final String FOLLOWERS_COURSE_GROUP = "__myschool";

    String id;
    String entryId;
    /**
     * The string form is what gets parcelled and persisted; mEntryType is its enum twin, and both
     * setters of the type assign the pair together.
     */
    String entryType;
    String title;
    String content;
    String url;
    int version;
    int commentCount;
    long sharedDate;
    long updatedDate;
    long streamSortDate;
    long courseItemId;
    String blogId;
    String status;
    String[] tags;
    /**
     * Entries such as "course_42" link the item to a course and "__myschool" marks it as shared
     * with followers; the course and follower helpers loop over this array without a null check,
     * so it must be non-null before they are called.
     */
    String[] groups;
    boolean isDirty = false;
    boolean cachedFromDashStream;

    /**
     * Stays null after the no-argument constructor until setEntryType or setEntryTypeEnum runs, so
     * getType can return null for a bare instance.
     */
    private EntryType mEntryType;

    User author;
    Topic topic;
    Media media;
    Course course;

    public ShareStreamItem() {

    }

    /**
     * Builds a new, locally authored blog post: type BLOG_ENTRY, status "Published", and no id or
     * entry id, since none is assigned here.
     */
    public static ShareStreamItem createStreamPost(String title, String content, String[] tags, String[] group, User author ) {

        ShareStreamItem item = new ShareStreamItem();
        item.setTitle(title);
        item.setContent(content);
        item.setGroups(group);
        item.setTags(tags);
        item.setEntryTypeEnum(EntryType.BLOG_ENTRY);
        item.setStatus("Published");
        item.setAuthor(author);

        // One clock reading is reused so the sort, updated and shared dates are identical, and
        // SORT_DEFAULT ordering places the new post by that same instant.
        long now = System.currentTimeMillis();
        item.setStreamSortDateLong(now);
        item.setUpdatedDateLong(now);
        item.setSharedDateLong(now);
        // Marked dirty, which getContentValues stores as 1 in the dirty column.
        item.setIsDirty(true);

        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryType() {
        return entryType;
    }

    /**
     * Stores the string as given and derives the enum from it; for example "image_entry" keeps
     * that lower-case text in entryType while mEntryType becomes IMAGE_ENTRY, and "poll" becomes
     * UNKNOWN.
     */
    public void setEntryType(String entryType) {

        // Null or empty input falls back to blog, and the string is replaced by "BLOG_ENTRY" so
        // that parcelling or persisting later writes a non-empty type.
        if (TextUtils.isEmpty(entryType)) {
            this.entryType = "BLOG_ENTRY";
            mEntryType = EntryType.BLOG_ENTRY;
            return;
        } else {
            this.entryType = entryType;
        }

        if (entryType.equalsIgnoreCase("THREADED_DISCUSSION")) {
            mEntryType = EntryType.THREADED_DISCUSSION;
        }
        else if (entryType.equalsIgnoreCase("IMAGE_ENTRY")) {
            mEntryType = EntryType.IMAGE_ENTRY;
        }
        else if (entryType.equalsIgnoreCase("VIDEO_ENTRY")) {
            mEntryType = EntryType.VIDEO_ENTRY;
        }
        else if (entryType.equalsIgnoreCase("BLOG_ENTRY")) {
            mEntryType = EntryType.BLOG_ENTRY;
        }
        else {
            mEntryType = EntryType.UNKNOWN;
        }
    }

    /**
     * The enum name becomes the string form, so BLOG_ENTRY is stored as "BLOG_ENTRY"; a null
     * argument throws NullPointerException at toString.
     */
    public void setEntryTypeEnum(EntryType entryType) {
        this.entryType = entryType.toString();
        this.mEntryType = entryType;
    }

    /**
     * Returns the enum derived by the entry type setters, not a fresh parse of the stored string.
     */
    public EntryType getType() {
        return mEntryType;
    }



    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }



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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public long getSharedDate() {
        return sharedDate;
    }

    public void setSharedDateLong(long sharedDate) {
        this.sharedDate = sharedDate;
    }

    /**
     * Calendar setters keep only epoch milliseconds; a null Calendar throws NullPointerException.
     */
    public void setSharedDate(Calendar sharedDate) {
        this.sharedDate = sharedDate.getTimeInMillis();
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDateLong(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setUpdatedDate(Calendar updatedDate) {
        this.updatedDate = updatedDate.getTimeInMillis();
    }


    public long getStreamSortDate() {
        return streamSortDate;
    }

    public void setStreamSortDateLong(long value) {
        this.streamSortDate = value;
    }

    public void setStreamSortDate(Calendar streamSortDate) {
        this.streamSortDate = streamSortDate.getTimeInMillis();
    }

    public long getCourseItemId() {
        return courseItemId;
    }

    public void setCourseItemId(long courseItemId) {
        this.courseItemId = courseItemId;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }


    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    /**
     * The boxed argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }


    public Boolean getIsDirty() {
        return this.isDirty;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }


    public void setCourse(Course course) {
        this.course = course;
    }

    public Course getCourse() {
        return course;
    }

    /**
     * Writes the same field as setCourse; the two setters are interchangeable.
     */
    public void setSharedCourse(Course course) {
        this.course = course;
    }


    public boolean isCachedFromDashStream() {
        return this.cachedFromDashStream;
    }

    public void setCachedFromDashStream(boolean cachedFromDashStream) {
        this.cachedFromDashStream = cachedFromDashStream;
    }



    /**
     * Checks whether any group names this course id; with groups {"__myschool", "course_42"}, an
     * argument of 42 returns true and 7 returns false.
     */
    public boolean isItemInCourse(long courseId)
    {

        for (int i=0; i< groups.length; i++) {

            String courseGroups = groups[i];

            // Every "course_" occurrence is stripped before parsing, so a group that contains the
            // prefix but leaves non-digits behind makes Long.parseLong throw
            // NumberFormatException.
            if (courseGroups.contains("course_") && Long.parseLong(courseGroups.replace("course_", "")) == courseId) {
                return true;
            }

        }

        return false;

    }


    /**
     * True as soon as one group contains "course_"; the id after the prefix is not parsed or
     * checked here.
     */
    public boolean isItemInAnyCourse()
    {

        for (int i=0; i< groups.length; i++) {

            String courseGroups = groups[i];

            if (courseGroups.contains("course_")) {
                return true;
            }

        }

        return false;

    }

    /**
     * Inverse of the parsing in isItemInCourse and getCourseIdFromGroup: 42 gives "course_42".
     */
    public static String makeCourseGroupFromId(long courseId) {
        return "course_" + courseId;
    }

    /**
     * Case-insensitive match against "__myschool"; an empty groups array returns false.
     */
    public boolean isSharedWithFollowers() {
        for (String group : groups) {
            if (group.equalsIgnoreCase(MY_SCHOOL)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the id from the first course group found, for example 42 for {"course_42",
     * "course_9"}, or -1 when no group contains "course_"; getContentValues stores this value as
     * the course id when no Course object is set.
     */
    public long getCourseIdFromGroup()
    {

        for (int i=0; i< groups.length; i++) {

            String courseGroups = groups[i];

            if (courseGroups.contains("course_")) {
                String idString = courseGroups.replace("course_", "");
                return Long.parseLong(idString);
            }

        }

        return -1;

    }


    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is a wire format: the Parcel constructor reads the same sequence, so
     * adding, removing or reordering a field must be done in both places.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(entryId);
        out.writeString(entryType);
        out.writeString(title);
        out.writeString(content);
        out.writeString(url);
        out.writeInt(version);
        out.writeInt(commentCount);
        out.writeLong(sharedDate);
        out.writeLong(updatedDate);
        out.writeLong(streamSortDate);
        out.writeLong(courseItemId);
        out.writeString(blogId);
        out.writeString(status);
        // Parcel.writeStringArray records a null array as a null marker, and createStringArray on
        // the read side returns null for it.
        out.writeStringArray(tags);
        out.writeStringArray(groups);
        // Booleans travel as ints, 1 for true and 0 for false, and are decoded by comparison with
        // 1.
        out.writeInt(isDirty ? 1 : 0 );
        // Nested objects are written with writeParcelable, which also accepts null and reads back
        // as null.
        out.writeParcelable(author, flags);
        out.writeParcelable(topic, flags);
        out.writeParcelable(media, flags);
        out.writeParcelable(course, flags);
        out.writeInt(cachedFromDashStream? 1 : 0);
    }


    /**
     * Android's Parcelable contract uses this static CREATOR to rebuild instances and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<ShareStreamItem> CREATOR
            = new Parcelable.Creator<ShareStreamItem>() {
        public ShareStreamItem createFromParcel(Parcel in) {
            return new ShareStreamItem(in);
        }

        public ShareStreamItem[] newArray(int size) {
            return new ShareStreamItem[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them.
     */
    public ShareStreamItem(Parcel in) {

        isDirty = false;
        id = in.readString();
        entryId = in.readString();

        // Goes through setEntryType so mEntryType, which is not parcelled, is rebuilt from the
        // string.
        this.setEntryType(in.readString());

        title = in.readString();
        content = in.readString();
        url = in.readString();
        version = in.readInt();
        commentCount = in.readInt();
        sharedDate = in.readLong();
        updatedDate = in.readLong();
        streamSortDate = in.readLong();
        courseItemId = in.readLong();
        blogId = in.readString();
        status = in.readString();
        tags = in.createStringArray();
        groups = in.createStringArray();

        isDirty = in.readInt() == 1;

        // Each nested read uses the class loader of the expected type so the Parcel can find that
        // class's CREATOR.
        author = in.readParcelable(User.class.getClassLoader());
        topic = in.readParcelable(Topic.class.getClassLoader());
        media = in.readParcelable(Media.class.getClassLoader());
        course = in.readParcelable(Course.class.getClassLoader());

        cachedFromDashStream =  in.readInt() == 1;

    }





    /**
     * Column names for the ShareStreamItem table; each carries a table-specific prefix, which
     * keeps them distinct from User and Course columns when fromCursor looks them up by bare name
     * in a joined cursor.
     */
    public static interface ShareStreamitemColumns {
        final static String SHARE_STREAM_ITEM_ID = "shareStreamItemId";
        final static String ENTRY_ID = "shareStreamItemEntryId";
        final static String ENTRY_TYPE = "shareStreamItemEntryType";

        final static String TITLE = "shareStreamItemTitle";
        final static String CONTENT = "shareStreamItemContent";
        final static String URL = "shareStreamItemUrl";
        final static String VERSION = "shareStreamItemVersion";
        final static String COMMENT_COUNT = "shareStreamItemCommentCount";

        final static String SHARED_DATE = "shareStreamItemSharedDate";
        final static String UPDATED_DATE = "shareStreamItemUpdatedDate";
        final static String STREAM_SORT_DATE = "shareStreamStreamSortDate";
        final static String COURSE_ITEM_ID = "shareStreamItemCourseItemId";

        final static String BLOG_ID = "shareStreamItemBlogId";
        final static String STATUS = "shareStreamItemStatus";

        final static String TAGS = "shareStreamItemTags";
        final static String GROUPS = "shareStreamItemGroups";

        final static String AUTHOR_ID = "shareStreamAuthorId";

        final static String TOPIC_ID = "shareStreamTopicId";
        final static String TOPIC_TITLE = "shareStreamTopicTitle";
        final static String TOPIC_CONTENT = "shareStreamTopicContent";

        final static String MEDIA_TYPE = "shareStreamMediaType";
        final static String MEDIA_URL = "shareStreamMediaUrl";
        final static String MEDIA_ALT = "shareStreamMediaAlt";
        final static String MEDIA_REQUEST_ID = "shareStreamMediaRequestId";
        final static String MEDIA_TITLE = "shareStreamMediaTitle";
        final static String MEDIA_DESCRIPTION = "shareStreamMediaDescription";
        final static String MEDIA_THUMBNAIL = "shareStreamMediaThumbnail";
        final static String MEDIA_HREF = "shareStreamMediaHref";
        final static String MEDIA_SOURCE = "shareStreamMediaSource";
        final static String MEDIA_FILENAME = "shareStreamMediaFilename";
        final static String MEDIA_URI = "shareStreamMediaUri";
        final static String MEDIA_LOCAL_FILE_PATH = "shareStreamMediaLocalFilePath";

        final static String COURSE_ID = "shareStreamItemCourseId";
        final static String CACHED_FROM_DASH = "shareStreamCacheFromDash";

        }

    /**
     * Table contract for the content provider: schema, URIs, MIME types, join projection, and
     * conversion between items and rows.
     */
    public static class ShareStreamItemContract implements BaseColumns, ShareStreamitemColumns, DirtyColumns {


        public static final String TABLE_NAME = "ShareStreamItem";

        public static final String CONTENT_PATH = "shareStreamItem";

        /**
         * Directory and single-item MIME types that share the same vnd.pearson.api subtype built
         * from CONTENT_PATH.
         */
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api." + CONTENT_PATH;

        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api." + CONTENT_PATH;

        /**
         * Collection URI; contentUriForEntryId appends an entry id to it to address a single item.
         */
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();

        /**
         * ENTRY_ID is UNIQUE, so the table holds at most one row per entry id; the dirty column is
         * named by the literal "dirty", which getContentValues, ALL_COLUMNS_JOIN and fromCursor
         * all use by that same literal.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
                " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SHARE_STREAM_ITEM_ID + " STRING, "
                + ENTRY_ID + " STRING UNIQUE, "
                + ENTRY_TYPE + " STRING, "
                + TITLE + " STRING, "
                + CONTENT + " STRING, "
                + URL + " STRING, "
                + VERSION + " STRING, "
                + COMMENT_COUNT + " INTEGER, "
                + SHARED_DATE + " INTEGER, "
                + UPDATED_DATE + " INTEGER, "
                + STREAM_SORT_DATE + " INTEGER, "
                + COURSE_ITEM_ID + " INTEGER, "
                + BLOG_ID + " STRING, "
                + STATUS + " STRING, "
                + TAGS + " STRING, "
                + GROUPS + " STRING, "
                + AUTHOR_ID + " STRING, "
                + TOPIC_ID + " INTEGER, "
                + TOPIC_TITLE + " STRING, "
                + TOPIC_CONTENT + " STRING, "
                + MEDIA_TYPE + " STRING, "
                + MEDIA_URL + " STRING, "
                + MEDIA_ALT + " STRING, "
                + MEDIA_REQUEST_ID + " STRING, "
                + MEDIA_TITLE + " STRING, "
                + MEDIA_DESCRIPTION + " STRING, "
                + MEDIA_THUMBNAIL + " STRING, "
                + MEDIA_HREF + " STRING, "
                + MEDIA_SOURCE + " STRING, "
                + MEDIA_FILENAME + " STRING, "
                + MEDIA_URI + " STRING, "
                + MEDIA_LOCAL_FILE_PATH + " STRING, "
                + COURSE_ID + " INTEGER, "
                + CACHED_FROM_DASH + " INTEGER, "
                + "dirty INTEGER)";


        /**
         * Newest update first; buildJoinQuery uses this ordering.
         */
        public static final String SORT_DEFAULT = UPDATED_DATE + " DESC";


        /**
         * Left outer joins keep every stream item even when no User row matches its author id or
         * no Course row matches its course id; the joined columns are NULL for such rows. Course
         * is matched on courseCampusId, which getContentValues fills from the course's campus id
         * or from the groups.
         */
        private static final String JOIN_TABLES =

                ShareStreamItemContract.TABLE_NAME + " LEFT OUTER JOIN "

                        + "User"
                        + " ON ("
                        + TABLE_NAME + "." + AUTHOR_ID
                        + " = "
                        + "User.affinityId" + ")"

                        + " LEFT OUTER JOIN "

                        + "Course"

                        + " ON ("
                        + TABLE_NAME + "." + COURSE_ID
                        + " = "
                        + "Course.courseCampusId" + ")"

                ;


        /**
         * Projection shared by every query helper here; _id is qualified with this table and
         * aliased so the result column is named plain _id, and fromCursor relies on the other
         * columns by their bare names.
         */
        public static final String[] ALL_COLUMNS_JOIN = {

                // SHARE STREAM ITEM
                TABLE_NAME + "." + _ID + " AS _id",
                TABLE_NAME + "." + SHARE_STREAM_ITEM_ID,
                TABLE_NAME + "." + ENTRY_ID,
                TABLE_NAME + "." + ENTRY_TYPE,

                TABLE_NAME + "." + TITLE,
                TABLE_NAME + "." + COMMENT_COUNT,
                TABLE_NAME + "." + CONTENT,
                TABLE_NAME + "." + URL,
                TABLE_NAME + "." + VERSION,
                TABLE_NAME + "." + SHARED_DATE,
                TABLE_NAME + "." + UPDATED_DATE,
                TABLE_NAME + "." + STREAM_SORT_DATE,
                TABLE_NAME + "." + COURSE_ITEM_ID,
                TABLE_NAME + "." + BLOG_ID,
                TABLE_NAME + "." + STATUS,
                TABLE_NAME + "." + TAGS,
                TABLE_NAME + "." + GROUPS,
                TABLE_NAME + "." + AUTHOR_ID,
                TABLE_NAME + ".dirty",

                TABLE_NAME + "." + TOPIC_ID,
                TABLE_NAME + "." + TOPIC_TITLE,
                TABLE_NAME + "." + TOPIC_CONTENT,


                TABLE_NAME + "." + COURSE_ID,

                TABLE_NAME + "." + MEDIA_TYPE,
                TABLE_NAME + "." + MEDIA_URL,
                TABLE_NAME + "." + MEDIA_ALT,
                TABLE_NAME + "." + MEDIA_REQUEST_ID,
                TABLE_NAME + "." + MEDIA_TITLE,
                TABLE_NAME + "." + MEDIA_DESCRIPTION,
                TABLE_NAME + "." + MEDIA_THUMBNAIL,
                TABLE_NAME + "." + MEDIA_HREF,
                TABLE_NAME + "." + MEDIA_SOURCE,
                TABLE_NAME + "." + MEDIA_FILENAME,
                TABLE_NAME + "." + MEDIA_URI,
                TABLE_NAME + "." + MEDIA_LOCAL_FILE_PATH,

                TABLE_NAME + "." + CACHED_FROM_DASH,

                // USER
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

                // COURSE
                "Course.courseCode",
                "Course.courseCampusId",
                "Course.courseTitle",
                "Course.courseManahattanId",
                "Course.courseUrl",
                "Course.courseGroupId",
                "Course.courseInstructorNames",
                "Course.courseStartDate",
                "Course.courseEndDate",

        };


        /**
         * For example, entry id "abc" gives CONTENT_URI with "/abc" appended.
         */
        public static Uri contentUriForEntryId (String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }


        /**
         * Maps every persisted field to its column. The cachedFromDashStream argument, not the
         * item's own field, decides the CACHED_FROM_DASH value.
         */
        public static ContentValues getContentValues(ShareStreamItem i, boolean cachedFromDashStream) {

            ContentValues values = new ContentValues();

            final String id = i.id;
            values.put(SHARE_STREAM_ITEM_ID, id);
            values.put(ENTRY_ID, i.entryId);
            values.put(ENTRY_TYPE, i.entryType);
            values.put(TITLE, i.title);
            values.put(CONTENT, i.content);
            values.put(URL, i.url);
            values.put(VERSION, i.version);
            values.put(COMMENT_COUNT, i.commentCount);
            values.put(SHARED_DATE, i.sharedDate);
            values.put(UPDATED_DATE, i.updatedDate);
            values.put(STREAM_SORT_DATE, i.streamSortDate);
            values.put(COURSE_ITEM_ID, i.courseItemId);
            values.put(BLOG_ID, i.blogId);
            values.put(STATUS, i.status);
            // Arrays are flattened to one CSV string per column; fromCursor reverses this by
            // splitting on ",".
            values.put(TAGS, TackUtil.stringArrayToCsv(i.tags));
            values.put(GROUPS, TackUtil.stringArrayToCsv(i.groups));

            // Prefers the attached Course's campus id; otherwise the first "course_" group is
            // parsed, so groups {"course_42"} store 42, and an item with no course group stores
            // -1.
            if (i.course!=null)  {
                values.put(COURSE_ID, i.course.getCampusId());
            } else {
                values.put(COURSE_ID, i.getCourseIdFromGroup());
            }


            // With no author the AUTHOR_ID key is left out of the values entirely, so it is not
            // written at all rather than written as null.
            if (i.getAuthor()!=null) {

                values.put(AUTHOR_ID, i.getAuthor().getAffinityId());
            }

            if (i.getTopic()!=null) {

                // The topic id string is parsed to a long; a non-numeric id makes Long.valueOf
                // throw NumberFormatException.
                values.put(TOPIC_ID, Long.valueOf(i.getTopic().getId()));
                values.put(TOPIC_TITLE, i.getTopic().getTitle());
                values.put(TOPIC_CONTENT, i.getTopic().getContent());
            }


            // Without media, only MEDIA_TYPE is written, as "unknown"; the other media keys are
            // omitted.
            if (i.getMedia()!=null) {

                values.put(MEDIA_TYPE, i.getMedia().getType());
                values.put(MEDIA_URL, i.getMedia().getUrl());
                values.put(MEDIA_ALT, i.getMedia().getAlt());
                values.put(MEDIA_REQUEST_ID, i.getMedia().getRequestId());
                values.put(MEDIA_TITLE, i.getMedia().getTitle());
                values.put(MEDIA_DESCRIPTION, i.getMedia().getDescription());
                values.put(MEDIA_THUMBNAIL, i.getMedia().getThumbnail());
                values.put(MEDIA_HREF, i.getMedia().getHref());
                values.put(MEDIA_SOURCE, i.getMedia().getSrc());
                values.put(MEDIA_FILENAME, i.getMedia().getFilename());
                values.put(MEDIA_URI, i.getMedia().getUri());
                Uri localFilePath = i.getMedia().getLocalFilePath();
                // The local file Uri is stored as its string form, and fromCursor parses it back
                // with Uri.parse.
                values.put(MEDIA_LOCAL_FILE_PATH, localFilePath==null? null : localFilePath.toString());

            } else {
                values.put(MEDIA_TYPE, "unknown");
            }

            // Booleans are stored as 1 or 0, matching the comparisons with 1 in fromCursor.
            values.put("dirty", i.isDirty? 1 : 0 );

            final int isFromDash = cachedFromDashStream ? 1 : 0;
            values.put(CACHED_FROM_DASH, isFromDash);

            return values;

        }

        /**
         * Builds a User from the joined User columns of the current row, looked up by bare column
         * name; when the left join found no user, those columns are NULL for that row.
         */
        public static User userFromJoinCursor (Cursor c) {

            User u = new User();
            u.setId(c.getLong(c.getColumnIndex("userId")));
            u.setFirstName(c.getString(c.getColumnIndex("firstname")));
            u.setLastName(c.getString(c.getColumnIndex("lastname")));
            u.setAffinityId(c.getString(c.getColumnIndex("affinityId")));
            u.setAvatar(c.getString(c.getColumnIndex("avatar")));
            u.setSharingCount(c.getInt(c.getColumnIndex("sharingCount")));
            u.setFollowedCount(c.getInt(c.getColumnIndex("followedCount")));
            u.setFollowerCount(c.getInt(c.getColumnIndex("followerCount")));
            u.setGroupCount(c.getInt(c.getColumnIndex("groupCount")));
            // getColumnIndex returns -1 for an absent column, and roleType is read only when the
            // returned index is greater than zero.
            if (c.getColumnIndex("roleType") > 0) {
                u.setRoleType(c.getString(c.getColumnIndex("roleType")));
            }

            return u;

        }


        /**
         * Reads the row the cursor is already positioned on; callers move the cursor first. The
         * cursor must carry the ALL_COLUMNS_JOIN projection because User, Course and the
         * share-stream columns are all read from it.
         */
        public static ShareStreamItem fromCursor (Cursor c) {

            ShareStreamItem i = new ShareStreamItem();

            i.id = c.getString(c.getColumnIndex(SHARE_STREAM_ITEM_ID));
            i.entryId = c.getString(c.getColumnIndex(ENTRY_ID));
            i.setEntryType(c.getString(c.getColumnIndex(ENTRY_TYPE)));
            i.title = c.getString(c.getColumnIndex(TITLE));
            i.content = c.getString(c.getColumnIndex(CONTENT));
            i.url = c.getString(c.getColumnIndex(URL));
            i.version = c.getInt(c.getColumnIndex(VERSION));
            i.commentCount = c.getInt(c.getColumnIndex(COMMENT_COUNT));
            i.sharedDate = c.getLong(c.getColumnIndex(SHARED_DATE));
            i.updatedDate = c.getLong(c.getColumnIndex(UPDATED_DATE));
            i.streamSortDate = c.getLong(c.getColumnIndex(STREAM_SORT_DATE));
            i.courseItemId = c.getLong(c.getColumnIndex(COURSE_ITEM_ID));
            i.blogId = c.getString(c.getColumnIndex(BLOG_ID));
            i.status = c.getString(c.getColumnIndex(STATUS));

            final String tags = c.getString(c.getColumnIndex(TAGS));
            // An empty or null column yields a one-element array holding "" rather than an empty
            // array, so the group helpers still iterate once and find no course group.
            i.tags = TextUtils.isEmpty(tags) ? new String[] {""} : tags.split(",");

            final String groups = c.getString(c.getColumnIndex(GROUPS));
            i.groups = TextUtils.isEmpty(groups) ? new String[] {""} : groups.split(",");

            i.isDirty = c.getInt(c.getColumnIndex("dirty")) == 1;

            // An author object is always attached, even when the join matched no user row.
            i.setAuthor(userFromJoinCursor(c));

            // Course.CourseContract.fromCursor builds the course from the joined Course columns of
            // the same row.
            i.setCourse(Course.CourseContract.fromCursor(c));

            int colIdx = c.getColumnIndex(CACHED_FROM_DASH);
            i.cachedFromDashStream = c.getInt(colIdx) == 1;


            // Topic and Media are always constructed and attached, so getTopic and getMedia are
            // non-null on items read from the database even when their columns are NULL; the topic
            // id is read as a long and turned back into a string.
            Topic topic = new Topic();
            topic.setId(String.valueOf(c.getLong(c.getColumnIndex(TOPIC_ID))));
            topic.setTitle(c.getString(c.getColumnIndex(TOPIC_TITLE)));
            topic.setContent(c.getString(c.getColumnIndex(TOPIC_CONTENT)));

            Media media = new Media();
            media.setType(c.getString(c.getColumnIndex(MEDIA_TYPE)));
            media.setUrl(c.getString(c.getColumnIndex(MEDIA_URL)));
            media.setAlt(c.getString(c.getColumnIndex(MEDIA_ALT)));
            media.setRequestId(c.getString(c.getColumnIndex(MEDIA_REQUEST_ID)));
            media.setTitle(c.getString(c.getColumnIndex(MEDIA_TITLE)));
            media.setDescription(c.getString(c.getColumnIndex(MEDIA_DESCRIPTION)));
            media.setThumbnail(c.getString(c.getColumnIndex(MEDIA_THUMBNAIL)));
            media.setHref(c.getString(c.getColumnIndex(MEDIA_HREF)));
            media.setSrc(c.getString(c.getColumnIndex(MEDIA_SOURCE)));
            media.setFilename(c.getString(c.getColumnIndex(MEDIA_FILENAME)));
            media.setUri(c.getString(c.getColumnIndex(MEDIA_URI)));

            String mediaPath = c.getString(c.getColumnIndex(MEDIA_LOCAL_FILE_PATH));
            // A NULL column stays null instead of being parsed.
            media.setLocalFilePath(mediaPath==null? null : Uri.parse(mediaPath));

            i.setTopic(topic);
            i.setMedia(media);

            return i;

        }

        /**
         * Builds a DISTINCT SELECT over the joined tables with the full projection and
         * SORT_DEFAULT ordering, and no grouping, having or limit; the where text is inserted as
         * given, with no argument binding.
         */
        public static String buildJoinQuery(String where) {
            return SQLiteQueryBuilder.buildQueryString(true,
                    JOIN_TABLES,
                    ALL_COLUMNS_JOIN,
                    where,
                    null,
                    null,
                    SORT_DEFAULT,
                    null);

        }

        /**
         * Full projection over the collection URI with no selection or selection arguments.
         */
        public static QueryArgs getQueryArgs() {
            return new QueryArgs(CONTENT_URI, ALL_COLUMNS_JOIN, null, null, null);
        }

        /**
         * Filters on the author column with the id bound as a selection argument, so the value is
         * never spliced into the SQL text.
         */
        public static QueryArgs getQueryArgsForUser(String personaId) {

            String where = AUTHOR_ID + "=?";
            String[] args = {personaId};

            return new QueryArgs(CONTENT_URI, ALL_COLUMNS_JOIN, where, args, null);
        }


        /**
         * Uses the single-item URI and also binds the entry id in the selection; because ENTRY_ID
         * is UNIQUE, at most one row can match.
         */
        public static QueryArgs getQueryArgsForEntryId(String entryId) {

            Uri uri = contentUriForEntryId(entryId);

            String where = ENTRY_ID + "=?";
            String[] args = {entryId};

            return new QueryArgs(uri,
                    ALL_COLUMNS_JOIN,
                    where,
                    args,
                    null);
        }


        /**
         * Runs the content resolver query synchronously on the calling thread. Returns the Media
         * of the first row whose MEDIA_URI equals the argument, or null when none matches, and
         * closes the cursor before returning.
         */
        public static Media blockingGetMediaForUri(Context context, String mediaUri) {

            ContentResolver cr = context.getContentResolver();

            String[] args = {mediaUri};

            Media media = null;

            Cursor c = cr.query(CONTENT_URI, ALL_COLUMNS_JOIN, MEDIA_URI + " =?", args, null);

            // Only the first match is used; fromCursor always builds a Media, so a matching row
            // never yields null here.
            if (c.moveToFirst()) {
                ShareStreamItem i = fromCursor(c);
                media = i.getMedia();
            }
            c.close();

            return media;

        }


        /**
         * Same lookup as blockingGetMediaForUri but matched on MEDIA_URL, returning the first
         * row's Media or null when no row matches.
         */
        public static Media blockingGetMediaForUrl(Context context, String mediaUrl) {

            ContentResolver cr = context.getContentResolver();

            String[] args = {mediaUrl};

            Media media = null;

            Cursor c = cr.query(CONTENT_URI, ALL_COLUMNS_JOIN, MEDIA_URL + " =?", args, null);

            if (c.moveToFirst()) {
                ShareStreamItem i = fromCursor(c);
                media = i.getMedia();
            }
            c.close();

            return media;

        }

    }
}
