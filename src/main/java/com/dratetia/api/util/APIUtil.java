/*
 * Builds the endpoint addresses the app calls, as strings or android.net.Uri values, from private
 * path templates held in static constants. The boolean USE_PQA picks between two host sets when
 * the class initializes, and most domain constants join a scheme prefix with the host it picks.
 * The templates then extend those domains, and some nest inside others, so their slots add up.
 * Public getters either return a template as is or fill its %s and %d slots with String.format in
 * argument order, sometimes adding query parameters through Uri.Builder. No state changes after
 * initialization and the class cannot be instantiated, so the getters can be called in any order.
 */
package com.dratetia.api.util;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Contains helpful methods to construct urls
 */
public final class APIUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String GOOGLE_AUTHTOKEN_TYPE = "com.google";
    public static final String OPENCLASS_ACCOUNT_TYPE = "com.lanrenix.account";
    public static final String OPENCLASS_AUTHTOKEN_TYPE = "com.lanrenix";
    public static final String OPENCLASS_AUTHORITY = "com.lanrenix.authority";
    /**
     * Name of the query parameter that getAvatarForIdURL(String, String) uses to carry the auth
     * token; Uri.Builder encodes the value, so a token containing '&' or spaces stays one
     * parameter.
     */
    private static final String PARAM_AUTH_KEY = "Authorization";


    //
    // QA_PROD: Only needs to be updated in this one spot
    //
    public static final boolean USE_PQA = "release".equalsIgnoreCase("staging");

    private static final String JOIN_HTTPS  = "https://";

    /**
     * JOIN_HTTP is joined only in the QA branch of MANHATTAN_DOMAIN; every other domain below uses
     * JOIN_HTTPS.
     */
    private static final String JOIN_HTTP   = "http://";


    /**
     * Each switched domain picks its host with USE_PQA. The two literals compared there differ, so
     * that test is false and the second host in each ternary is the one built. Editing that one
     * comparison moves every switched domain together.
     */
    private static final String NEXT_DOMAIN = JOIN_HTTPS + (USE_PQA ? "app.qa.lms.example" : "app.lms.example");

    /**
     * TRANSFER_AUTH_NEXT_DOMAIN and NEXT_TRANSFER_AUTH_API_DOMAIN come from the same test and
     * hosts, so getDotNeXTCreateSessionPath and getCreateNextSessionURL yield the same address
     * text; a host change must be made in both.
     */
    private static final String TRANSFER_AUTH_NEXT_DOMAIN =  JOIN_HTTPS +  (USE_PQA ? "transfer.app.qa.lms.example" :
            "transfer.app.lms.example");
    
    
    private static final String LOGIN_DOMAIN = JOIN_HTTPS + (USE_PQA ?  "signin.qa.portal.example" : "signin.portal.example");

    private static final String M_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "core-api.qa.lms.example" : "core-api.lms.example");

    private static final String MOBILE_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "handset-api.qa.lms.example" :
            "handset-api.portal.example");

    private static final String PH_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "events-api.qa.lms.example" : "events-api.lms.example");

    private static final String DVGRADE_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "grades-api.qa.lms.example" :
            "grades-api.lms.example");

    private static final String DVSCHEDULER_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "schedule-api.qa.lms.example" : "schedule-api.lms.example");

    private static final String PERSONA_DOMAIN = JOIN_HTTPS + (USE_PQA ? "people.qa.lms.example" : "people.lms.example");

    private static final String ASSESSMENTS_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "exams-api.qa.lms.example" :
            "exams-api.lms.example");

    private static final String NEXT_TRANSFER_AUTH_API_DOMAIN = JOIN_HTTPS + (USE_PQA ? "transfer.app.qa.lms.example" :
            "transfer.app.lms.example");
    
    /**
     * Here the scheme switches along with the host, unlike the other domains where only the host
     * does. MANHATTAN_API_DOMAIN, the share, avatar, network and stream templates, and
     * getShareAttachmentUrl all build on this value.
     */
    private static final String MANHATTAN_DOMAIN = USE_PQA ? JOIN_HTTP + "social-ui.qa.portal.example" : JOIN_HTTPS + "community.portal.example";
    private static final String MANHATTAN_API_DOMAIN = MANHATTAN_DOMAIN + "/api";
    private static final String GRANDCENTRAL_DOMAIN = JOIN_HTTPS + (USE_PQA ? "notify-api.qa.portal.example" : "notify.portal.example");

    /**
     * QA_PROD: End of updates
     */

    private static final String SSO_GOOGLE_PATH = "/google-service/google/sso/authenticate/resolver?domain=%s";
    /**
     * The SSO constants are fixed addresses that USE_PQA does not switch. SSO_SUCCESS_PARAM starts
     * with '&' because it is appended after the query that SSO_GOOGLE_PATH opens with its domain
     * parameter.
     */
    private static final String SSO_SUCCESS_PARAM = "&successURL=%s";
    private static final String SSO_GOOGLE_DOMAIN = "https://signin.portal.example";
    private static final String SSO_REDIRECT_HOST = "https://home.portal.example";
    private static final String SSO_REDIRECT_PATH = "/transfer.html";


    /**
     * Java rejects a simple-name forward reference in a static initializer, so the templates must
     * stay below the domains they join. USE_PQA comes from a method call and is not a compile-time
     * constant, so these strings are set in declaration order when the class initializes.
     */
    private static final String OPENCLASS_LOGIN_URL = LOGIN_DOMAIN + "/service/identity/login/basic";
    /**
     * The %s receives the token that getRefreshUrl has already URL-encoded.
     */
    private static final String OPENCLASS_TOKEN_REFRESH_URL =  LOGIN_DOMAIN + "/service/identity/login/refresh?refreshToken=%s";
    private static final String OPENCLASS_TOKEN_EXTENDED_REFRESH_URL =  LOGIN_DOMAIN + "/service/identity/login/basic/extendedRefresh";
    private static final String OPENCLASS_ME_URL = M_API_DOMAIN + "/me";
    private static final String OPENCLASS_ACTIVITY_STREAM_URL = M_API_DOMAIN + "/me/whatshappeningfeed.json";
    /**
     * The types list opens the query with '?', so the since template on the next line adds its
     * value with '&'.
     */
    private static final String OPENCLASS_ACTIVITY_STREAM_ALL_URL = OPENCLASS_ACTIVITY_STREAM_URL +"?types=thread-topic,thread-post,grade,dropbox-submission,remark";
    private static final String OPENCLASS_ACTIVITY_STREAM_ALL_SINCE_URL = OPENCLASS_ACTIVITY_STREAM_ALL_URL + "&since=%s";
    private static final String OPENCLASS_DROPBOX_BASKETS_FOR_COURSE_URL = M_API_DOMAIN + "/courses/%s/dropboxBaskets";
    /**
     * Nested templates keep their parent's slots. This one has two %s, filled with course and then
     * basket. The message and attachment templates built on it add one slot each, so
     * OPENCLASS_DROPBOX_ATTACHMENT_POST_URL takes course, basket and message, in that order.
     */
    private static final String OPENCLASS_DROPBOX_BASKET_FOR_COURSE_URL = OPENCLASS_DROPBOX_BASKETS_FOR_COURSE_URL + "/%s";
    private static final String OPENCLASS_ROSTER_FOR_COURSE_URL = M_API_DOMAIN + "/courses/%s/roster";
    private static final String OPENCLASS_COURSES_URL = M_API_DOMAIN + "/courses";
    private static final String OPENCLASS_DOC_SHARING_CATEGORIES_URL = OPENCLASS_COURSES_URL + "/%s/docsharingcategories";
    /**
     * Two slots: the course from the categories template, then the category.
     */
    private static final String OPENCLASS_DOC_SHARING_DOCUMENTS_URL = OPENCLASS_DOC_SHARING_CATEGORIES_URL + "/%s/docsharingdocuments";
    private static final String OPENCLASS_DISCUSSION_ALL_COURSE_TOPICS_URL = M_API_DOMAIN + "/me/userTopics";
    /**
     * These three templates already carry UseSourceDomain=true in their query, so anything later
     * appended to them as text must join with '&'.
     */
    private static final String OPENCLASS_THREAD_TOPICS_CONTENT_URL = M_API_DOMAIN + "/courses/%s/threadeddiscussions/%s/topics?UseSourceDomain=true";
    private static final String OPENCLASS_DISCUSSION_THREADS_URL = M_API_DOMAIN + "/courses/%s/threadeddiscussions.json?UseSourceDomain=true";
    private static final String OPENCLASS_DISCUSSION_THREAD_URL = M_API_DOMAIN + "/courses/%s/threadeddiscussions/%s.json?UseSourceDomain=true";
    private static final String OPENCLASS_DROPBOX_MESSAGES_FOR_COURSE_URL = M_API_DOMAIN + "/me/courses/%s/dropboxBaskets/%s/messages";
    private static final String OPENCLASS_USER_DISCUSSION_RESPONSES_FOR_TOPIC_URL = M_API_DOMAIN + "/me/topics/%s/userresponses";
    private static final String OPENCLASS_USER_DISCUSSION_RESPONSES_FOR_RESPONSE_URL = M_API_DOMAIN + "/me/responses/%s/userresponses";
    /**
     * These three use %d, so they must be formatted with integral values such as the long ids
     * their getters take; a String argument would make String.format throw
     * IllegalFormatConversionException.
     */
    private static final String OPENCLASS_DISCUSSIONS_ALL_RESPONSES = M_API_DOMAIN + "/me/courses/%d/threadeddiscussions/%d/topics/%d/userviewresponses";
    private static final String OPENCLASS_DISCUSSIONS_ALL_RESPONSES_AND_AUTHORS = M_API_DOMAIN + "/courses/%d/threadeddiscussions/%d/topics/%d/responseAndAuthorComps";
    private static final String OPENCLASS_DISCUSSIONS_RESPONSE_HIERARCHY = M_API_DOMAIN + "/courses/%d/threadeddiscussions/%d/topics/%d/responseHierarchy";
    private static final String OPENCLASS_USER_DISCUSSION_RESPONSE_TO_TOPIC_POST_URL = M_API_DOMAIN + "/courses/%s/threadedDiscussions/%s/topics/%s/responses";
    private static final String OPENCLASS_USER_DISCUSSION_RESPONSE_TO_RESPONSE_POST_URL = M_API_DOMAIN + "/courses/%s/threadedDiscussions/%s/topics/%s/responses/%s/responses";
    private static final String OPENCLASS_DROPBOX_MESSAGE_POST_URL = OPENCLASS_DROPBOX_BASKET_FOR_COURSE_URL + "/messages";
    private static final String OPENCLASS_DROPBOX_ATTACHMENT_URL = OPENCLASS_DROPBOX_MESSAGE_POST_URL + "/%s/attachments";
    private static final String OPENCLASS_DROPBOX_ATTACHMENT_POST_URL = OPENCLASS_DROPBOX_ATTACHMENT_URL + "/newAttachmentContent";
    private static final String OPENCLASS_TEMP_FILE_POST_URL = M_API_DOMAIN + "/tempfiles";
    private static final String OPENCLASS_DISCUSSION_RESPONSE_ATTACHMENT_URL = M_API_DOMAIN + "/courses/%s/threadeddiscussions/%s/topics/%s/responses/%s/attachments";
    private static final String OPENCLASS_DISCUSSION_RESPONSE_READ_STATUS_URL = M_API_DOMAIN + "/me/responses/%s/readStatus";

    private static final String OPENCLASS_MY_CURRENT_COURSES_URL = MANHATTAN_API_DOMAIN + "/course/me";
    /**
     * OPENCLASS_AVATAR_URL and OPENCLASS_AVATAR_POST hold the same text, so the read and post
     * getters return equal addresses.
     */
    private static final String OPENCLASS_AVATAR_URL = MANHATTAN_API_DOMAIN + "/avatar/%s";
    private static final String OPENCLASS_AVATAR_POST = MANHATTAN_API_DOMAIN + "/avatar/%s";
    private static final String OPENCLASS_SHARE_STREAM_ME = MANHATTAN_API_DOMAIN + "/stream/me";
    /**
     * Ends with '/', so the item and comment templates put the id straight after it, and
     * getShareStreamPostUrl returns the address with that trailing slash.
     */
    private static final String OPENCLASS_SHARE_URL = MANHATTAN_API_DOMAIN + "/share/";
    private static final String OPENCLASS_SHARE_ITEM = OPENCLASS_SHARE_URL + "%s";
    private static final String OPENCLASS_SHARE_COMMENTS_URL = OPENCLASS_SHARE_URL + "%s/comments";
    private static final String OPENCLASS_SHARE_COMMENT_POST_URL = OPENCLASS_SHARE_URL + "%s/comment";
    private static final String OPENCLASS_SHARE_MEDIA_POST_URL = MANHATTAN_API_DOMAIN + "/upload";
	private static final String OPENCLASS_SHARE_MEDIA_VIDEO_DETAILS_URL = MANHATTAN_API_DOMAIN + "/media";

    private static final String OPENCLASS_PROFILE_URL = MANHATTAN_API_DOMAIN + "/network/profile/%s";

    private static final String OPENCLASS_FOLLOWERS_URL = MANHATTAN_API_DOMAIN + "/network/followers/%s";
    private static final String OPENCLASS_FOLLOWING_URL = MANHATTAN_API_DOMAIN + "/network/following/%s";

    private static final String OPENCLASS_FOLLOW_USER_URL = MANHATTAN_API_DOMAIN + "/network/followUser/%s";
    private static final String OPENCLASS_UNFOLLOW_USER_URL = MANHATTAN_API_DOMAIN + "/network/unfollowUser/%s";


    /**
     * The trailing '/' lets the all and read templates append their paths without a leading slash.
     */
    private static final String OPENCLASS_NOTIFICATIONS = GRANDCENTRAL_DOMAIN + "/notifications/";

    private static final String OPENCLASS_NOTIFICATIONS_ALL_URL = OPENCLASS_NOTIFICATIONS + "all/user/%s";
    private static final String OPENCLASS_NOTIFICATIONS_READ_URL = OPENCLASS_NOTIFICATIONS + "read/user/%s";
    private static final String OPENCLASS_SHARE_STREAM_PROFILE_URL = MANHATTAN_API_DOMAIN + "/stream/profile/%s";
    private static final String OPENCLASS_SHARE_STREAM_GROUP_URL = MANHATTAN_API_DOMAIN + "/stream/group/%s";

    // Parameterized Paths
    private static final String OPENCLASS_UPCOMING_URL = PH_API_DOMAIN + "/me/upcomingevents?from=%s&until=%s&includeInherited=true";
    /**
     * Slot order is user, then gradebook; getGradebookActivityStreamURLForUserAndCourse fills the
     * gradebook slot with its courseId.
     */
    private static final String OPENCLASS_GRADEBOOK_ACTIVITY_STREAM_URL = DVGRADE_API_DOMAIN + "/gradebookactivity/users/%s/integratedsystems/digitalvellum/gradebooks/%s";
    private static final String OPENCLASS_GRADEBOOK_ITEMS_FOR_COURSE_URL = DVGRADE_API_DOMAIN + "/integratedsystems/digitalvellum/gradebooks/%s/gradebookitems";
    /**
     * Slot order is gradebook, item, user, which is not the argument order of
     * getGradeForGradebookItem, so that method reorders its values to match.
     */
    private static final String OPENCLASS_GRADE_FOR_GRADEBOOK_ITEMS_FOR_COURSE_URL = DVGRADE_API_DOMAIN + "/integratedsystems/digitalvellum/gradebooks/%s/gradebookitems/%s/grades/%s";
    private static final String OPENCLASS_SCHEDULE_ITEMS_FOR_COURSE_URL = DVSCHEDULER_API_DOMAIN + "/schedulercontexts/%s/scheduleitems";
    private static final String OPENCLASS_PERSON_URL = PERSONA_DOMAIN + "/Affinity/v1/people/%s";
    private static final String OPENCLASS_EXAMS_FOR_COURSE_URL = ASSESSMENTS_API_DOMAIN + "/courses/%s/exams";
    private static final String OPENCLASS_CREATE_NEXT_SESSION_URL = NEXT_TRANSFER_AUTH_API_DOMAIN + "/main/session/createsession.ed";

    /**
     * Three query values are filled in order: userId, courseId and then S.
     */
    private static final String OPENCLASS_CREATE_NEXT_SESSION_FOR_COURSE_URL = NEXT_TRANSFER_AUTH_API_DOMAIN +
            "/main/session/startsession.ed?userId=%s&courseId=%s&S=%s";
    private static final String OPENCLASS_COURSE_DATA_URL = MOBILE_API_DOMAIN + "/mobile/v1/users/%s/courses/%s/courseview?useMyCourseAPI=true";

    /**
     * USE_PQA does not switch this host.
     */
    private static final String OPENCLASS_ADMIN_ME_URL = JOIN_HTTPS + "admin-console.portal.example/service/me.json";


    /**
     * The private constructor keeps the class static-only.
     */
    private APIUtil() {
        // Not instantiable
    }

    public static String getLoginUrl() {
    	return OPENCLASS_LOGIN_URL;
    }
    
    

    /**
     * The domain goes into the resolver query without encoding, so it must already be URL-safe.
     * The redirect address is encoded as UTF-8 before it becomes successURL, which turns ':' into
     * '%3A' and '/' into '%2F', so its own separators cannot split the outer query. The declared
     * UnsupportedEncodingException comes from URLEncoder.encode.
     */
    public static String getSSOLoginUrl(String domain) throws UnsupportedEncodingException {
        String loginUrl = String.format(SSO_GOOGLE_DOMAIN + SSO_GOOGLE_PATH, domain);
        loginUrl += String.format(SSO_SUCCESS_PARAM, URLEncoder.encode(getSSORedirectURL(), "UTF-8"));
        return loginUrl;
    }

    /**
     * getSSOLoginUrl embeds this value, so changing the host or path also changes the successURL
     * parameter of every SSO login address.
     */
    public static String getSSORedirectURL() {
        return SSO_REDIRECT_HOST  + SSO_REDIRECT_PATH;
    }

    public static String getRefreshUrl(String refreshToken) {
        // The url starts empty, so a null or empty token (TextUtils.isEmpty accepts both) yields
        // "" rather than null. Callers must test for the empty string.
        String url = "";
        try {
            if (!TextUtils.isEmpty(refreshToken)) {
                // The token is percent-encoded before insertion, so "a+b/c" becomes "a%2Bb%2Fc"
                // and a literal '+' stays distinct from an encoded space.
                url = String.format(OPENCLASS_TOKEN_REFRESH_URL, URLEncoder.encode(refreshToken, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available; the empty url is returned otherwise
        }

        return url;
    }

    public static String getExtendedRefreshUrl() {
    	return OPENCLASS_TOKEN_EXTENDED_REFRESH_URL;
    }

    public static Uri getUserUrl() {
        // Uri.parse builds the Uri from the fixed template; no values are inserted.
        return Uri.parse(OPENCLASS_ME_URL);
    }

    public static Uri getMyCoursesUrl() {
        return Uri.parse(OPENCLASS_MY_CURRENT_COURSES_URL);
    }

    public static String getNextAPIDomain() {
    	return NEXT_DOMAIN;
    }
    
    /**
     * Formats the transfer domain into the same path that OPENCLASS_CREATE_NEXT_SESSION_URL holds,
     * but returns a String where getCreateNextSessionURL returns a Uri.
     */
    public static String getDotNeXTCreateSessionPath() {
    	return String.format("%s/main/session/createsession.ed", TRANSFER_AUTH_NEXT_DOMAIN);
    }
    
    /**
     * Same address shape as OPENCLASS_CREATE_NEXT_SESSION_FOR_COURSE_URL. The values are inserted
     * unencoded, so each must be URL-safe. For example, userId "7", courseId "42" and token "abc"
     * end the address with "startsession.ed?userId=7&courseId=42&S=abc".
     */
    public static String getDotNeXTStartSessionPath(final String userId, final String courseId, final String sessionToken) {
    	return String.format("%s/main/session/startsession.ed?userId=%s&courseId=%s&S=%s", 
    			TRANSFER_AUTH_NEXT_DOMAIN, userId, courseId, sessionToken);
    }
    

    /**
     * from and until go into the query as given, with no encoding; a null argument is formatted as
     * the text "null".
     */
    public static Uri getUpcomingUrl(String from, String until) {
        return Uri.parse(String.format(OPENCLASS_UPCOMING_URL, from, until));
    }

    /**
     * since is appended after the fixed types list without encoding; a null since produces
     * "since=null".
     */
    public static Uri getActivityStreamAllUrl(String since) {
        return Uri.parse(String.format(OPENCLASS_ACTIVITY_STREAM_ALL_SINCE_URL, since));
    }


    /**
     * Formats in the device's default time zone, so the same instant can give different days. For
     * example, 0 millis gives "01/01/1970" where the offset is zero or positive, and "12/31/1969"
     * west of UTC.
     */
    public static String formatDate(long millis) {
        return DateFormat.format("MM/dd/yyyy", millis).toString();
    }

    public static Uri getGradebookActivityStreamURLForUserAndCourse(String userId, String courseId) {
        // userId fills the first slot and courseId the gradebook slot.
        return Uri.parse(String.format(OPENCLASS_GRADEBOOK_ACTIVITY_STREAM_URL, userId, courseId));
    }

    public static Uri getGradebookItemsForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_GRADEBOOK_ITEMS_FOR_COURSE_URL, courseId));
    }

    public static Uri getDropboxBasketsForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_DROPBOX_BASKETS_FOR_COURSE_URL, courseId));
    }

    public static Uri getDropboxAttachmentUrl(String courseId, String basketId, String messageId) {
        // Three slots in nesting order: course, basket, message.
        return Uri.parse(String.format(OPENCLASS_DROPBOX_ATTACHMENT_URL, courseId, basketId, messageId));
    }

    public static Uri getDropboxAttachmentPostUrl(String courseId, String basketId, String messageId) {
        // Same slots as getDropboxAttachmentUrl, with the newAttachmentContent suffix added by the
        // template.
        return Uri.parse(String.format(OPENCLASS_DROPBOX_ATTACHMENT_POST_URL, courseId, basketId, messageId));
    }

    public static Uri getDropBoxMessagesURL(String courseId, String basketId) {
        // The /me messages template is separate from the basket chain, but it takes course and
        // then basket in the same order.
        return Uri.parse(String.format(OPENCLASS_DROPBOX_MESSAGES_FOR_COURSE_URL, courseId, basketId));
    }

    public static Uri getScheduleItemsForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_SCHEDULE_ITEMS_FOR_COURSE_URL, courseId));
    }

    public static Uri getRosterForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_ROSTER_FOR_COURSE_URL, courseId));
    }

    public static Uri getPersonForIdURL(String personaId) {
        return Uri.parse(String.format(OPENCLASS_PERSON_URL, personaId));
    }

    public static Uri getAvatarForIdURL(String personaId) {
        return Uri.parse(String.format(OPENCLASS_AVATAR_URL, personaId));
    }

    public static Uri getAvatarPostForIdURL(String personaId) {
        return Uri.parse(String.format(OPENCLASS_AVATAR_POST, personaId));
    }


    /**
     * Starts from the one-argument overload and adds the token as a query parameter named by
     * PARAM_AUTH_KEY, so the address holds the credential and should be handled like one.
     */
    public static Uri getAvatarForIdURL(String personaId, String authToken) {
        return getAvatarForIdURL(personaId).buildUpon().appendQueryParameter(PARAM_AUTH_KEY, authToken).build();
    }

    public static Uri getDocSharingCategoriesForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_DOC_SHARING_CATEGORIES_URL, courseId));
    }

    public static Uri getDocSharingDocumentsForCourseForCategory(String courseId, String categoryId) {
        // courseId fills the category-list slot and categoryId the document-list slot.
        return Uri.parse(String.format(OPENCLASS_DOC_SHARING_DOCUMENTS_URL, courseId, categoryId));
    }

    public static Uri getExamsForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_EXAMS_FOR_COURSE_URL, courseId));
    }

    public static Uri getCreateNextSessionURL() {
    	return Uri.parse(OPENCLASS_CREATE_NEXT_SESSION_URL);
    }

    public static Uri getCreateNextSessionForCourseURL(final String userId, final String courseId, final String nextSessionId) {
        // Same slot order as getDotNeXTStartSessionPath, returned as a Uri; nextSessionId fills S.
        return Uri.parse(String.format(OPENCLASS_CREATE_NEXT_SESSION_FOR_COURSE_URL, userId, courseId, nextSessionId));
    }
    
    public static Uri getDiscussionTopicsForCourseURL(String courseId) {
        Uri sourceUri = Uri.parse(OPENCLASS_DISCUSSION_ALL_COURSE_TOPICS_URL);
        // The courses parameter is added through Uri.Builder, which encodes the value, unlike the
        // String.format getters. For example, courseId "12" ends the address with
        // "userTopics?courses=12".
        return sourceUri.buildUpon().appendQueryParameter("courses", courseId).build();
    }

    public static Uri getDiscussionThreadTopicsContentURL(String courseId, String threadId) {
        // The template already has a query, so the result ends with "topics?UseSourceDomain=true"
        // after the two ids.
        return Uri.parse(String.format(OPENCLASS_THREAD_TOPICS_CONTENT_URL, courseId, threadId));
    }

    public static Uri getDiscussionThreadsForCourseURL(String courseId) {
        return Uri.parse(String.format(OPENCLASS_DISCUSSION_THREADS_URL, courseId));
    }

    public static Uri getDiscussionThreadForCourseAndThreadIdURL(String courseId, String threadId) {
        return Uri.parse(String.format(OPENCLASS_DISCUSSION_THREAD_URL, courseId, threadId));
    }

    public static Uri getCourseDataForCourseURL(String userId, String courseId){
        // Slots are user, then course; the template's own query adds useMyCourseAPI=true.
        return Uri.parse(String.format(OPENCLASS_COURSE_DATA_URL, userId, courseId));
    }

    public static Uri getUserDiscussionResponsesForTopic(String topicId) {
        return Uri.parse(String.format(OPENCLASS_USER_DISCUSSION_RESPONSES_FOR_TOPIC_URL, topicId));
    }

    public static Uri getUserDiscussionResponsesForResponse(String responseId) {
        return Uri.parse(String.format(OPENCLASS_USER_DISCUSSION_RESPONSES_FOR_RESPONSE_URL, responseId));
    }

    public static Uri getAllResponses(long courseId, long threadId, long topicId) {
        // The long ids satisfy %d. For example, 1, 2 and 3 give
        // ".../courses/1/threadeddiscussions/2/topics/3/userviewresponses".
        return Uri.parse(String.format(OPENCLASS_DISCUSSIONS_ALL_RESPONSES, courseId, threadId, topicId));
    }

    public static Uri getAllResponsesAndAuthors(long courseId, long threadId, long topicId) {
        return Uri.parse(String.format(OPENCLASS_DISCUSSIONS_ALL_RESPONSES_AND_AUTHORS, courseId, threadId, topicId));
    }

    public static Uri getResponseHeirarchy(long courseId, long threadId, long topicId) {
        return Uri.parse(String.format(OPENCLASS_DISCUSSIONS_RESPONSE_HIERARCHY, courseId, threadId, topicId));
    }

    public static Uri getGradeForGradebookItem(String userId, String courseId, String gradebookItemId) {
        // The template has no query, so appendQueryParameter opens one with '?'. For example, user
        // "u", course "c" and item "i" give
        // ".../gradebooks/c/gradebookitems/i/grades/u?isVisible=true".
        Uri sourceUri = Uri.parse(String.format(OPENCLASS_GRADE_FOR_GRADEBOOK_ITEMS_FOR_COURSE_URL, courseId, gradebookItemId,userId));
        return sourceUri.buildUpon().appendQueryParameter("isVisible", "true").build();
    }

    public static Uri getAdminMe() {
        return Uri.parse(OPENCLASS_ADMIN_ME_URL);
    }

    public static Uri getShareStreamMeUrl() {
        return Uri.parse(OPENCLASS_SHARE_STREAM_ME);
    }

    public static Uri getShareStreamItemUrl(String entryId) {
        // The entry id goes directly after the share base's trailing slash.
        return Uri.parse(String.format(OPENCLASS_SHARE_ITEM, entryId));
    }

    public static Uri getShareStreamPostUrl() {
        return Uri.parse(OPENCLASS_SHARE_URL);
    }

    public static Uri getShareStreamGroupUrl(String group) {
        // The group value goes into the path unencoded.
        return Uri.parse(String.format(OPENCLASS_SHARE_STREAM_GROUP_URL, group));
    }

    public static Uri getCommentsForShareStreamItem(String shareStreamItemId) {
        // This reads a comment list from the plural "comments" path, while getShareCommentPostUrl
        // posts to the singular "comment" path of the same item.
        return Uri.parse(String.format(OPENCLASS_SHARE_COMMENTS_URL, shareStreamItemId));
    }


    public static Uri getShareCommentPostUrl(String shareStreamItemId) {
        return Uri.parse(String.format(OPENCLASS_SHARE_COMMENT_POST_URL, shareStreamItemId));
    }

    public static Uri getDiscussionsTopLevelPostUrl(String courseId, String threadId, String discussionTopicId) {
        // Three slots: course, thread and topic; the template ends in "responses" to post a
        // top-level reply.
        return Uri.parse(String.format(OPENCLASS_USER_DISCUSSION_RESPONSE_TO_TOPIC_POST_URL, courseId, threadId, discussionTopicId));
    }

    public static Uri getDiscussionsResponseToResponsePostUrl(String courseId, String threadId, String topicId, String responseId) {
        // The fourth slot nests the reply under an existing response id.
        return Uri.parse(String.format(OPENCLASS_USER_DISCUSSION_RESPONSE_TO_RESPONSE_POST_URL, courseId, threadId, topicId, responseId));
    }

    public static Uri getFollowersUrl(String affinityId) {
        // affinityId fills the single slot directly under the followers path.
        return Uri.parse(String.format(OPENCLASS_FOLLOWERS_URL, affinityId));
    }

    public static Uri getFollowingUrl(String affinityId) {
        return Uri.parse(String.format(OPENCLASS_FOLLOWING_URL, affinityId));
    }

    public static Uri getNotificationsUrl(String userId) {
        // userId follows "all/user/", after the notifications base's trailing slash.
        return Uri.parse(String.format(OPENCLASS_NOTIFICATIONS_ALL_URL, userId));
    }

    public static Uri getNotificationsReadUrl(String userId) {
        // The same user slot as getNotificationsUrl, under "read/user/" instead.
        return Uri.parse(String.format(OPENCLASS_NOTIFICATIONS_READ_URL, userId));
    }

    public static Uri getProfileUrl(String personaId) {
        return Uri.parse(String.format(OPENCLASS_PROFILE_URL, personaId));
    }

    public static Uri getSubmissionsPostUrl(String courseId, String basketId) {
        // Uses the dropbox message template, so this equals the basket's messages address for that
        // course and basket.
        return Uri.parse(String.format(OPENCLASS_DROPBOX_MESSAGE_POST_URL, courseId, basketId));
    }

    public static Uri getFollowUserUrl(String affinityId) {
        // Follow and unfollow differ only in path segment; both take the same affinityId.
        return Uri.parse(String.format(OPENCLASS_FOLLOW_USER_URL, affinityId));
    }

    public static Uri getUnfollowUserUrl(String affinityId) {
        return Uri.parse(String.format(OPENCLASS_UNFOLLOW_USER_URL, affinityId));
    }

    public static Uri getShareStreamProfileUrl(String affinityId) {
        return Uri.parse(String.format(OPENCLASS_SHARE_STREAM_PROFILE_URL, affinityId));
    }

    public static Uri getTempFileUrl() {
        // Returns the fixed temp-file upload address; no slots.
        return Uri.parse(OPENCLASS_TEMP_FILE_POST_URL);
    }

    public static Uri getDiscussionResponseAttachmentUrl(String courseId, String threadId, String topicId, String responseId) {
        // Four slots in nesting order: course, thread, topic, response.
        return Uri.parse(String.format(OPENCLASS_DISCUSSION_RESPONSE_ATTACHMENT_URL, courseId, threadId, topicId, responseId));
    }

    public static Uri getDiscussionResponseReadStatusUrl(String responseId) {
        // responseId fills the single slot before readStatus.
        return Uri.parse(String.format(OPENCLASS_DISCUSSION_RESPONSE_READ_STATUS_URL, responseId));
    }

    public static String getShareAttachmentUrl(String uri) {
        // Plain concatenation with no separator, so uri must begin with '/'. For example,
        // "/files/9" is appended directly to MANHATTAN_DOMAIN, and a null gives a trailing "null".
        return MANHATTAN_DOMAIN + uri;
    }

    public static Uri getShareStreamMediaPostUrl() {
        // Upload address on MANHATTAN_API_DOMAIN; no slots.
        return Uri.parse(OPENCLASS_SHARE_MEDIA_POST_URL);
    }
	/**
	 * The media address sits on the same API domain as the upload one.
	 */
	public static Uri getShareStreamMediaVideoUrl() {
		return Uri.parse(OPENCLASS_SHARE_MEDIA_VIDEO_DETAILS_URL);
	}
	
	/**
	 * Exposes the switched API base so callers can build paths that no template here covers.
	 */
	public static String getManhattanApiDomain() {
		return MANHATTAN_API_DOMAIN;
	}

}
