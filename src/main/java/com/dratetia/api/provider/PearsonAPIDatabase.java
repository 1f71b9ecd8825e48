/*
 * Opens and maintains a per-account SQLite database of course, user, discussion, dropbox, grade,
 * sharing and notification data spread over 36 tables. The constructors derive the file name from
 * an account name, and the static currentDBName remembers the last name built so that
 * deleteDatabase can later remove that file. SQLiteOpenHelper calls onCreate to build every table
 * on first open, and calls onUpgrade when the stored version is older than VERSION; onUpgrade
 * empties the schema through dropAllTables and rebuilds it. Most tables declare a composite UNIQUE
 * key with ON CONFLICT REPLACE, usually a server id plus a course id, so re-inserting a row with
 * the same key overwrites it.
 */
package com.dratetia.api.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dratetia.api.util.LogUtils;

import timber.log.Timber;

public class PearsonAPIDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(PearsonAPIDatabase.class);
    private static final boolean DEBUG = false;
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it sends an existing database through
     * onUpgrade on its next open, and onUpgrade wipes every table, so all stored rows are lost at
     * that point.
     */
    private static final int VERSION = 6;
    /**
     * Suffix joined to the account name to form the file name. getBaseDBName returns it without
     * the account prefix.
     */
    private static final String DB_NAME = "pearsonAPIDB";
    /**
     * Static, so every instance shares it. It holds the name built by the most recently
     * constructed helper, and deleteDatabase removes only that file. Example: constructing helpers
     * for accounts "a" and then "b" leaves it at "b-" plus DB_NAME, so a later deleteDatabase
     * never touches the file for "a".
     */
    private static String currentDBName;

    /**
     * Builds a helper for no account by passing a null name through the two-argument constructor.
     */
    public PearsonAPIDatabase(Context context) {
        this(context, null);
        // Runs after the chained constructor has finished. The log therefore shows that
        // constructor's account message with null first, then this line.
        Timber.i("Account Name not found, making generic database");
    }

    /**
     * SQLiteOpenHelper opens the file lazily, so constructing a helper only records the name and
     * version. onCreate or onUpgrade run on the first getWritableDatabase or getReadableDatabase
     * call.
     */
    public PearsonAPIDatabase(Context context, String accountName) {
        // buildDBName must be static because it runs as an argument to super, before this object
        // exists. It also overwrites the shared currentDBName as a side effect.
        super(context, buildDBName(accountName), null, VERSION);
        Timber.i("Making database for account: " + accountName);
    }

    // use it to construct dbName
    private static String buildDBName(String accountName) {
        // TextUtils.isEmpty is true for both null and a zero-length string. A null name makes
        // SQLiteOpenHelper keep the database in memory rather than in a file, so its contents last
        // only while it is open.
        if (TextUtils.isEmpty(accountName)) {
            // no account given: the name stays null or empty
            currentDBName = accountName;
        } else {
            // use given accountName to construct dbName
            currentDBName = accountName + "-" + DB_NAME;
        }
        // For account "acct" the result is "acct-" followed by DB_NAME, and the same value stays
        // in currentDBName for deleteDatabase.
        return currentDBName;
    }

    /**
     * Returns only the fixed suffix, not the per-account name that the constructors open.
     */
    public static String getBaseDBName() {
        return DB_NAME;
    }

    /**
     * Delete database associated with a given account, and reset currentDBName.
     * It assumed the currentDBName was constructed using buildDBName()
     */
    public static void deleteDatabase(Context context) {
        // A helper built with no account leaves currentDBName null or empty, so nothing is deleted
        // in that case.
        if (!TextUtils.isEmpty(currentDBName)) {
            // Context.deleteDatabase removes the named file and its journal files from the app's
            // database directory. It returns false instead of throwing when no such file exists.
            context.deleteDatabase(currentDBName);
        }
        // Cleared on every call, so a second call deletes nothing until a new helper is
        // constructed.
        currentDBName = null;
    }

    /**
     * SQLiteOpenHelper calls this once, when the database has no schema yet, inside a transaction
     * it opens itself, so a failing statement leaves no partial schema. Column types follow SQLite
     * affinity rules: STRING, LONG and DATETIME are not text types and get NUMERIC affinity, while
     * FLOAT gets REAL. A numeric-looking string such as "42" is therefore stored as the number 42.
     * A plain UNIQUE column with no conflict clause rejects a duplicate insert with a constraint
     * error, unless the caller picks a conflict algorithm.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // userId and affinityId are each UNIQUE with the default abort behavior. Inserting a user
        // whose userId or affinityId already exists fails instead of replacing the row, so
        // refreshing a known user takes an update or an explicit conflict algorithm.
        db.execSQL("CREATE TABLE User (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "userId INTEGER UNIQUE, "
                + "username STRING, "
                + "firstname STRING, "
                + "lastname STRING, "
                + "email STRING, "
                + "clientString STRING, "
                + "affinityId STRING UNIQUE, "
                + "roleType STRING, "
                + "avatar STRING, "
                + "sharingCount INTEGER, "
                + "followedCount INTEGER, "
                + "followerCount INTEGER, "
                + "groupCount INTEGER)"
        );

        // courseCampusId is the only unique column, and a second insert for the same id fails
        // rather than replacing. courseStartDate and courseEndDate are plain integers whose format
        // the schema does not enforce.
        db.execSQL("CREATE TABLE Course (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "courseCampusId INTEGER UNIQUE, "
                + "courseManahattanId STRING, "
                + "courseTitle STRING, "
                + "courseCode STRING, "
                + "courseGroupId STRING, "
                + "courseUrl STRING, "
                + "courseInstructorNames STRING, "
                + "courseStartDate INTEGER, "
                + "courseEndDate INTEGER)"
        );

        // ON CONFLICT REPLACE deletes the clashing row and inserts the new one, which gets a fresh
        // _id from AUTOINCREMENT. Example: inserting user 7 in course 3 with one role and later
        // with another leaves a single row holding the later role under a new _id. SQLite treats
        // NULLs in a UNIQUE key as distinct, so rows with a null user or course id never replace
        // each other.
        db.execSQL("CREATE TABLE CourseRosterUserJoin (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "courseRosterUserId INTEGER, "
                + "courseRosterRoleType STRING, "
                + "courseRosterCourseId INTEGER, "
                // no same users in the same course
                + "UNIQUE ("
                + "courseRosterUserId"
                + ", "
                + "courseRosterCourseId"
                + ") ON CONFLICT REPLACE)"
        );

        // Because type is part of the key, upcomingId 12 in course 3 can appear once per type. A
        // second insert of the same three values replaces the first, while the same id with a
        // different type adds a new row.
        db.execSQL("CREATE TABLE UpcomingEventItems (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "upcomingId INTEGER, "
                + "category STRING, "
                + "titleHeading STRING, "
                + "title STRING, "
                + "type STRING, "
                + "upcomingWhen INTEGER, "
                + "upcomingCourseId INTEGER, "
                // no same upcoming event of the same type twice in a course
                + "UNIQUE("
                + "upcomingId"
                + ","
                + "upcomingCourseId"
                + ","
                + "type"
                + ")ON CONFLICT REPLACE)"
        );

        // The key has no course column, so an item is identified only by itemId and its object
        // reference id. The schema declares no foreign keys anywhere, so SQLite does not check
        // that rows with these reference ids exist in the actor, object or target tables.
        db.execSQL("CREATE TABLE ActivityStreamItem (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "itemId STRING, "
                + "postedTime DATETIME, "
                + "verb STRING, "
                + "itemActorReferenceId STRING, "
                + "itemObjectReferenceId STRING, "
                + "itemTargetReferenceId STRING, "
                // no same activity for same object
                + "UNIQUE("
                + "itemId"
                + ","
                + "itemObjectReferenceId"
                + ")ON CONFLICT REPLACE)"
        );

        // An actor is unique by actorReferenceId alone, and a repeat insert aborts rather than
        // replacing the row.
        db.execSQL("CREATE TABLE ActivityStreamActor (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "actorReferenceId STRING UNIQUE, "
                + "actorRole STRING, "
                + "actorTitle STRING, "
                + "actorObjectType STRING "
                + ")"
        );

        // Uniqueness is per reference id and course, so the same objectReferenceId may be stored
        // once for each course. A re-insert for a pair already present replaces that row.
        db.execSQL("CREATE TABLE ActivityStreamObject (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "objectReferenceId STRING, "
                + "objectCourseId INTEGER, "
                + "objectObjectId STRING, "
                + "objectTitle STRING, "
                + "objectSummary STRING, "
                + "objectObjectType STRING, "
                + "objectResponseDepth INTEGER, "
                + "objectLetterGrade STRING, "
                + "objectPointsAchieved STRING, "
                // no same object twice in a course
                + "UNIQUE("
                + "objectReferenceId"
                + ","
                + "objectCourseId"
                + ")ON CONFLICT REPLACE)"
        );

        // targetReferenceId alone is unique, with no REPLACE clause. A reference id can therefore
        // be stored only once, whatever its targetCourseId, and a second insert fails.
        db.execSQL("CREATE TABLE ActivityStreamTarget (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "targetReferenceId STRING UNIQUE, "
                + "targetCourseId INTEGER, "
                + "targetId STRING, "
                + "targetTitle STRING, "
                + "targetObjectType STRING, "
                + "targetPointsPossible INTEGER "
                + ")"
        );

        // The key is gradebookId plus courseId, so a gradebookId repeated in another course is a
        // separate row. pointsPossible has REAL affinity from its FLOAT declaration, so fractional
        // points are kept as given.
        db.execSQL("CREATE TABLE GradebookItem (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "gradebookId STRING, "
                + "type STRING, "
                + "title STRING, "
                + "isGradable INTEGER, "
                + "extraCredit INTEGER, "
                + "level INTEGER, "
                + "includeInTotal INTEGER, "
                + "courseId INTEGER,"
                + "pointsPossible FLOAT, "
                + "fullTitle STRING, "
                + "UNIQUE("
                + "gradebookId"
                + ","
                + "courseId"
                + ")ON CONFLICT REPLACE)"
        );

        // A basket id reused in another course is a separate row. Within one course, a re-insert
        // replaces the earlier row and assigns a new _id.
        db.execSQL("CREATE TABLE DropboxBasket (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "basketId INTEGER, "
                + "basketTitle STRING, "
                + "basketIsEnabled INTEGER, "
                + "basketShareWithStudent INTEGER, "
                + "basketAssociatedItemId INTEGER, "
                + "basketAssociatedItemType STRING, "
                + "basketCourseId INTEGER, "
                + "UNIQUE("
                + "basketId"
                + ","
                // no same basket for one course
                + "basketCourseId"
                + ")ON CONFLICT REPLACE)"
        );

        // Keyed on scheduleItemId plus scheduleItemCourseId. scheduleItemLevel and
        // scheduleItemPreviousRefId are plain columns, so the schema enforces no ordering or
        // nesting between items.
        db.execSQL("CREATE TABLE ScheduleItems (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "scheduleItemId INTEGER, "
                + "scheduleItemContextId INTEGER, "
                + "scheduleItemRefId INTEGER, "
                + "scheduleItemTitle STRING, "
                + "scheduleItemSchedulable INTEGER, "
                + "scheduleItemScheduled INTEGER, "
                + "scheduleItemLevel INTEGER, "
                + "scheduleItemPreviousRefId INTEGER, "
                + "scheduleItemCourseId INTEGER, "
                + "UNIQUE("
                + "scheduleItemId"
                + ","
                // no same items for one course
                + "scheduleItemCourseId"
                + ")ON CONFLICT REPLACE)"
        );

        // startDisplayDate and endDisplayDate are declared LONG, which gets NUMERIC affinity, so
        // integer timestamps stay integers. isMarkedRead sits in the replaced row, so a re-insert
        // for the same announcement and course overwrites it with whatever the new row carries, or
        // with null if the new row omits it.
        db.execSQL("CREATE TABLE Announcement (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "announcementId INTEGER, "
                + "subject STRING, "
                + "text STRING, "
                + "submitter STRING, "
                + "startDisplayDate LONG, "
                + "endDisplayDate LONG, "
                + "courseId INTEGER,"
                + "isMarkedRead INTEGER, "
                + "UNIQUE("
                + "announcementId"
                + ","
                + "courseId"
                + ")ON CONFLICT REPLACE)"
        );

        // categoryId is declared STRING, but under NUMERIC affinity a numeric id such as "15" is
        // stored as the integer 15. Non-numeric ids stay text.
        db.execSQL("CREATE TABLE DocSharingCategories (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "categoryId STRING, "
                + "title STRING, "
                + "courseId INTEGER, "
                // no same categories in same course
                + "UNIQUE ("
                + "categoryId"
                + ", "
                + "courseId"
                + ") ON CONFLICT REPLACE)"

        );

        // The key spans category, course and id, so the same document id in two categories of one
        // course gives two rows. A re-insert replaces the whole row, including localFilePath and
        // the dirty column, so locally set values are lost unless the new row carries them again.
        db.execSQL("CREATE TABLE DocSharingDocuments (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "id STRING, "
                + "fileName STRING, "
                + "fileDescription STRING, "
                + "uploadedTime LONG, "
                + "downloadCount INTEGER, "
                + "fileSize LONG, "
                + "instructorOnly INTEGER, "
                + "submitterId STRING, "
                + "courseId INTEGER, "
                + "categoryId INTEGER, "
                + "submitterName STRING, "
                + "webUrlPath STRING, "
                + "localFilePath STRING, "

                + DirtyColumns.DIRTY + " INTEGER, "

                // no same docs in same course and category
                + "UNIQUE ("
                + "categoryId"
                + ", "
                + "courseId"
                + ", "
                + "id"
                + ") ON CONFLICT REPLACE)"
        );

        // The key examId plus examCourseId allows one row per exam per course. The restrict flags
        // are separate INTEGER columns next to the UTC start and end times they accompany.
        db.execSQL("CREATE TABLE Exam (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "examId INTEGER, "
                + "examRefId INTEGER, "
                + "examTitle STRING, "
                + "examDescription STRING, "
                + "examStartAvailableDateUtc INTEGER, "
                + "examRestrictBefore INTEGER, "
                + "examEndAvailableDateUtc INTEGER, "
                + "examRestrictAfter INTEGER, "
                + "examCourseId INTEGER, "

                // no same exam in a same course
                + "UNIQUE ("
                + "examId"
                + ", "
                + "examCourseId"
                + ") ON CONFLICT REPLACE)"
        );

        // Keyed on courseItemId plus courseItemCourseId. courseItemRefId and courseItemContentHREF
        // are ordinary columns and take no part in uniqueness.
        db.execSQL("CREATE TABLE CourseItem (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "courseItemId INTEGER, "
                + "courseItemHeader STRING, "
                + "courseItemDisplayTitle STRING, "
                + "courseItemContentType STRING, "
                + "courseItemTitle STRING, "
                + "courseItemRefId INTEGER, "
                + "courseItemScope STRING, "
                + "courseItemCourseId INTEGER, "
                + "courseItemContentHREF STRING, "
                // no same items in a same course
                + "UNIQUE ("
                + "courseItemId"
                + ", "
                + "courseItemCourseId"
                + ") ON CONFLICT REPLACE)"
        );

        // The key is course plus tool name, so each course holds one row per tool name. Inserting
        // the same name again replaces that row and its visibility value.
        db.execSQL("CREATE TABLE CourseTool (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "courseToolName STRING, "
                + "courseToolCourseId INTEGER, "
                + "courseToolIsVisible INTEGER, "
                // no same tool in a same course
                + " UNIQUE ("
                + "courseToolCourseId"
                + ", "
                + "courseToolName"
                + ") ON CONFLICT REPLACE)"
        );

        // Parent, submenu, order and child-count columns are stored flat, and the schema does not
        // enforce any hierarchy among them. Uniqueness is course plus courseMenuItemId only.
        db.execSQL("CREATE TABLE CourseMenuItem (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "courseMenuItemId INTEGER, "
                + "courseMenuItemParentId INTEGER, "
                + "courseMenuItemIsDefault INTEGER, "
                + "courseMenuItemIsVisible INTEGER, "
                + "courseMenuItemlastModified INTEGER, "
                + "courseMenuItemLevel INTEGER, "
                + "courseMenuItemTitle STRING, "
                + "courseMenuItemSubMenuId INTEGER, "
                + "courseMenuItemCourseId INTEGER, "

                + "courseMenuItemDisposition STRING, "
                + "courseMenuItemHref STRING, "
                + "courseMenuItemFullParentTitle STRING, "
                + "courseMenuItemOrder INTEGER, "
                + "courseMenuItemChildCount INTEGER, "
                + "courseMenuItemVisibleChildCount INTEGER, "
                + "courseMenuItemToolName STRING, "
                + "courseMenuItemParentMenuId INTEGER, "
                + "courseMenuItemSubmenuItemsHref STRING, "
                + "courseMenuItemRelatedCourseItemId INTEGER, "
                + "courseMenuItemRelatedCourseItemIsDiscussion INTEGER, "
                + "courseMenuItemRelatedCourseItemIsExam INTEGER, "
                // no same menu item in a same course
                + " UNIQUE ("
                + "courseMenuItemCourseId"
                + ", "
                + "courseMenuItemId"
                + ") ON CONFLICT REPLACE)"
        );

        // The key uses userTopicId, not discussionTopicId, so two rows may share a
        // discussionTopicId as long as their userTopicId or course differs. The container and
        // response-count columns live in each topic row and are overwritten together on every
        // replacing insert.
        db.execSQL("CREATE TABLE DiscussionTopic (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "userTopicId INTEGER, "
                + "userTopicCourseId INTEGER, "
                + "discussionTopicId INTEGER, "
                + "discussionTopicTitle STRING, "
                + "discussionTopicDescription STRING, "
                + "discussionTopicOrderNumber INTEGER, "

                + "containerContentId INTEGER, "
                + "containerContentTitle STRING, "
                + "containerContentOrderNumber INTEGER, "
                + "containerUnitTitle STRING, "
                + "containerUnitNumber INTEGER, "
                + "containerUnitHeader STRING, "
                + "containerCourseId INTEGER, "
                + "containerCourseTitle STRING, "

                // response Metrics info
                + "responseCountTotal INTEGER, "
                + "responseCountUnread INTEGER, "
                + "responseCountPersonal INTEGER, "
                + "responseCountLast24Hour INTEGER, "

                + " UNIQUE("
                + "userTopicId"
                + ", "

                // no same topic listed twice for a same course
                + "userTopicCourseId"
                + ") ON CONFLICT REPLACE)"
        );


        // One row per thread per course. A re-insert replaces discussionIntroductoryText along
        // with the rest of the row.
        db.execSQL("CREATE TABLE DiscussionThread (_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                        + "discussionThreadId INTEGER, "
                        + "discussionIntroductoryText STRING, "
                        + "discussionThreadCourseId INTEGER, "

                        + " UNIQUE("
                        + "discussionThreadId"
                        + ", "

                        // no same thread listed twice for a same course
                        + "discussionThreadCourseId"
                        + ") ON CONFLICT REPLACE)"
        );

        // personaId alone is unique and has no REPLACE clause, so a second insert for the same
        // persona fails. The descriptive columns are all STRING.
        db.execSQL("CREATE TABLE Person (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "aboutMe STRING, "
                + "languagesSpoken STRING, "
                + "jobInterests STRING, "
                + "professionalAchievements STRING, "
                + "activities STRING, "
                + "interests STRING, "
                + "music STRING, "
                + "name STRING, "
                + "books STRING, "
                + "tvShows STRING, "
                + "movies STRING, "

                + "personaId STRING UNIQUE)"
        );

        // A message is unique per course, basket and messageId. The shared dirty column is part of
        // the replaced row, so a replacing insert resets it to the value the new row supplies, or
        // to null if none is given.
        db.execSQL("CREATE TABLE DropboxMessage (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "messageId INTEGER, "
                + "messageComments STRING, "
                + "messageDate INTEGER, "
                + "messageSubmissionStudentId INTEGER, "
                + "messageAuthorId INTEGER, "
                + DirtyColumns.DIRTY + " INTEGER, "

                + "messageCourseId INTEGER, "
                + "messageBasketId INTEGER, "

                + "UNIQUE("
                + "messageCourseId"
                + ","
                + "messageBasketId"
                + ","
                + "messageId"
                + ")ON CONFLICT REPLACE)"
        );

        // Carries two dirty columns of its own, responseIsDirtyPost and responseIsDirtyReadStatus,
        // instead of the shared DirtyColumns name. Like every replacing key, a re-insert
        // overwrites both flags and responseMarkedAsRead together.
        db.execSQL("CREATE TABLE DiscussionResponse (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                // table id field
                + "responseId INTEGER, "

                // flag field
                + "responseMarkedAsRead INTEGER, "

                // discussion response data fields
                + "responseTitle STRING, "
                + "responseDescription STRING, "
                + "responsePostedDate INTEGER, "
                + "responseAuthorId INTEGER, "

                // association meta-data fields
                + "responseCourseId INTEGER, "
                + "responseThreadId INTEGER, "
                + "responseTopicId INTEGER, "
                + "responseParentResponseId INTEGER, "

                // flag fields
                + "responseIsDirtyPost INTEGER, "
                + "responseIsDirtyReadStatus INTEGER, "

                + " UNIQUE("
                + "responseId"
                + ", "
                // no repeat entries w/ same id for same course
                + "responseCourseId"
                + ") ON CONFLICT REPLACE)"
        );

        // gradeId is STRING while courseId and parentGradebookItemId are INTEGER. The three
        // together form the key, so the same gradeId under two gradebook items of one course
        // yields two rows.
        db.execSQL("CREATE TABLE Grade (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "gradeId STRING, "

                        // grade data fields
                        + "points FLOAT, "
                        + "letterGrade STRING, "
                        + "comments STRING, "
                        + "updatedDate LONG, "
                        + "isVisible INTEGER, "

                        // grade association meta data fields
                        + "courseId INTEGER, "

                        // parent gradebookItem that is graded by this grade
                        + "parentGradebookItemId INTEGER, "

                        // no same grade twice for the same course and parent item
                        + "UNIQUE("
                        + "gradeId"
                        + ","
                        + "courseId"
                        + ","
                        + "parentGradebookItemId"
                        + ")ON CONFLICT REPLACE)"
        );

        // With a four-column key, the same attachmentId under a different message, basket or
        // course is a separate row. attachmentLocalPath sits in the replaced row, so a re-insert
        // without it clears the stored path.
        db.execSQL("CREATE TABLE DropboxAttachment (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                // table columns
                + "attachmentId INTEGER, "
                + "attachmentName STRING, "
                + "attachmentContentUrl STRING, "

                // table meta-data fields (association data)
                + "attachmentCourseId INTEGER, "
                + "attachmentParentBasketId INTEGER, "
                + "attachmentParentMessageId INTEGER, "

                // offline support fields
                + "attachmentIsDirty INTEGER, "
                + "attachmentLocalPath STRING, "

                // no same attachment twice for the same course, message and basket
                + "UNIQUE("
                + "attachmentCourseId"
                + ","
                + "attachmentParentMessageId"
                + ","
                + "attachmentParentBasketId"
                + ","
                + "attachmentId"
                + ")ON CONFLICT REPLACE)"
        );

        // Only shareStreamItemEntryId is unique, with no conflict clause, so a duplicate entry id
        // aborts the insert while shareStreamItemId may repeat. Topic and media fields share the
        // same row and stay null when an insert does not supply them.
        db.execSQL("CREATE TABLE ShareStreamItem (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + "shareStreamItemId STRING, "
                + "shareStreamItemEntryId STRING UNIQUE, "

                // entry type
                + "shareStreamItemEntryType STRING, "

                // entry data
                + "shareStreamItemTitle STRING, "
                + "shareStreamItemContent STRING, "
                + "shareStreamItemUrl STRING, "
                + "shareStreamItemVersion STRING, "

                + "shareStreamItemCommentCount INTEGER, "

                // time stamps
                + "shareStreamItemSharedDate INTEGER, "
                + "shareStreamItemUpdatedDate INTEGER, "
                + "shareStreamStreamSortDate INTEGER, "

                + "shareStreamItemCourseItemId INTEGER, "
                + "shareStreamItemBlogId STRING, "
                + "shareStreamItemStatus STRING, "
                + "shareStreamItemTags STRING, "
                + "shareStreamItemGroups STRING, "

                + "shareStreamAuthorId STRING, "

                // for topics
                + "shareStreamTopicId INTEGER, "
                + "shareStreamTopicTitle STRING, "
                + "shareStreamTopicContent STRING, "

                // media
                + "shareStreamMediaType STRING, "
                + "shareStreamMediaUrl STRING, "
                + "shareStreamMediaAlt STRING, "
                + "shareStreamMediaRequestId STRING, "
                + "shareStreamMediaTitle STRING, "
                + "shareStreamMediaDescription STRING, "
                + "shareStreamMediaThumbnail STRING, "
                + "shareStreamMediaHref STRING, "
                + "shareStreamMediaSource STRING, "
                + "shareStreamMediaFilename STRING, "
                + "shareStreamMediaUri STRING, "

                + "shareStreamMediaLocalFilePath STRING, "
                + "shareStreamItemCourseId INTEGER, "

                + "shareStreamCacheFromDash INTEGER, "

                + DirtyColumns.DIRTY + " INTEGER)"
        );

        // A single unique text column. A second insert of the same value fails rather than
        // replacing the row.
        db.execSQL("CREATE TABLE AdminMe (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "defualtIntstitutionName STRING UNIQUE)"
        );

        // commentId is unique without REPLACE, so storing a known comment again takes an update
        // rather than an insert. The dirty column uses the shared DirtyColumns name.
        db.execSQL("CREATE TABLE ShareComment (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "commentId STRING UNIQUE, "
                + "commentBlogEntryId STRING, "
                + "commentAuthorId STRING, "
                + "commentContent STRING, "
                + "commentVersion INTEGER, "
                + "commentBlogId STRING, "
                + "commentCreatedAtDate LONG, "
                // check if the share item is dirty
                + DirtyColumns.DIRTY + " INTEGER)"
        );

        // Holds one row per course via the UNIQUE courseIdCourseIntro. Because courseIntro is
        // BLOB, bytes are stored exactly as given, with no text conversion.
        db.execSQL("CREATE TABLE CourseIntroduction (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "courseIdCourseIntro INTEGER UNIQUE, "
                // the course introduction stored as binary data
                + "courseIntro BLOB)"
        );

        // Keyed by profileShareAuthorId alone, with no REPLACE clause. The last three columns are
        // INTEGER, the rest STRING.
        db.execSQL("CREATE TABLE Profile (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "profileShareAuthorId STRING UNIQUE, "
                // all the profile information
                + "profileAbooutMe STRING, "
                + "profileSkype STRING, "
                + "profilePhone STRING, "
                + "profileWebsite STRING, "
                + "profileDegree STRING, "
                + "profileProgram STRING, "
                + "profileConcentration STRING, "
                + "profileJobTitle STRING, "
                + "profileEmployer STRING, "
                + "profileNotifications INTEGER,"
                + "profileProfileIsShared INTEGER,"
                + "profileStatusIsShared INTEGER)"
        );

        // notificationId is unique without a conflict clause, so re-storing a known id fails. The
        // LONG id columns get NUMERIC affinity, and author and data fields share one flat row, so
        // fields not supplied stay null.
        db.execSQL("CREATE TABLE Notification (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "notificationId STRING UNIQUE, "
                + "notificationType STRING, "
                + "notificationCreated INTEGER, "
                + "notificationRead INTEGER, "
                + "notificationViewed INTEGER, "
                + "notificationLink STRING, "
                + "notificationAuthorId STRING, "
                + "notificationAuthorAffinityId STRING, "
                + "notificationAuthorGivenName STRING, "
                + "notificationAuthorFamilyName STRING, "
                + "notificationAuthorIsPrivate INTEGER, "
                + "notificationDataId STRING, "
                + "notificationDataTitle STRING, "
                + "notificationDataContent STRING, "
                + "notificationDataCourseId LONG, "
                + "notificationDataCourseTitle STRING, "
                + "notificationDataCourseCode STRING, "
                + "notificationDataDropboxId LONG, "
                + "notificationDataDropboxTitle STRING, "
                + "notificationDataCommentId STRING, "
                + "notificationDataTopicId LONG, "
                + "notificationDataThreadId LONG, "
                + "notificationDataThreadTitle STRING, "
                + "notificationDataObjectResponseId STRING, "
                + "notificationDataObjectDescription STRING, "
                + "notificationDataObjectTitle STRING, "
                + "notificationDataObjectPostedTime LONG, "
                + "notificationDataObjectTopLevelAncestorId STRING, "
                // check if the notification item is dirty
                + DirtyColumns.DIRTY + " INTEGER)"
        );

        // dotNext session information
        db.execSQL("CREATE TABLE DotNextSessionInfos (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                // information about the course
                + "dotNextSessionCourseId INTEGER, "
                + "dotNextSessionUserId INTEGER, "
                + "dotNextSessionSessionId STRING, "
                // user auth token
                + "dotNextSessionAuthToken STRING, "
                // session times
                + "dotNextSessionCreated INTEGER, "
                + "dotNextSessionExpiration INTEGER, "
                // cookie headers
                + "dotNextSessionCookieHeader STRING,"
                + "dotNextSessionIdCookieHeader STRING,"
                + "dotNextActiveSessionCookieHeader STRING, "
                // one row per course and user
                + "UNIQUE ("
                + "dotNextSessionCourseId"
                + ", "
                + "dotNextSessionUserId"
                + ") ON CONFLICT REPLACE)"
        );

        // userCombinedIds is the only unique column and has no REPLACE clause, so a second insert
        // with the same combined string aborts. Follow and unfollow have separate dirty columns
        // rather than the shared one.
        db.execSQL("CREATE TABLE Follow (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                // the user being followed
                + "userBeingFollowedAffinityId STRING, "
                // other user that is following the first
                + "userThatIsFollowingUserId STRING, "
                // dirty flag for a follow
                + "isDirtyFollow INTEGER, "
                // dirty flag for an unfollow
                + "isDirtyUnfollow INTEGER, "
                // the combination between two user's Ids that should be unique concatenated as string
                + "userCombinedIds STRING UNIQUE)"
        );

        // A five-column key, so one attachmentId can appear under several responses, topics,
        // threads or courses. The column names match those of DropboxAttachment, but the rows live
        // in a separate table, so queries against one never see the other.
        db.execSQL("CREATE TABLE DiscussionResponseAttachment (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                // table columns
                + "attachmentId INTEGER, "
                + "attachmentName STRING, "
                + "attachmentContentUrl STRING, "

                // table meta-data fields (association data)
                + "attachmentParentThreadId INTEGER, "
                + "attachmentParentTopicId INTEGER, "
                + "attachmentParentResponseId INTEGER, "
                + "attachmentCourseId INTEGER, "

                // offline support fields
                + "attachmentIsDirty INTEGER, "
                + "attachmentLocalPath STRING, "

                // no same attachment twice for the same course, thread, topic and response
                + "UNIQUE("
                + "attachmentCourseId"
                + ","
                + "attachmentParentThreadId"
                + ","
                + "attachmentParentTopicId"
                + ","
                + "attachmentParentResponseId"
                + ","
                + "attachmentId"
                + ")ON CONFLICT REPLACE)"
        );

        // the table that keeps track of what role type a particular user has in a particular course
        db.execSQL("CREATE TABLE UserCourseInfo (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                // course ID
                + "courseInfoId INTEGER, "
                // user ID
                + "userInfoId INTEGER, "
                // user course role type string
                + "roleTypeForCourse STRING, "
                // is a user an instructor?
                + "isInstructorForCourse INTEGER, "
                // one row per course and user
                + "UNIQUE("
                + "courseInfoId,"
                + "userInfoId"
                + ")ON CONFLICT REPLACE)"
        );

        // user avatars
        db.execSQL("CREATE TABLE Avatar (_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                        + "avatarAffinityId STRING UNIQUE, "
                        + "avatarName STRING, "
                        + "avatarLocalPath STRING, "

                        + "avatarIsDirty INTEGER"

                        // end of create table
                        + ")"
        );
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is older than VERSION. No migration
     * happens: rows from the old schema are discarded and the tables come back empty, whatever
     * oldVersion was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.i("Upgrading Database. \tOld: " + oldVersion + " \tNew: " + newVersion);

        // The drop has to come first because onCreate uses plain CREATE TABLE without IF NOT
        // EXISTS, which fails on a table that still exists.
        dropAllTables(db);

        onCreate(db);
    }


    /**
     * Drops each of the 36 tables created in onCreate, in the same order, and IF EXISTS lets it
     * run when some are missing. Called from onUpgrade, this transaction nests inside the one
     * SQLiteOpenHelper opened, and its drops commit only when that outer transaction does. A new
     * table in onCreate needs a DROP line here too, or the next upgrade stops at its CREATE TABLE.
     */
    public void dropAllTables(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("DROP TABLE IF EXISTS Course");
        db.execSQL("DROP TABLE IF EXISTS CourseRosterUserJoin");
        db.execSQL("DROP TABLE IF EXISTS UpcomingEventItems");
        db.execSQL("DROP TABLE IF EXISTS ActivityStreamItem");
        db.execSQL("DROP TABLE IF EXISTS ActivityStreamActor");
        db.execSQL("DROP TABLE IF EXISTS ActivityStreamObject");
        db.execSQL("DROP TABLE IF EXISTS ActivityStreamTarget");
        db.execSQL("DROP TABLE IF EXISTS GradebookItem");
        db.execSQL("DROP TABLE IF EXISTS DropboxBasket");
        db.execSQL("DROP TABLE IF EXISTS ScheduleItems");
        db.execSQL("DROP TABLE IF EXISTS Announcement");
        db.execSQL("DROP TABLE IF EXISTS DocSharingCategories");
        db.execSQL("DROP TABLE IF EXISTS DocSharingDocuments");
        db.execSQL("DROP TABLE IF EXISTS Exam");
        db.execSQL("DROP TABLE IF EXISTS CourseItem");
        db.execSQL("DROP TABLE IF EXISTS CourseTool");
        db.execSQL("DROP TABLE IF EXISTS CourseMenuItem");
        db.execSQL("DROP TABLE IF EXISTS DiscussionTopic");
        db.execSQL("DROP TABLE IF EXISTS DiscussionThread");
        db.execSQL("DROP TABLE IF EXISTS Person");
        db.execSQL("DROP TABLE IF EXISTS DropboxMessage");
        db.execSQL("DROP TABLE IF EXISTS DiscussionResponse");
        db.execSQL("DROP TABLE IF EXISTS Grade");
        db.execSQL("DROP TABLE IF EXISTS DropboxAttachment");
        db.execSQL("DROP TABLE IF EXISTS ShareStreamItem");
        db.execSQL("DROP TABLE IF EXISTS AdminMe");
        db.execSQL("DROP TABLE IF EXISTS ShareComment");
        db.execSQL("DROP TABLE IF EXISTS CourseIntroduction");
        db.execSQL("DROP TABLE IF EXISTS Profile");
        db.execSQL("DROP TABLE IF EXISTS Notification");
        db.execSQL("DROP TABLE IF EXISTS DotNextSessionInfos");
        db.execSQL("DROP TABLE IF EXISTS Follow");
        db.execSQL("DROP TABLE IF EXISTS DiscussionResponseAttachment");
        db.execSQL("DROP TABLE IF EXISTS UserCourseInfo");
        db.execSQL("DROP TABLE IF EXISTS Avatar");

        // Marks the batch successful before endTransaction. Without this, endTransaction would
        // roll every drop back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
