/*
 * Routes every content URI under the com.lanrenix.authority authority through a single UriMatcher
 * to an integer code. That code then picks a SQLite table, a MIME type, a stream type, a join
 * query or an insert policy. Reads go through performQuery, which sends join codes to
 * contract-built raw SQL and the rest to a plain table query; performInsert upserts User rows and
 * replaces all others. Network refresh goes through fetchQuery, which reads the dontFetch and
 * forceFetch query parameters, needs a current account and checks an in-memory map of last fetch
 * times keyed by URI path. That map changes only through updateLastFetch and clearLastFetch. The
 * other helpers add or strip those flags, guess MIME types and file names for content URIs, and
 * ask the sync framework to push dirty rows.
 */
package com.dratetia.api.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.ActivityStreamItem;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionThread;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.Grade;
import com.dratetia.api.data.GradebookItem;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.PearsonDataService;
import com.dratetia.api.provider.PearsonContracts;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;

import timber.log.Timber;

/**
 * All members are static, so the matcher built at class load and the fetch-time map are shared by
 * every caller in the process.
 */
public final class UriUtil {
    private static final String TAG = "OC.UriUtil";
    public static final String PERSONA_ID_KEY = "com.lanrenix.AvatarIdKey";

    /**
     * Registered at the FULL_SYNC path at the end of buildUriMatcher. It has no case in
     * matchUriIdToTable or getType, so it resolves to a null table and getType throws
     * UnsupportedOperationException for it.
     */
    public static final int FULL_SYNC_URI_ID = 9001;
    private static final String FULL_SYNC_PATH = "FULL_SYNC";

	/**
	 * Matcher codes. Codes that appear together in one of the switches below must differ, since
	 * duplicate case labels do not compile. Every code must also differ from UriMatcher.NO_MATCH
	 * (-1).
	 */
	public static final int ATTACHMENT = 10;
    public static final int USER = 100;
    public static final int USER_ID = 101;
    public static final int USER_COURSE_JOIN = 110;
    public static final int USER_COURSE_JOIN_ID = 111;
    public static final int AVATAR = 131;
    public static final int AVATAR_ID = 130;
    public static final int COURSE = 200;
    public static final int COURSE_ID = 201;
    public static final int COURSE_VIEW = 210;
    public static final int USER_COURSE_INFO = 480;
    public static final int UPCOMING_EVENTS = 300;
    public static final int UPCOMING_EVENT_ID = 301;
    public static final int ACTIVITY_STREAM_ITEMS = 400;
    public static final int ACTIVITY_STREAM_ITEM_ID = 401;
    public static final int ACTIVITY_STREAM_ACTORS = 410;
    public static final int ACTIVITY_STREAM_ACTOR_ID = 411;
    public static final int ACTIVITY_STREAM_OBJECTS = 420;
    public static final int ACTIVITY_STREAM_OBJECT_ID = 421;
    public static final int ACTIVITY_STREAM_TARGETS = 430;
    public static final int ACTIVITY_STREAM_TARGET_ID = 431;
    public static final int EXAMS = 440;
    public static final int EXAM_ID = 441;
    public static final int COURSE_ITEMS = 450;
    public static final int COURSE_ITEM_ID = 451;
    public static final int COURSE_MENU_ITEMS = 470;
    public static final int COURSE_MENU_ITEM_ID = 471;
    public static final int COURSE_TOOLS = 460;
    public static final int COURSE_TOOL_ID = 461;
    public static final int USER_DISCUSSION_TOPICS = 500;
    public static final int USER_DISCUSSION_TOPICS_ID = 501;
    public static final int DISCUSSION_THREADS = 510;
    public static final int DISCUSSION_THREAD_ID = 511;
    /**
     * These deprecated codes have no path in buildUriMatcher, so matchUri never yields them. They
     * still map to the DiscussionResponse table, have MIME types in getType and share the response
     * join in performQuery. Only methods that take a code directly, such as matchUriIdToTable and
     * performInsert, can reach them.
     */
    @Deprecated public static final int USER_DISCUSSION_RESPONSES = 520;
    @Deprecated public static final int USER_DISCUSSION_RESPONSES_ID = 521;
    public static final int DISCUSSION_TOPIC_RESPONSES = 530;
    public static final int DISCUSSION_TOPIC_RESPONSES_ALL = 531;
    public static final int DISCUSSION_RESPONSE_ATTACHMENTS = 540;
    public static final int GRADEBOOK_ITEMS = 700;
    public static final int GRADEBOOK_ITEM_ID = 701;
    public static final int GRADE = 710;
    public static final int GRADE_ID = 711;
    public static final int SUBMISSIONS_DROPBOX_BASKETS = 800;
    public static final int SUBMISSIONS_DROPBOX_BASKET_ID = 801;
    public static final int SUBMISSIONS_SCHEDULE_ITEMS = 810;
    public static final int SUBMISSIONS_SCHEDULE_ITEM_ID = 811;
    public static final int SUBMISSIONS_MESSAGES = 820;
    public static final int SUBMISSIONS_MESSAGES_ID = 821;
    public static final int SUBMISSIONS_MESSAGES_ALL = 822;
    public static final int SUBMISSIONS_ATTACHMENTS = 830;
    public static final int SUBMISSIONS_ATTACHMENTS_ID = 831;
    public static final int ANNOUNCEMENTS = 900;
    public static final int ANNOUNCEMENTS_ID = 901;
    public static final int DOC_SHARING_CATEGORY = 1000;
    public static final int DOC_SHARING_CATEGORY_ID = 1001;
    public static final int DOC_SHARING_DOCUMENT = 1100;
    public static final int DOC_SHARING_DOCUMENT_ID = 1101;
    public static final int PROFILE = 1200;
    public static final int PROFILE_ID = 1201;
    public static final int SHARE_STREAM_ITEMS = 1300;
    public static final int SHARE_STREAM_ITEM_ID = 1301;
    public static final int ADMIN_ME = 1400;
    public static final int ADMIN_ME_ID = 1401;
    public static final int COURSE_INTRODUCTION = 1500;
    public static final int COURSE_INTRODUCTION_ID = 1501;
    public static final int SHARE_COMMENTS = 1310;
    public static final int SHARE_COMMENTS_ID = 1311;
    public static final int NOTIFICATION = 1700;
    public static final int NOTIFICATION_ID = 1701;
    public static final int DOT_NEXT_SESSION = 1800;
    public static final int USER_FOLLOWING = 1900;
    public static final int USER_FOLLOWING_ID = 1901;
    public static final int USER_FOLLOWERS =1902;
    public static final int USER_FOLLOWERS_ID = 1903;

    /**
     * Query parameter names read by fetchQuery and uriWillFetch. A flag is on only when its value
     * is exactly the lowercase string "true", so forceFetch=1 or forceFetch=TRUE count as off.
     */
    public static final String PARAM_FORCE_FETCH = "forceFetch";
    public static final String PARAM_DONT_FETCH = "dontFetch";

    public static final String KEY_SYNC_AVATAR = "keySyncAvatar";
    /**
     * Boolean bundle key that requestInsert and syncDirty set to true when they ask the sync
     * framework to run.
     */
    public static final String KEY_SYNC_DIRTY = "keySyncDirty";
    public static final String KEY_SYNC_URI_ID = "keySyncExtras";

    public static final String ATTACHMENT_CONTENT_PATH = "attachments";

    /**
     * Minimum age, in milliseconds, that a path's last fetch must exceed before checkShouldFetch
     * allows another; 3,600,000 ms is one hour.
     */
    private static final long DEFAULT_SYNC_PERIOD = 3600000;
    /**
     * Last fetch time in milliseconds for each encoded URI path. It lives only in memory for the
     * life of the process and starts empty.
     */
    private static HashMap<String, Long> lastFetchUriMap = new HashMap<String, Long>();

	public static final String EXTRA_SYNC_PROGRESS = "com.pearson.api.util.extraSyncProgress";
	public static final String EXTRA_SYNC_PROGRESS_MAX = "com.pearson.api.util.extraSyncProgressMax";
	public static final String EXTRA_SYNC_PROGRESS_MESSAGE = "com.pearson.api.util.extraSyncProgressMessage";
	
	public static final String ACTION_SYNC_PROGRESS = "com.pearson.api.util.actionSyncProgress";
    public static final String ACTION_SYNC_STARTED = "com.pearson.api.util.actionStartedSync";
    public static final String ACTION_SYNC_FINISHED = "com.pearson.api.util.actionFinishedSync";
    
	/**
	 * Built once when the class is initialised; matchUri, getType, getStreamType and performQuery
	 * all read this one instance.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Every path is registered under "com.lanrenix.authority". URIs with another authority return
     * NO_MATCH (-1). One code may be registered for more than one path. The sync requests below
     * use the same authority string.
     */
    private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.lanrenix.authority", ATTACHMENT_CONTENT_PATH+"/*", ATTACHMENT);
        matcher.addURI("com.lanrenix.authority", "user", USER);
        matcher.addURI("com.lanrenix.authority", "user/#", USER_ID);
        // The literal segment courses is not digits, so user/courses never competes with user/#;
        // user/courses/7 matches USER_COURSE_JOIN_ID.
        matcher.addURI("com.lanrenix.authority", "user/courses", USER_COURSE_JOIN);
        matcher.addURI("com.lanrenix.authority", "user/courses/#", USER_COURSE_JOIN_ID);
        matcher.addURI("com.lanrenix.authority", "avatar", AVATAR);
        // Avatar ids use *, so non-numeric avatar ids are accepted here, unlike the numeric ids on
        // most other paths.
        matcher.addURI("com.lanrenix.authority", "avatar/*",  AVATAR_ID);
        matcher.addURI("com.lanrenix.authority", "courses", COURSE);
        matcher.addURI("com.lanrenix.authority", "courses/#", COURSE_ID);
        // Both numeric segments must be present; mobile/v1/users/3/courses/12/courseview matches
        // COURSE_VIEW. That code has a MIME type in getType but no table in matchUriIdToTable.
        matcher.addURI("com.lanrenix.authority", "mobile/v1/users/#/courses/#/courseview", COURSE_VIEW);
        matcher.addURI("com.lanrenix.authority", "courses/#/users/#/userCourseInfo", USER_COURSE_INFO);
        matcher.addURI("com.lanrenix.authority", "upcomingEventItem", UPCOMING_EVENTS);
        matcher.addURI("com.lanrenix.authority", "upcomingEventItem/#", UPCOMING_EVENT_ID);
        matcher.addURI("com.lanrenix.authority", "activityStreamItem", ACTIVITY_STREAM_ITEMS);
        matcher.addURI("com.lanrenix.authority", "activityStreamItem/#", ACTIVITY_STREAM_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", "activityStreamActor", ACTIVITY_STREAM_ACTORS);
        matcher.addURI("com.lanrenix.authority", "activityStreamActor/#", ACTIVITY_STREAM_ACTOR_ID);
        matcher.addURI("com.lanrenix.authority", "activityStreamObject", ACTIVITY_STREAM_OBJECTS);
        matcher.addURI("com.lanrenix.authority", "activityStreamObject/#", ACTIVITY_STREAM_OBJECT_ID);
        matcher.addURI("com.lanrenix.authority", "activityStreamTarget", ACTIVITY_STREAM_TARGETS);
        matcher.addURI("com.lanrenix.authority", "activityStreamTarget/#", ACTIVITY_STREAM_TARGET_ID);
        matcher.addURI("com.lanrenix.authority", "exam", EXAMS);
        matcher.addURI("com.lanrenix.authority", "exam/#", EXAM_ID);
        matcher.addURI("com.lanrenix.authority", "courseItem", COURSE_ITEMS);
        matcher.addURI("com.lanrenix.authority", "courseItem/#", COURSE_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", "courseTool", COURSE_TOOLS);
        matcher.addURI("com.lanrenix.authority", "courseTool/#", COURSE_TOOL_ID);
        matcher.addURI("com.lanrenix.authority", "menuItems", COURSE_MENU_ITEMS);
        // The collection and the item use different shapes. The list is the bare menuItems path,
        // while a single item also needs a numeric course segment, as in courses/12/menuItems/4.
        matcher.addURI("com.lanrenix.authority", "courses/#/menuItems/#", COURSE_MENU_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", "userDiscussionTopic", USER_DISCUSSION_TOPICS);
        matcher.addURI("com.lanrenix.authority", "userDiscussionTopic/#", USER_DISCUSSION_TOPICS_ID);
        // The .json suffix is part of the literal segment, so courses/12/threadedDiscussions
        // without it gives NO_MATCH.
        matcher.addURI("com.lanrenix.authority", "courses/#/threadedDiscussions.json", DISCUSSION_THREADS);
        matcher.addURI("com.lanrenix.authority", "courses/#/threadedDiscussions.json/#", DISCUSSION_THREAD_ID);
        matcher.addURI("com.lanrenix.authority", GradebookItem.GradebookItemContract.COLLECTION_PATH, GRADEBOOK_ITEMS);
        matcher.addURI("com.lanrenix.authority", GradebookItem.GradebookItemContract.CONTENT_PATH, GRADEBOOK_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", Grade.GradeContract.COLLECTION_PATH, GRADE);
        matcher.addURI("com.lanrenix.authority", Grade.GradeContract.CONTENT_PATH, GRADE_ID);
        matcher.addURI("com.lanrenix.authority", "courses/#/dropboxBaskets", SUBMISSIONS_DROPBOX_BASKETS);
        matcher.addURI("com.lanrenix.authority", "courses/#/dropboxBaskets/#", SUBMISSIONS_DROPBOX_BASKET_ID);
        // allDropboxBasketMessages is not digits, so it does not compete with dropboxBaskets/#. It
        // resolves to the same SUBMISSIONS_DROPBOX_BASKETS code as courses/#/dropboxBaskets, and
        // so to the same table, type and join query.
        matcher.addURI("com.lanrenix.authority", "courses/#/dropboxBaskets/allDropboxBasketMessages", SUBMISSIONS_DROPBOX_BASKETS);
        matcher.addURI("com.lanrenix.authority", "scheduleItem", SUBMISSIONS_SCHEDULE_ITEMS);
        matcher.addURI("com.lanrenix.authority", "scheduleItem/#", SUBMISSIONS_SCHEDULE_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", "courses/#/dropboxBaskets/#/messages", SUBMISSIONS_MESSAGES);
        matcher.addURI("com.lanrenix.authority", "courses/#/dropboxBaskets/#/messages/#", SUBMISSIONS_MESSAGES_ID);
        // At the top level, allDropboxBasketMessages maps to SUBMISSIONS_MESSAGES_ALL. Under
        // courses/#/dropboxBaskets the same word maps to SUBMISSIONS_DROPBOX_BASKETS instead.
        matcher.addURI("com.lanrenix.authority", "allDropboxBasketMessages", SUBMISSIONS_MESSAGES_ALL);
        matcher.addURI("com.lanrenix.authority", "dropboxAttachment", SUBMISSIONS_ATTACHMENTS);
        matcher.addURI("com.lanrenix.authority", "dropboxAttachment/#", SUBMISSIONS_ATTACHMENTS_ID);
        matcher.addURI("com.lanrenix.authority", "announcements", ANNOUNCEMENTS);
        matcher.addURI("com.lanrenix.authority", "announcements/#", ANNOUNCEMENTS_ID);
        // The category collection is keyed by a course id placed after courses, while a single
        // category sits directly under docSharingCategories. So docSharingCategories/5 is
        // DOC_SHARING_CATEGORY_ID and docSharingCategories/courses/5 is DOC_SHARING_CATEGORY.
        matcher.addURI("com.lanrenix.authority", "docSharingCategories/courses/#", DOC_SHARING_CATEGORY);
        matcher.addURI("com.lanrenix.authority", "docSharingCategories/#", DOC_SHARING_CATEGORY_ID);
        matcher.addURI("com.lanrenix.authority", "docSharingDocuments", DOC_SHARING_DOCUMENT);
        matcher.addURI("com.lanrenix.authority", "docSharingDocuments/#", DOC_SHARING_DOCUMENT_ID);
        matcher.addURI("com.lanrenix.authority", "profile", PROFILE);
        matcher.addURI("com.lanrenix.authority", "profile/#", PROFILE_ID);
        // Needs three numeric segments. Literal segments are compared case-sensitively, so this
        // lowercase threadeddiscussions path does not overlap the threadedDiscussions.json paths.
        matcher.addURI("com.lanrenix.authority", "me/courses/#/threadeddiscussions/#/topics/#/userviewresponses", DISCUSSION_TOPIC_RESPONSES);
        matcher.addURI("com.lanrenix.authority", "shareStreamItem", SHARE_STREAM_ITEMS);
        // Share stream items take any text as their id, as avatars do.
        matcher.addURI("com.lanrenix.authority", "shareStreamItem/*", SHARE_STREAM_ITEM_ID);
        matcher.addURI("com.lanrenix.authority", "adminMe", ADMIN_ME);
        matcher.addURI("com.lanrenix.authority", "adminMe/#", ADMIN_ME_ID);
        matcher.addURI("com.lanrenix.authority", "courseIntro", COURSE_INTRODUCTION);
        matcher.addURI("com.lanrenix.authority", "courseIntro/#", COURSE_INTRODUCTION_ID);
        matcher.addURI("com.lanrenix.authority", "shareComment", SHARE_COMMENTS);
        matcher.addURI("com.lanrenix.authority", "shareComment/#", SHARE_COMMENTS_ID);
        matcher.addURI("com.lanrenix.authority", "notification", NOTIFICATION);
        matcher.addURI("com.lanrenix.authority", "notification/#", NOTIFICATION_ID);
        matcher.addURI("com.lanrenix.authority", "dotNextSessionTokens", DOT_NEXT_SESSION);
        matcher.addURI("com.lanrenix.authority", "userBeingFollowed", USER_FOLLOWING);
        matcher.addURI("com.lanrenix.authority", "userBeingFollowed/#", USER_FOLLOWING_ID);
        matcher.addURI("com.lanrenix.authority", "userThatIsFollowing", USER_FOLLOWERS);
        matcher.addURI("com.lanrenix.authority", "userThatIsFollowing/#", USER_FOLLOWERS_ID);
        matcher.addURI("com.lanrenix.authority", "discussionResponsesAll", DISCUSSION_TOPIC_RESPONSES_ALL);
        matcher.addURI("com.lanrenix.authority", "discussionResponseAttachment", DISCUSSION_RESPONSE_ATTACHMENTS);
        matcher.addURI("com.lanrenix.authority", FULL_SYNC_PATH, FULL_SYNC_URI_ID);
        return matcher;
    }

    public static String guessMimeTypeForUri(Context context, Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.toString());

        if(type == null) {
            try {
                final ContentResolver r = context.getContentResolver();
                // The finally block closes the stream whether or not sniffing throws, and skips a
                // null stream.
                final InputStream is = r.openInputStream(uri);
                try {
                    type = URLConnection.guessContentTypeFromStream(is);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                if (type == null) {
                    type = r.getType(uri);
                }
            } catch (Exception e) { }
        }

        // Lowercasing lets callers compare the result without caring how the source cased it.
        return type != null ? type.toLowerCase() : "*/*";
    }

    /**
     * Returns the last path segment, and appends an extension only when that segment has no dot at
     * all. For example, .../attachments/report with a guessed type of application/pdf gives
     * report.pdf. report.v2 comes back unchanged, because splitting on dots gives two parts.
     */
    public static String fileNameForUri(Context context, Uri uri) {
        assert uri != null;
        String fileName = uri.getLastPathSegment();
        String[] components = fileName.split("\\.");
        if(components.length == 1) {
            String type = guessMimeTypeForUri(context, uri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if(extension != null) {
                fileName += "." + extension;
            }
        }

        return fileName;
    }
    
	/**
	 * Returns the matcher code for the URI, or UriMatcher.NO_MATCH (-1) when the authority or path
	 * is not registered.
	 */
	public static int matchUri(final Uri uri) {
		return sUriMatcher.match(uri);
	}

	/**
	 * Maps a matcher code to its SQLite table name; collection and single-item codes for the same
	 * data share one table. Unknown codes, including NO_MATCH, ATTACHMENT, COURSE_VIEW and
	 * FULL_SYNC_URI_ID, are logged at debug level and give null, so callers have to handle a null
	 * table.
	 */
	public static String matchUriIdToTable(final int uriId) {
		String idTable;
        switch (uriId) {
            case USER_ID:
            case USER:
                idTable = "User";
                break;
            case USER_COURSE_JOIN_ID:
            case USER_COURSE_JOIN:
                idTable = "CourseRosterUserJoin";
                break;
            case AVATAR_ID:
            case AVATAR:
                idTable = "Avatar";
                break;
            case COURSE_ID:
            case COURSE:
                idTable = "Course";
                break;
            case USER_COURSE_INFO:
                idTable = "UserCourseInfo";
                break;
            case UPCOMING_EVENT_ID:
            case UPCOMING_EVENTS:
                idTable = "UpcomingEventItems";
                break;
            case ACTIVITY_STREAM_ITEM_ID:
            case ACTIVITY_STREAM_ITEMS:
                idTable = "ActivityStreamItem";
                break;
            case ACTIVITY_STREAM_ACTOR_ID:
            case ACTIVITY_STREAM_ACTORS:
                idTable = "ActivityStreamActor";
                break;
            case ACTIVITY_STREAM_OBJECT_ID:
            case ACTIVITY_STREAM_OBJECTS:
                idTable = "ActivityStreamObject";
                break;
            case ACTIVITY_STREAM_TARGET_ID:
            case ACTIVITY_STREAM_TARGETS:
                idTable = "ActivityStreamTarget";
                break;
            case EXAM_ID:
            case EXAMS:
                idTable = "Exam";
                break;
            case COURSE_ITEM_ID:
            case COURSE_ITEMS:
                idTable = "CourseItem";
                break;
            case COURSE_TOOL_ID:
            case COURSE_TOOLS:
                idTable = "CourseTool";
                break;
            case COURSE_MENU_ITEM_ID:
            case COURSE_MENU_ITEMS:
                idTable = "CourseMenuItem";
                break;
            case USER_DISCUSSION_TOPICS_ID:
            case USER_DISCUSSION_TOPICS:
                idTable = "DiscussionTopic";
                break;
            case DISCUSSION_THREAD_ID:
            case DISCUSSION_THREADS:
                idTable= "DiscussionThread";
                break;
            case GRADEBOOK_ITEM_ID:
            case GRADEBOOK_ITEMS:
                idTable = "GradebookItem";
                break;
            case GRADE_ID:
            case GRADE:
                idTable = "Grade";
                break;
            case SUBMISSIONS_DROPBOX_BASKET_ID:
            case SUBMISSIONS_DROPBOX_BASKETS:
                idTable = "DropboxBasket";
                break;
            case SUBMISSIONS_SCHEDULE_ITEM_ID:
            case SUBMISSIONS_SCHEDULE_ITEMS:
                idTable = "ScheduleItems";
                break;
            // All three dropbox message codes, including the cross-basket allDropboxBasketMessages
            // path, read the one DropboxMessage table.
            case SUBMISSIONS_MESSAGES:
            case SUBMISSIONS_MESSAGES_ALL:
            case SUBMISSIONS_MESSAGES_ID:
                idTable = "DropboxMessage";
                break;
        // The deprecated user-response codes and both topic-response codes share the
        // DiscussionResponse table.
        case USER_DISCUSSION_RESPONSES_ID:
        case DISCUSSION_TOPIC_RESPONSES:
        case DISCUSSION_TOPIC_RESPONSES_ALL:
            case USER_DISCUSSION_RESPONSES:
                idTable = "DiscussionResponse";
                break;
            case SUBMISSIONS_ATTACHMENTS:
            case SUBMISSIONS_ATTACHMENTS_ID:
                idTable = "DropboxAttachment";
                break;
            case DISCUSSION_RESPONSE_ATTACHMENTS:
                idTable = "DiscussionResponseAttachment";
                break;
            case ANNOUNCEMENTS_ID:
            case ANNOUNCEMENTS:
                idTable = "Announcement";
                break;
            case DOC_SHARING_CATEGORY_ID:
            case DOC_SHARING_CATEGORY:
                idTable = "DocSharingCategories";
                break;
            case DOC_SHARING_DOCUMENT_ID:
            case DOC_SHARING_DOCUMENT:
                idTable = "DocSharingDocuments";
                break;
            case PROFILE_ID:
            case PROFILE:
                idTable = "Profile";
                break;
		   case SHARE_STREAM_ITEM_ID:
		   case SHARE_STREAM_ITEMS:
			   idTable = "ShareStreamItem";
			   break;
            case ADMIN_ME_ID:
            case ADMIN_ME:
                idTable = "AdminMe";
                break;
            case COURSE_INTRODUCTION_ID:
            case COURSE_INTRODUCTION:
                idTable = "CourseIntroduction";
                break;
            case SHARE_COMMENTS_ID:
            case SHARE_COMMENTS:
                idTable = "ShareComment";
                break;
            case NOTIFICATION_ID:
            case NOTIFICATION:
                idTable = "Notification";
                break;
            case DOT_NEXT_SESSION:
               idTable = "DotNextSessionInfos";
               break;
            // Following and follower codes both resolve to the single Follow table. The join
            // queries in performQuery decide which side of the relationship is returned, not the
            // table.
            case USER_FOLLOWING:
            case USER_FOLLOWING_ID:
                idTable = "Follow";
              break;
            case USER_FOLLOWERS:
            case USER_FOLLOWERS_ID:
                idTable = "Follow";
                break;
		   // Codes without a table land here and return null rather than throwing, unlike getType.
		   default:
			   Timber.d("Table not found for id: %s", uriId);
			   idTable = null;
		}

		return idTable;
	}
	
	/**
	 * Gives the MIME type Android expects from a content provider: vnd.android.cursor.dir/... for
	 * codes that stand for many rows and vnd.android.cursor.item/... for a single row. The URI is
	 * matched again here, so a URI outside the matcher throws instead of returning null.
	 */
	public static String getType(final Uri uri) {
		String type;
		int uriId = sUriMatcher.match(uri);
        switch (uriId) {
            case USER_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.user";
                break;
            // The course-join codes reuse the user subtype, so a reader of the type cannot tell a
            // join row from a plain user row.
            case USER_COURSE_JOIN_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.user";
                break;
            case USER_COURSE_JOIN:
                type = "vnd.android.cursor.dir/vnd.pearson.api.user";
                break;
            case USER:
                type = "vnd.android.cursor.dir/vnd.pearson.api.user";
                break;
            case AVATAR:
                type = "vnd.android.cursor.dir/vnd.pearson.api.avatar";
                break;
            case AVATAR_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.avatar";
                break;
            case COURSE_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.course";
                break;
            case COURSE:
                type = "vnd.android.cursor.dir/vnd.pearson.api.course";
                break;
            // Course view is reported as a single item even though its path has no trailing row
            // id.
            case COURSE_VIEW:
                type = "vnd.android.cursor.item/vnd.pearson.api.courseview";
                break;
            case USER_COURSE_INFO:
                type = "vnd.android.cursor.dir/vnd.pearson.api.userCourseInfo";
                break;
            case UPCOMING_EVENTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.upcomingEventItem";
                break;
            case UPCOMING_EVENT_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.upcomingEventItem";
                break;
            case ACTIVITY_STREAM_ITEMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.activityStreamItem";
                break;
            case ACTIVITY_STREAM_ITEM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.activityStreamItem";
                break;
            case ACTIVITY_STREAM_ACTORS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.activityStreamActor";
                break;
            case ACTIVITY_STREAM_ACTOR_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.activityStreamActor";
                break;
            case ACTIVITY_STREAM_OBJECTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.activityStreamObject";
                break;
            case ACTIVITY_STREAM_OBJECT_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.activityStreamObject";
                break;
            case ACTIVITY_STREAM_TARGETS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.activityStreamTarget";
                break;
            case ACTIVITY_STREAM_TARGET_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.activityStreamTarget";
                break;
            case EXAMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.exam";
                break;
            case EXAM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.exam";
                break;
            case COURSE_ITEMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.courseItem";
                break;
            case COURSE_ITEM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.courseItem";
                break;
            case COURSE_TOOLS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.courseTool";
                break;
            case COURSE_TOOL_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.courseTool";
                break;
            case COURSE_MENU_ITEMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.courseMenuItem";
                break;
            case COURSE_MENU_ITEM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.courseMenuItem";
                break;
            case USER_DISCUSSION_TOPICS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.userDiscussionTopic";
                break;
            case USER_DISCUSSION_TOPICS_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.userDiscussionTopic";
                break;
            case DISCUSSION_THREADS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.discussionThread";
                break;
            case DISCUSSION_THREAD_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.discussionThread";
                break;
            case USER_DISCUSSION_RESPONSES:
                type = "vnd.android.cursor.dir/vnd.pearson.api.userDiscussionResponse";
                break;
            case USER_DISCUSSION_RESPONSES_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.userDiscussionResponse";
                break;
            case GRADEBOOK_ITEMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.gradebookItem";
                break;
            case GRADEBOOK_ITEM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.gradebookItem";
                break;
            case GRADE:
                type = "vnd.android.cursor.dir/vnd.pearson.api.grade";
                break;
            case GRADE_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.grade";
                break;
            case SUBMISSIONS_DROPBOX_BASKETS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.dropboxBasket";
                break;
            case SUBMISSIONS_DROPBOX_BASKET_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.dropboxBasket";
                break;
            case SUBMISSIONS_SCHEDULE_ITEMS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.scheduleItem";
                break;
            case SUBMISSIONS_SCHEDULE_ITEM_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.scheduleItem";
                break;
            case SUBMISSIONS_MESSAGES:
                type = "vnd.android.cursor.dir/vnd.pearson.api.dropboxMessage";
                break;
            case SUBMISSIONS_MESSAGES_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.dropboxMessage";
                break;
            // The all-messages code is a collection with the same subtype as the per-basket
            // messages.
            case SUBMISSIONS_MESSAGES_ALL:
                type = "vnd.android.cursor.dir/vnd.pearson.api.dropboxMessage";
                break;
            case SUBMISSIONS_ATTACHMENTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.dropboxAttachment";
                break;
            case SUBMISSIONS_ATTACHMENTS_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.dropboxAttachment";
                break;
            case DISCUSSION_RESPONSE_ATTACHMENTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.discussionResponseAttachment";
                break;
            case ANNOUNCEMENTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.announcement";
                break;
            case ANNOUNCEMENTS_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.announcement";
                break;
            case DOC_SHARING_CATEGORY:
                type = "vnd.android.cursor.dir/vnd.pearson.api.docSharingCategory";
                break;
            case DOC_SHARING_CATEGORY_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.docSharingCategory";
                break;
            case DOC_SHARING_DOCUMENT:
                type = "vnd.android.cursor.dir/vnd.pearson.api.docSharingDocuments";
                break;
            case DOC_SHARING_DOCUMENT_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.docSharingDocuments";
                break;
            case PROFILE:
                type = "vnd.android.cursor.dir/vnd.pearson.api.profile";
                break;
		    case PROFILE_ID:
			   type = "vnd.android.cursor.item/vnd.pearson.api.profile";
			   break;
		    case SHARE_STREAM_ITEMS:
			   type = "vnd.android.cursor.dir/vnd.pearson.api.shareStreamItem";
			   break;
		    case SHARE_STREAM_ITEM_ID:
			   type = "vnd.android.cursor.item/vnd.pearson.api.shareStreamItem";
			   break;
            case ADMIN_ME:
                type = "vnd.android.cursor.dir/vnd.pearson.api.adminMe";
                break;
            case ADMIN_ME_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.adminMe";
                break;
            case COURSE_INTRODUCTION:
                type = "vnd.android.cursor.dir/vnd.pearson.api.courseIntro";
                break;
            case COURSE_INTRODUCTION_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.courseIntro";
                break;
            case SHARE_COMMENTS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.shareComment";
                break;
            case SHARE_COMMENTS_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.shareComment";
                break;

            case NOTIFICATION:
                type = "vnd.android.cursor.dir/vnd.pearson.api.notification";
                break;
            case NOTIFICATION_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.notification";
                break;
            case DOT_NEXT_SESSION:
                type = "vnd.android.cursor.dir/vnd.pearson.api.dotNextSessionInfo";
                break;
            case USER_FOLLOWING:
                type = "vnd.android.cursor.dir/vnd.pearson.api.userBeingFollowed";
                break;
            case USER_FOLLOWING_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.userBeingFollowed";
                break;
            case USER_FOLLOWERS:
                type = "vnd.android.cursor.dir/vnd.pearson.api.userThatIsFollowing";
                break;
            case USER_FOLLOWERS_ID:
                type = "vnd.android.cursor.item/vnd.pearson.api.userThatIsFollowing";
                break;
		    // Reached for NO_MATCH and for registered codes without a case above, such as
		    // ATTACHMENT, DISCUSSION_TOPIC_RESPONSES, DISCUSSION_TOPIC_RESPONSES_ALL and
		    // FULL_SYNC_URI_ID. The code is logged before UnsupportedOperationException is thrown.
		    default:
			   Timber.e("Type not found for id: %s", uriId);
			   throw new UnsupportedOperationException("Uri Not Supported");
		}
		return type;
	}

    /**
     * Lists the stream MIME types a URI can be opened as: four image types for an avatar id and
     * any type for an attachment. Every other URI gives null, meaning no stream is offered.
     */
    public static String[] getStreamType(final Uri uri, final String mimeTypeFilter) {
        String[] types = null;
        int uriId = sUriMatcher.match(uri);
        switch (uriId) {
            case AVATAR_ID:
                types = new String[] { "image/jpeg", "image/png", "image/gif", "image/bmp" };
                break;
            case ATTACHMENT:
                types = new String[] { "*/*" };
                break;
            default:
                types = null;
                break;
        }
        return types;
    }
	
	public static File getUriFile(Uri uri, Context context) {
	    File path = context.getFilesDir();
	    File outPath = new File(path, uri.getEncodedPath());
	    // Creates any missing directories so the returned file can be written at once. The boolean
	    // result is ignored, so a directory that already exists is fine.
	    outPath.mkdirs();
	    return new File(outPath, "file_"+uri.getLastPathSegment());
	}

    /**
     * Runs a read for a URI against the given database. Codes whose rows need data from other
     * tables go through a raw SQL string built by the matching contract, with selectionArgs bound
     * in order to the ? placeholders in that string; all other codes use a plain query on
     * tableName. Most join builders receive only selection. Projection and sortOrder reach the SQL
     * only for the user-course join, the two follow codes and the default path.
     */
    public static Cursor performQuery(final SQLiteDatabase db, final Uri uri, final String tableName,
                                      final String[] projection, final String selection, final String[] selectionArgs,
                                      final String sortOrder, Context context) {
        int uriId = UriUtil.matchUri(uri);
        Cursor cursor;
        switch (uriId) {
            // Also reached by the courses/#/dropboxBaskets/allDropboxBasketMessages path, which
            // the matcher maps to this same code.
            case SUBMISSIONS_DROPBOX_BASKETS: {
                String query = PearsonContracts.DropboxBasketJoinContract.buildDropboxBasketsJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case USER_COURSE_JOIN:
            case USER_COURSE_JOIN_ID: {
                String query = User.UserContract.buildJoinQuery(projection, selection, sortOrder);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case PROFILE: {
                String query = Profile.ProfileContract.buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case SUBMISSIONS_MESSAGES:
            case SUBMISSIONS_MESSAGES_ALL:{
                String query = DropboxMessage.DropboxMessageContract.buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case SHARE_STREAM_ITEMS:
            case SHARE_STREAM_ITEM_ID: {
                String query = ShareStreamItem.ShareStreamItemContract
                        .buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case SHARE_COMMENTS: {
                String query = ShareComment.ShareCommentContract.buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case DISCUSSION_TOPIC_RESPONSES:
            case DISCUSSION_TOPIC_RESPONSES_ALL:
            case USER_DISCUSSION_RESPONSES: {
                String query = DiscussionResponse.DiscussionResponseContract
                        .buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            // Each follow direction has its own join builder, and both read the Follow table named
            // in matchUriIdToTable. These are among the few builders that also receive projection
            // and sortOrder.
            case USER_FOLLOWING:
            {
                String query =
                  FollowObject.FollowContract.buildUserThatIsFollowingJoinQuery(
                     projection,
                     selection,
                     sortOrder);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }

            case USER_FOLLOWERS:
            {
               String query =
                  FollowObject.FollowContract.buildUserBeingFollowedJoinQuery(
                     projection,
                     selection,
                     sortOrder);
               cursor = db.rawQuery(query, selectionArgs);
               break;
            }
            case ACTIVITY_STREAM_ITEM_ID:
            case ACTIVITY_STREAM_ITEMS: {
                String query = ActivityStreamItem.ActivityStreamItemContract.buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            case DISCUSSION_THREADS: {
                String query = DiscussionThread.DiscussionThreadContract.buildJoinQuery(selection);
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }
            // tableName comes from the caller, and no GROUP BY or HAVING is applied.
            default: {
                cursor = db.query(tableName, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
        }

        return cursor;
    }

    /**
     * constant is a matcher code from this class, and sqlTable is the table the values go into.
     * User rows are inserted or updated (performUserInsert), so columns the values leave out, such
     * as the userId of a stream author, are kept; every other table replaces the row.
     */
    public static long performInsert(final SQLiteDatabase db, final int constant, final String sqlTable,
                                     final ContentValues values) {
        // -1 is the result both when the insert throws and when SQLite reports a failed insert.
        long id = -1;
        try {
            switch (constant){
                case USER_ID:
                case USER:
                    // USER and USER_ID go through performUserInsert. Other codes, including
                    // USER_COURSE_JOIN, take the replace path.
                    id = performUserInsert(db, sqlTable, values);
                    break;
                default:
                    id = db.insertWithOnConflict(sqlTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    break;
            }
        }catch (Exception e){
            // The exception is logged and swallowed, so callers see only the -1 and need to check
            // for it.
            Timber.e(e, "Exception! "+e.getMessage());
        }
        return id;
    }

   /**
    * Inserts a user row, or updates the existing one when the insert collides. CONFLICT_IGNORE
    * makes a clashing insert return -1 without touching the stored row. The update that follows
    * writes only the columns present in values, which is how columns left out of values survive.
    */
   private static long performUserInsert(SQLiteDatabase db, String sqlTable, ContentValues values) {
        long id;
        id = db.insertWithOnConflict(sqlTable, null,
                values, SQLiteDatabase.CONFLICT_IGNORE);

        // The update key is the first of _id, userId or affinityId found in values. With _id, the
        // returned id is that _id; with userId or affinityId, it is the count of rows changed by
        // db.update; with none of the three, -1 stays.
        if(id == -1) {
            if(values.containsKey("_id")) {
                db.update(sqlTable, values, "_id"+"=?",
                        new String[]{values.getAsString("_id")});
                id = values.getAsLong("_id");
            } else if (values.containsKey("userId")) {
                id = db.update(sqlTable, values, "userId" + "=?",
                        new String[]{values.getAsString("userId")});
            } else if (values.containsKey("affinityId")) {
                id = db.update(sqlTable, values, "affinityId" + "=?",
                        new String[] { values.getAsString("affinityId") });
            }
        }
        return id;
    }

    /**
     * Reads the URI that the data service stores under its EXTRA_URI extra; null when the intent
     * carries none.
     */
    public static Uri getIntentUri(Intent intent) {
        return intent.getParcelableExtra(PearsonDataService.EXTRA_URI);
    }

    /**
     * Matches the URI first and passes the code on. An unregistered URI passes NO_MATCH, which
     * checkShouldFetch age-checks like any other code.
     */
    public static void fetchQuery(Context context, Uri uri) {
        int type = UriUtil.matchUri(uri);
        
        fetchQuery(context, uri, type);
    }

    /**
     * Starts a background fetch through the data service only when all three hold: dontFetch is
     * not "true", a current account exists, and either forceFetch is "true" or checkShouldFetch
     * allows it. Nothing here records the fetch time. Until updateLastFetch runs for the path,
     * getLastFetch returns 0 and every call passes the age check.
     */
    public static void fetchQuery(Context context, Uri uri, int type) {
        // Query parameter values come back decoded. A missing parameter gives null, which is not
        // "true", so fetching is on by default.
        boolean sync = !"true".equals(uri.getQueryParameter(PARAM_DONT_FETCH));
        if(sync) {
            PearsonAccountManager pam = PearsonAccountManager.get();
            Account account = pam.getCurrentAccount(context);
            if (account != null) {
                boolean forceSync = "true".equals(uri.getQueryParameter(PARAM_FORCE_FETCH));
                if (forceSync || checkShouldFetch(uri, type)) {
                    // forceFetch is stripped so the URI handed to the service does not carry it
                    // forward. dontFetch=true cannot be present here, since such URIs stop
                    // earlier.
                    Uri fetchUri = removeForceSync(uri);
                    Intent intent = PearsonDataService.getRequestIntent(fetchUri, 1);
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Predicts whether fetchQuery would pass its freshness test. It ignores dontFetch and the
     * account, so it can answer true where fetchQuery would start nothing.
     */
    public static boolean uriWillFetch(Uri uri) {
        boolean forceSync = "true".equals(uri.getQueryParameter(PARAM_FORCE_FETCH));

        return forceSync || checkShouldFetch(uri, UriUtil.matchUri(uri));
    }

    /**
     * The codes listed first are refused whatever their age. All others are allowed only when the
     * path's last fetch is older than DEFAULT_SYNC_PERIOD.
     */
    private static boolean checkShouldFetch(Uri uri, int id) {
        final boolean fetch;
        switch (id) {
            // these are never fetched on their own
            case ATTACHMENT:
            case SUBMISSIONS_ATTACHMENTS:
            case SUBMISSIONS_ATTACHMENTS_ID:
            case DISCUSSION_TOPIC_RESPONSES_ALL:
            case USER_COURSE_JOIN_ID:
              case SUBMISSIONS_MESSAGES_ALL:
            case USER_ID:
                fetch = false;
                break;
            default: {
                long last = getLastFetch(uri);
                long now = System.currentTimeMillis();
                // The comparison is strict. A fetch 30 minutes ago gives 1,800,000 ms, not above
                // 3,600,000, so false, and exactly one hour ago is still false. A path never
                // recorded has last = 0, so the difference is the current epoch time and the
                // answer is true.
                fetch = (now - last > DEFAULT_SYNC_PERIOD);
            }
        }
        return fetch;
    }

    /**
     * Returns the recorded time in milliseconds for the URI's encoded path, or 0 when none is
     * recorded.
     */
    public static long getLastFetch(Uri uri) {
        long last;
        // Keyed by path alone, so authority and query are ignored. .../courses/5?forceFetch=true
        // and .../courses/5 share one entry, while .../courses/5 and .../courses/6 do not.
        String path = uri.getEncodedPath();
        if(lastFetchUriMap.containsKey(path)) {
            last = lastFetchUriMap.get(path);
        } else {
            last = 0;
        }

        return last;
    }
    
    public static void updateLastFetch(Uri uri) {
        long now = System.currentTimeMillis();
        updateLastFetch(uri, now);
    }
    
    /**
     * Overwrites any earlier time for the path with the caller's value as given. A time in the
     * future therefore holds off fetches until one hour after that time.
     */
    public static void updateLastFetch(Uri uri, long now) {
        lastFetchUriMap.put(uri.getEncodedPath(), now);
    }
    
    /**
     * Forgets every recorded time, so the next checkShouldFetch for any path sees 0 and allows a
     * fetch.
     */
    public static void clearLastFetch() {
        lastFetchUriMap.clear();
    }

    /**
     * Same result as addDontSync, since the literal "dontFetch" equals PARAM_DONT_FETCH.
     */
    public static Uri convertToSyncUri(Uri uri) {
        return addQueryParameter(uri, "dontFetch", "true");
    }

    public static Uri addDontSync(Uri uri){
        return addQueryParameter(uri, PARAM_DONT_FETCH, "true");
    }

    public static Uri removeDontSync(Uri uri) {
        return removeQueryParameter(uri, PARAM_DONT_FETCH, "true");
    }

    public static Uri addForceSync(Uri uri) {
        return addQueryParameter(uri, PARAM_FORCE_FETCH, "true");
    }

    public static Uri removeForceSync(Uri uri) {
        return removeQueryParameter(uri, PARAM_FORCE_FETCH, "true");
    }

    public static Uri addQueryParameter(Uri uri, String param, String value) {
        // appendQueryParameter adds another copy even when the parameter is already there. Adding
        // twice gives dontFetch=true&dontFetch=true, and getQueryParameter then reads the first.
        return uri.buildUpon().appendQueryParameter(param, value).build();
    }

    /**
     * Removes the exact text param=value from the query, so only that value goes: with
     * forceFetch=false present, nothing changes. A URI with an empty or missing query comes back
     * unchanged.
     */
    public static Uri removeQueryParameter(Uri uri, String param, String value) {
        String query = uri.getQuery();
        String itemToRemove = param+"="+value;
        if(!TextUtils.isEmpty(query)) {
            // The & form goes first so the separator leaves with the pair, and String.replace
            // removes every occurrence. For example, a=1&forceFetch=true becomes a=1, and
            // duplicate pairs from repeated addForceSync calls are all removed.
            query = query.replace("&"+itemToRemove, "").replace(itemToRemove, "");
            Uri.Builder builder = uri.buildUpon();
            builder.encodedQuery(query);
            uri = builder.build();
        }
        return uri;
    }


    /**
     * Asks the sync framework to run on the shared authority for the current account with the
     * dirty flag set. Nothing happens without a current account.
     */
    public static void requestInsert(Context context, Uri uri, int type) {
        PearsonAccountManager pam = PearsonAccountManager.get();
        Account account = pam.getCurrentAccount(context);
        if(account != null){
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_SYNC_DIRTY, true);
            // SYNC_EXTRAS_MANUAL makes the framework treat this as a user-requested sync, so it
            // runs even when automatic sync is off or in backoff.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, "com.lanrenix.authority", bundle);
        }
    }


    /**
     * Delegates to syncDirty, which sends the same dirty-flag request whatever the URI.
     */
    public static void syncUpdate(Context context, Uri uri) {
        syncDirty(context);
    }

    /**
     * Works like requestInsert but also sets SYNC_EXTRAS_EXPEDITED, which asks the framework to
     * run this sync ahead of queued ones.
     */
    public static void syncDirty(Context context) {
        PearsonAccountManager pam = PearsonAccountManager.get();
        Account account = pam.getCurrentAccount(context);
        if(account != null){
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_SYNC_DIRTY, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "com.lanrenix.authority", bundle);
        }
    }
}
