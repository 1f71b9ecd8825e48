/*
 * Runs background data fetches. Each request intent carries a content URI, UriUtil maps it to a
 * code, and the switch in onHandleIntent picks a fetcher for that code, pulling the ids it needs
 * from path segments or query parameters. The cached auth token is checked first and refreshed if
 * possible; without a valid token no fetch runs, and the service clears its queue and broadcasts a
 * sign-out instead. Each fetch that runs is wrapped in local started and ended broadcasts, and its
 * last-fetch timestamp is rolled back unless the result is SUCCESS. executeFetcher is the shared
 * step: fetch, then on success apply the fetcher's content provider operations in one batch,
 * otherwise let the fetcher handle the failure.
 */
package com.dratetia.api.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Exam;
import com.dratetia.api.data.ScheduleItem;
import com.dratetia.api.data.User;
import com.dratetia.api.fetcher.ActivityStreamFetcher;
import com.dratetia.api.fetcher.AdminMeFetcher;
import com.dratetia.api.fetcher.AvatarFetcher;
import com.dratetia.api.fetcher.CourseDataFetcher;
import com.dratetia.api.fetcher.CourseFetcher;
import com.dratetia.api.fetcher.CourseIntroductionFetcher;
import com.dratetia.api.fetcher.CourseMenuItemFetcher;
import com.dratetia.api.fetcher.DiscussionThreadFetcher;
import com.dratetia.api.fetcher.DocSharingCategoryFetcher;
import com.dratetia.api.fetcher.DocSharingDocumentFetcher;
import com.dratetia.api.fetcher.DropboxBasketFetcher;
import com.dratetia.api.fetcher.DropboxMessageFetcher;
import com.dratetia.api.fetcher.ExamFetcher;
import com.dratetia.api.fetcher.FollowerFetcher;
import com.dratetia.api.fetcher.FollowingFetcher;
import com.dratetia.api.fetcher.GradeFetcher;
import com.dratetia.api.fetcher.GradebookActivityFetcher;
import com.dratetia.api.fetcher.GradebookItemFetcher;
import com.dratetia.api.fetcher.IPearsonDataFetcher;
import com.dratetia.api.fetcher.NotificationsFetcher;
import com.dratetia.api.fetcher.ProfileFetcher;
import com.dratetia.api.fetcher.ResponseAttachmentFetcher;
import com.dratetia.api.fetcher.ResponsesFetcher;
import com.dratetia.api.fetcher.ScheduleItemFetcher;
import com.dratetia.api.fetcher.ShareCommentFetcher;
import com.dratetia.api.fetcher.ShareStreamFetcher;
import com.dratetia.api.fetcher.ShareStreamItemFetcher;
import com.dratetia.api.fetcher.UpcomingFetcher;
import com.dratetia.api.fetcher.UserDiscussionTopicFetcher;
import com.dratetia.api.fetcher.UserFetcher;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TokenHelper;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataResponseModel;
import com.tack.android.model.DataResponseModel.ResultType;
import com.tack.android.service.TackPriorityIntentService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Requests reach onHandleIntent through the parent priority intent service; this subclass supplies
 * a URI-based intent ordering and the shared fetch and store logic.
 */
public class PearsonDataService extends TackPriorityIntentService {

    /**
     * Action of request intents built by getRequestIntent; the other three actions are broadcast
     * by this service rather than received.
     */
    public static final String ACTION_FETCH_DATA = "com.dratetia.api.FETCH_DATA";
    /**
     * Sent through LocalBroadcastManager before a fetch, with EXTRA_URI and EXTRA_URI_ID; the same
     * intent object is resent as ACTION_FETCH_ENDED with EXTRA_RESULT_TYPE added.
     */
    public static final String ACTION_FETCH_STARTED = "com.dratetia.api.FETCH_STARTED";
    public static final String ACTION_FETCH_ENDED = "com.dratetia.api.FETCH_ENDED";
    /**
     * Sent with Context.sendBroadcast and no extras when no valid token can be had, so unlike the
     * fetch broadcasts it is not limited to local receivers.
     */
    public static final String ACTION_SIGN_OUT = "com.dratetia.api.SIGN_OUT";

    public static final String EXTRA_URI = "com.dratetia.api.EXTRA_URI";
    /**
     * Holds the int code UriUtil.matchUri gave the URI, so receivers need not match the URI again.
     */
    public static final String EXTRA_URI_ID = "com.dratetia.api.EXTRA_URI_ID";
    /**
     * Holds the ResultType enum of the finished fetch, which is ERROR_UNKNOWN when nothing was
     * fetched or an exception was caught.
     */
    public static final String EXTRA_RESULT_TYPE = "com.dratetia.api.EXTRA_RESULT_TYPE";

    private static final String TAG = LogUtils.makeLogTag(PearsonDataService.class);

    private static final boolean DEBUG = false;
    /**
     * Set in onCreate from the service context after the parent's onCreate has run.
     */
    private ContentResolver mContentResolver;

    public PearsonDataService() {
        super("com.dratetia.api.data.DataService");
    }


    /**
     * Generate a intent to retrieve remote data with the default priority
     *
     * @param uri for internal identification
     * @return an intent containing the uri and package info
     */
    public static Intent getRequestIntent(Uri uri) {
        // Delegates with priority 0, so the two forms build identical intents except for that
        // number.
        return getRequestIntent(uri, 0);
    }

    /**
     * Generate an intent to retrieve remote data based on the provided priority
     *
     * @param uri      to perform the request on
     * @param priority to set for the request
     * @return an intent containing the uri and package info and priority
     */
    public static Intent getRequestIntent(Uri uri, int priority) {
        Intent intent = new Intent(ACTION_FETCH_DATA);
        intent.putExtra(EXTRA_URI, uri);
        // The priority goes under a key string written out in full, and this class never reads it
        // back.
        intent.putExtra("com.tack.android.service.EXTRA_PRIORITY", priority);
        return intent;
    }

    @Override
    protected Comparator<Intent> getIntentComparator() {
        // Orders intents by their URIs alone; Uri.compareTo compares the string forms, so two
        // requests for the same URI compare as equal whatever their priority.
        return new Comparator<Intent>() {
            @Override
            public int compare(Intent lhs, Intent rhs) {
                Uri left = UriUtil.getIntentUri(lhs);
                Uri right = UriUtil.getIntentUri(rhs);
                return left.compareTo(right);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContentResolver = this.getContentResolver();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing URI extra is only logged here; the code below still reads the extra and
        // matches it.
        if (extras == null || !extras.containsKey(EXTRA_URI)) {
            Timber.e("DataService request failed. Service requires a URI extra");
        }

        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        // The matched code picks the switch case below and is also sent out as EXTRA_URI_ID.
        int uriResult = UriUtil.matchUri(uri);

        Timber.i("Attempting fetch (" + uriResult + ") " + uri);

        PearsonAccountManager accountManager = PearsonAccountManager.get();
        Account account = accountManager.getCurrentAccount(this);
        // Both tokens come from the account manager's cache for the current account; TokenHelper
        // then judges expiry and whether a refresh is possible.
        String authToken = accountManager.getCachedAuthToken(this, account);
        String refreshToken = accountManager.getCachedRefreshToken(this, account);

        TokenHelper tokenHelper = TokenHelper.getInstance(authToken, refreshToken);

        // check if the token is even valid, if not try to refresh our token
        if (tokenHelper.hasExpired() && tokenHelper.canRefresh()) {
            Timber.d("Attempting to refresh token.");
            AccountManager am = AccountManager.get(this);
            authToken = accountManager.refreshTokenForAccount(tokenHelper.authToken, account, am);
            // The refresh token is read from the cache again after refreshing, because the refresh
            // may have stored a new one, and TokenHelper is rebuilt from both values so the check
            // below sees the new token.
            refreshToken = accountManager.getCachedRefreshToken(this, account);
            tokenHelper = TokenHelper.getInstance(authToken, refreshToken);
        }

        if (!tokenHelper.hasExpired()) {
            // Starts as ERROR_UNKNOWN, so any case that runs no fetcher (a no-op URI, a missing
            // id, a null user, an unmatched code) ends with that result and a rolled-back
            // timestamp.
            ResultType resultType = ResultType.ERROR_UNKNOWN;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // Reused at the end of the fetch with its action changed, so the ended broadcast keeps
            // the same URI and URI id extras.
            Intent fetchIntent = new Intent(ACTION_FETCH_STARTED);
            fetchIntent.putExtra(EXTRA_URI, uri);
            fetchIntent.putExtra(EXTRA_URI_ID, uriResult);
            broadcastManager.sendBroadcast(fetchIntent);

            // The old timestamp is saved before it is overwritten so the finally block can restore
            // it. For example, if the last fetch was at T0 and this one fails, the stored time
            // goes back to T0 rather than staying at now.
            long lastFetchTime = UriUtil.getLastFetch(uri);
            UriUtil.updateLastFetch(uri);

            try {
                switch (uriResult) {

                    case UriUtil.USER:
                        IPearsonDataFetcher userFetcher = UserFetcher.newInstance(this, uri ,authToken);
                        resultType = executeFetcher(userFetcher);
                        break;
                    // These codes run no fetcher, so the result stays ERROR_UNKNOWN, the timestamp
                    // is reset and the ended broadcast reports ERROR_UNKNOWN.
                    case UriUtil.AVATAR:
                    case UriUtil.EXAMS:
                    case UriUtil.COURSE_ITEMS:
                    case UriUtil.COURSE_TOOLS:
                    case UriUtil.COURSE_MENU_ITEMS:
                    case UriUtil.USER_COURSE_INFO:
                    case UriUtil.ANNOUNCEMENTS:
                        // nothing is fetched remotely for these uris
                        break;
                    case UriUtil.AVATAR_ID:
                        IPearsonDataFetcher photoFetcher = AvatarFetcher.newInstance(this, uri ,authToken);
                        resultType = executeFetcher(photoFetcher);
                        break;
                    case UriUtil.COURSE:
                        IPearsonDataFetcher courseFetcher = CourseFetcher.newInstance(this, uri, authToken, null);
                        resultType = executeFetcher(courseFetcher);
                        break;
                    case UriUtil.COURSE_VIEW:
                        Timber.d("Fetching CourseData");
                        // Both ids come from path segments; for a path like users/42/courses/7
                        // this gives userId "42" and courseId "7", and the fetch is skipped if
                        // either segment is missing or last in the path.
                        String userId = valueForPath(uri, "users");
                        String courseId = valueForPath(uri, "courses");
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(courseId)) {
                            IPearsonDataFetcher courseDataFetcher = CourseDataFetcher.newInstance(this, uri, authToken, null, courseId, userId);
                            resultType = executeFetcher(courseDataFetcher);
                        }
                        break;
                    case UriUtil.UPCOMING_EVENTS:
                        IPearsonDataFetcher upcomingFetcher = UpcomingFetcher.newInstance(this, uri, authToken, null);
                        resultType = executeFetcher(upcomingFetcher);
                        break;
                    case UriUtil.ACTIVITY_STREAM_ITEMS:
                        IPearsonDataFetcher fetcher = ActivityStreamFetcher.newInstance(this, uri, authToken);
                        resultType = executeFetcher(fetcher);
                        break;
                    case UriUtil.COURSE_MENU_ITEM_ID:
                        // The submenu href may be null when the query parameter is absent; it is
                        // passed through unchecked.
                        String courseMenuItemSubmenuItemsHref = uri.getQueryParameter("courseMenuItemSubmenuItemsHref");
                        IPearsonDataFetcher courseMenuItemFetcher = CourseMenuItemFetcher.newInstance(this, uri, authToken, null, courseMenuItemSubmenuItemsHref);
                        resultType = executeFetcher(courseMenuItemFetcher);
                        break;
                    case UriUtil.USER_DISCUSSION_TOPICS:
                        Timber.d("Fetching DiscussionTopics");
                        // Unlike most cases, the course id here comes from a query parameter
                        // rather than from a path segment.
                        String topicCourseId = uri.getQueryParameter("userTopicCourseId");
                        if (!TextUtils.isEmpty(topicCourseId)) {
                            IPearsonDataFetcher userDiscussionTopicFetcher = UserDiscussionTopicFetcher.newInstance(this, uri, authToken, null, topicCourseId);
                            resultType = executeFetcher(userDiscussionTopicFetcher);
                        }
                        break;
                    case UriUtil.DISCUSSION_THREADS:
                    case UriUtil.DISCUSSION_THREAD_ID:
                        Timber.d("Fetching DiscussionThreads");
                        String threadCourseId = valueForPath(uri, "courses");
                        // Segment names are matched exactly, so "threadedDiscussions.json" here
                        // and "threadeddiscussions" in case DISCUSSION_TOPIC_RESPONSES match
                        // different URI shapes.
                        String threadId = valueForPath(uri, "threadedDiscussions.json");
                        if (!TextUtils.isEmpty(threadCourseId)) {
                            IPearsonDataFetcher discussionThreadFetcher;
                            // With a thread id after the threadedDiscussions.json segment one
                            // thread is fetched; without it the course-wide constructor is used.
                            if (!TextUtils.isEmpty(threadId)) {
                                discussionThreadFetcher = DiscussionThreadFetcher.newInstance(this, uri, authToken, null, threadCourseId, threadId);
                            } else {
                                discussionThreadFetcher = DiscussionThreadFetcher.newInstance(this, uri, authToken, null, threadCourseId);
                            }
                            resultType = executeFetcher(discussionThreadFetcher);
                        }
                        break;
                    case UriUtil.DISCUSSION_TOPIC_RESPONSES:
                        Timber.d("Fetching Discussion Responses");
                        String threadHttpCourseId = valueForPath(uri, "courses");
                        String threadHttpId = valueForPath(uri, "threadeddiscussions");
                        String threadHttpTopId = valueForPath(uri, "topics");

                        // All three ids must be present before parsing. Long.parseLong throws
                        // NumberFormatException on a non-numeric segment, which neither catch
                        // clause handles, so the finally block still rolls back the timestamp and
                        // sends the ended broadcast before the exception leaves this method.
                        if (!TextUtils.isEmpty(threadHttpCourseId) && !TextUtils.isEmpty(threadHttpId) && !TextUtils.isEmpty(threadHttpTopId)) {
                            IPearsonDataFetcher responsesFetcher = new ResponsesFetcher(uri, authToken,
                                    Long.parseLong(threadHttpCourseId),
                                    Long.parseLong(threadHttpId),
                                    Long.parseLong(threadHttpTopId),
                                    getApplicationContext());
                            resultType = executeFetcher(responsesFetcher);
                        }
                        break;
                    case UriUtil.DISCUSSION_RESPONSE_ATTACHMENTS:
                        Timber.d("Fetching DiscussionResponseAttachment data");
                        String attachmentCourseId = uri.getQueryParameter("attachmentCourseId");
                        String attachmentParentThreadId = uri.getQueryParameter("attachmentParentThreadId");
                        String attachmentParentTopicId = uri.getQueryParameter("attachmentParentTopicId");
                        String attachmentParentResponseId = uri.getQueryParameter("attachmentParentResponseId");
                        // Only the response id is required; the course, thread and topic ids may
                        // be null and are handed to the fetcher as they are.
                        if (!TextUtils.isEmpty(attachmentParentResponseId)) {
                            IPearsonDataFetcher responseAttachmentFetcher = new ResponseAttachmentFetcher(uri, authToken,
                                    attachmentCourseId,
                                    attachmentParentThreadId,
                                    attachmentParentTopicId,
                                    attachmentParentResponseId);
                            resultType = executeFetcher(responseAttachmentFetcher);
                        }
                        break;
                    case UriUtil.GRADEBOOK_ITEMS:
                        Timber.d("Fetching Gradebook Items");
                        String userItemsId = uri.getQueryParameter("userId");
                        String gradeItemCourseId = valueForPath(uri, "courses");
                        // The user id is required here but only the course id is passed to the
                        // fetcher.
                        if (!TextUtils.isEmpty(userItemsId) && !TextUtils.isEmpty(gradeItemCourseId)) {
                            IPearsonDataFetcher gradebookItemFetcher = GradebookItemFetcher.newInstance(this, uri, authToken, null, gradeItemCourseId);
                            resultType = executeFetcher(gradebookItemFetcher);
                        }
                        break;
                    case UriUtil.GRADE:
                        Timber.d("Fetching Grade Activity");
                        String userActivityId = uri.getQueryParameter("userId");
                        String activityCourseId = valueForPath(uri, "courses");
                        if (!TextUtils.isEmpty(userActivityId) && !TextUtils.isEmpty(activityCourseId)) {
                            // Unlike the gradebook items case, this fetcher receives the user id
                            // as well as the course id.
                            IPearsonDataFetcher gradebookActivityFetcher = GradebookActivityFetcher.newInstance(this, uri, authToken, userActivityId, activityCourseId);
                            resultType = executeFetcher(gradebookActivityFetcher);
                        }
                        break;
                    case UriUtil.GRADE_ID:
                        Timber.d("Fetching Grade");
                        String gradeUserId = uri.getQueryParameter("userId");
                        String gradeCourseId = valueForPath(uri, "courses");
                        String gradebookItemId = valueForPath(uri, "gradebookItems");
                        // The gradebook item id is the path segment right after gradebookItems;
                        // all three ids must be non-empty.
                        if (!TextUtils.isEmpty(gradeCourseId) && !TextUtils.isEmpty(gradebookItemId) && !TextUtils.isEmpty(gradeUserId)) {
                            IPearsonDataFetcher gradeFetcher = GradeFetcher.newInstance(this, uri, authToken, gradeUserId, gradeCourseId, gradebookItemId);
                            resultType = executeFetcher(gradeFetcher);
                        }
                        break;
                    case UriUtil.SUBMISSIONS_DROPBOX_BASKETS:
                        Timber.d("Fetching Submissions Data!");
                        String basketCourseId = uri.getQueryParameter("basketCourseId");
                        String basketUserId = uri.getQueryParameter("userId");
                        if (!TextUtils.isEmpty(basketCourseId) && !TextUtils.isEmpty(basketUserId)) {
                            // Runs several fetches through requestSubmissionsData, and only the
                            // last one's result decides this request's result.
                            resultType = requestSubmissionsData(uri, authToken, basketCourseId, basketUserId);
                        }
                        break;
                    case UriUtil.SUBMISSIONS_SCHEDULE_ITEMS:
                        String courseScheduleItemId = uri.getQueryParameter("scheduleItemCourseId");
                        if (!TextUtils.isEmpty(courseScheduleItemId)) {
                            IPearsonDataFetcher scheduleItemFetcher = ScheduleItemFetcher.newInstance(this, uri, authToken, null, courseScheduleItemId);
                            resultType = executeFetcher(scheduleItemFetcher);
                        }
                        break;
                    case UriUtil.SUBMISSIONS_MESSAGES:
                        Timber.d("Fetching Submissions Messages!");
                        String dropCourseId = valueForPath(uri, "courses");
                        String dropMessageId = valueForPath(uri, "dropboxBaskets");
                        if (!TextUtils.isEmpty(dropCourseId) && !TextUtils.isEmpty(dropMessageId)) {
                            IPearsonDataFetcher dropboxMessageFetcher = DropboxMessageFetcher.newInstance(this, uri, authToken, null, dropCourseId, dropMessageId);
                            resultType = executeFetcher(dropboxMessageFetcher);
                        }
                        break;
                    case UriUtil.DOC_SHARING_CATEGORY:
                        Timber.d("Fetching DocSharingCategories!");
                        String courseDocCategoryId = valueForPath(uri, "courses");
                        if (!TextUtils.isEmpty(courseDocCategoryId)) {
                            IPearsonDataFetcher docSharingCategoryFetcher = DocSharingCategoryFetcher.newInstance(this, uri, authToken, null, courseDocCategoryId);
                            resultType = executeFetcher(docSharingCategoryFetcher);
                        }
                        break;
                    case UriUtil.DOC_SHARING_DOCUMENT:
                        String documentCourseId = uri.getQueryParameter("courseId");
                        String documentCategoryId = uri.getQueryParameter("categoryId");
                        if (!TextUtils.isEmpty(documentCourseId) && !TextUtils.isEmpty(documentCategoryId)) {
                            IPearsonDataFetcher docSharingDocumentFetcher = DocSharingDocumentFetcher.newInstance(this, uri, authToken, null, documentCourseId, documentCategoryId);
                            resultType = executeFetcher(docSharingDocumentFetcher);
                        }
                        break;
                    case UriUtil.PROFILE:
                        Timber.d("Fetching Profile");
                        String profileUserId = uri.getQueryParameter("profileShareAuthorId");
                        if (!TextUtils.isEmpty(profileUserId)) {
                            IPearsonDataFetcher profileFetcher = ProfileFetcher.newInstance(this, uri, authToken, profileUserId);
                            resultType = executeFetcher(profileFetcher);
                        }
                        break;
                    case UriUtil.SHARE_STREAM_ITEMS:
                        Timber.d("Fetching Share Stream Items");
                        IPearsonDataFetcher streamFetcher = ShareStreamFetcher.newInstance(this, uri, authToken, null);
                        resultType = executeFetcher(streamFetcher);
                        break;
                    case UriUtil.SHARE_STREAM_ITEM_ID:
                        Timber.d("Fetching Share Stream Item");
                        // The last path segment is taken as the entry id with no empty check,
                        // unlike the other id lookups.
                        String blogEntryId = uri.getLastPathSegment();
                        IPearsonDataFetcher blogFetcher = ShareStreamItemFetcher.newInstance(this, uri, authToken, blogEntryId);
                        resultType = executeFetcher(blogFetcher);
                        break;
                    case UriUtil.SHARE_COMMENTS:
                        Timber.d("Fetching Share Comments");
                        String commentBlogEntryId = uri.getQueryParameter("commentBlogEntryId");
                        if (!TextUtils.isEmpty(commentBlogEntryId)) {
                            IPearsonDataFetcher commentFetcher = ShareCommentFetcher.newInstance(this, uri, authToken, commentBlogEntryId);
                            resultType = executeFetcher(commentFetcher);
                        }
                        break;
                    case UriUtil.ADMIN_ME:
                        Timber.d("Fetching Admin me data");
                        IPearsonDataFetcher adminMeFetcher = AdminMeFetcher.newInstance(this, uri, authToken);
                        resultType = executeFetcher(adminMeFetcher);
                        break;
                    case UriUtil.COURSE_INTRODUCTION:
                        Timber.d("Fetching Course Introduction");
                        String courseIdCourseIntro = uri.getQueryParameter("courseIdCourseIntro");
                        String courseIntroUrl = uri.getQueryParameter("courseIntroUrl");
                        if (!TextUtils.isEmpty(courseIdCourseIntro) && !TextUtils.isEmpty(courseIntroUrl)) {
                            IPearsonDataFetcher courseIntroductionFetcher = CourseIntroductionFetcher.newInstance(this, uri, authToken, courseIdCourseIntro, courseIntroUrl);
                            resultType = executeFetcher(courseIntroductionFetcher);
                        }
                        break;
                    case UriUtil.NOTIFICATION:
                        Timber.d("Fetching Notification data");
                        // The current user comes from local data; if none is stored no fetch runs
                        // and the result stays ERROR_UNKNOWN.
                        User user = User.UserContract.blockingGetMe(this);
                        if (user != null) {
                            IPearsonDataFetcher notificationsFetcher = NotificationsFetcher.newInstance(this, uri, authToken, user.getAffinityId());
                            resultType = executeFetcher(notificationsFetcher);
                        }
                        break;
                    case UriUtil.USER_FOLLOWING:
                        Timber.d("Fetching Following data");
                        String userBeingFollowedAffinityId = uri.getQueryParameter("userBeingFollowedAffinityId");
                        if (!TextUtils.isEmpty(userBeingFollowedAffinityId)) {
                            // The following URI code is served by FollowerFetcher with the
                            // followed user's affinity id; the followers case below uses
                            // FollowingFetcher the other way round.
                            IPearsonDataFetcher followerFetcher = FollowerFetcher.newInstance(this, uri, authToken, userBeingFollowedAffinityId);
                            resultType = executeFetcher(followerFetcher);
                        }
                        break;
                    case UriUtil.USER_FOLLOWERS:
                        Timber.d("Fetching Follower data");
                        String userThatIsFollowingUserId = uri.getQueryParameter("userThatIsFollowingUserId");
                        if (!TextUtils.isEmpty(userThatIsFollowingUserId)) {
                            IPearsonDataFetcher followingFetcher = FollowingFetcher.newInstance(this, uri, authToken, userThatIsFollowingUserId);
                            resultType = executeFetcher(followingFetcher);
                        }
                        break;
                    default:
                        // An unmatched code runs no fetcher, so it too ends as ERROR_UNKNOWN with
                        // the timestamp rolled back.
                        Timber.e("Unrecognized URI data requested :: " + uriResult);
                }
            } catch (RemoteException e) {
                // Both checked exceptions come from executeFetcher or requestSubmissionsData
                // applying the batch; they are logged and reported as ERROR_UNKNOWN rather than
                // rethrown.
                resultType = ResultType.ERROR_UNKNOWN;
                Timber.e(e.getMessage());
            } catch (OperationApplicationException e) {
                resultType = ResultType.ERROR_UNKNOWN;
                Timber.e(e.getMessage());
            } finally {
                // Runs on every path out of the try, including uncaught runtime exceptions, so
                // each started broadcast is matched by an ended one. A null result, possible if a
                // fetcher's model carries none, is treated like a failure.
                if (resultType == null || resultType != ResultType.SUCCESS) {
                    //if the fetch failed for any reason we set the update timestamp back
                    UriUtil.updateLastFetch(uri, lastFetchTime);
                }
                fetchIntent.setAction(ACTION_FETCH_ENDED);
                fetchIntent.putExtra(EXTRA_RESULT_TYPE, resultType);
                broadcastManager.sendBroadcast(fetchIntent);
            }
        } else {
            Timber.d("Still could not find valid token. Attempting to sign out.");
            // clearQueue is called first, then the sign-out intent is broadcast; no started or
            // ended broadcast is sent for this request.
            clearQueue();

            // we logged out, notify the system
            Intent signoutIntent = new Intent(ACTION_SIGN_OUT);
            sendBroadcast(signoutIntent);


        }
    }


    /**
     * Get the value of the path segment immediately following the indicated segment name
     * @param uri holding the path
     * @param path to search for and get the value of the segment immediately following, if available
     * @return the path segment's value relative to the provided path
     */
    private String valueForPath(Uri uri, String path) {
        // Matching uses List.indexOf, so the segment name must be exactly equal, case included,
        // and only its first occurrence counts.
        List<String> segments = uri.getPathSegments();
        int idx = segments.indexOf(path);
        int max = segments.size();
        // Returns the next segment only if the name is found and is not the last one. For segments
        // [courses, 7, gradebookItems], "courses" gives "7", while "gradebookItems" (last) and any
        // absent name give null.
        return idx >= 0 && idx + 1 < max ? segments.get(idx + 1) : null;
    }

    /**
     * A method to handle all the data retrieval
     * @param fetcher to use for all the data transactions
     * @return the result type of the fetch
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    private ResultType executeFetcher(IPearsonDataFetcher fetcher) throws RemoteException, OperationApplicationException {

        // The fetch result decides everything: only SUCCESS leads to saveData, and any other type
        // hands control to the fetcher's handleFailure.
        DataResponseModel<?> responseModel = fetcher.fetch();
        ResultType resultType = responseModel.resultType;

        if (resultType == ResultType.SUCCESS) {
            // A null or empty operation list means nothing is written, but the result is still
            // SUCCESS.
            ArrayList<ContentProviderOperation> operations = fetcher.saveData();
            if (operations != null && !operations.isEmpty()) {
                // The operations are applied against the "com.lanrenix.authority" provider; the
                // returned results are not used.
                ContentProviderResult[] contentProviderResults = getContentResolver().applyBatch("com.lanrenix.authority", operations);
            }
        } else {
            // Failure handling is left to the fetcher, and the non-success result is returned so
            // the caller rolls back the timestamp.
            fetcher.handleFailure();
        }

        // RemoteException and OperationApplicationException from applyBatch are not caught here;
        // they pass to the caller, which logs them and reports ERROR_UNKNOWN.
        return resultType;
    }


    /**
     * Refreshes exam, schedule item and dropbox basket data for one course and user, in that
     * order. The first two fetches use content URIs built from the ids, and their results are
     * ignored; only the basket fetch, made with the request's own URI, sets the returned result.
     * If an earlier step throws, the later steps are skipped and ERROR_UNKNOWN is returned.
     */
    private ResultType requestSubmissionsData(Uri uri, String authToken, String courseId, String userId) {
        ResultType resultType = ResultType.ERROR_UNKNOWN;
        try {
            // The exam URI is derived from the user and course ids rather than taken from the
            // request, so exams are stored under their own content URI.
            Uri examUri = Exam.ExamContract.contentUriForUserAndCourse(userId, courseId);
            IPearsonDataFetcher examFetcher = ExamFetcher.newInstance(this, examUri, authToken, courseId);
            executeFetcher(examFetcher);
            Uri scheduleUri = ScheduleItem.ScheduleItemContract.contentUriForCourse(courseId);
            IPearsonDataFetcher scheduleItemFetcher = ScheduleItemFetcher.newInstance(this, scheduleUri, authToken, null, courseId);
            executeFetcher(scheduleItemFetcher);
            IPearsonDataFetcher dropboxBasketFetcher = DropboxBasketFetcher.newInstance(this, uri, authToken, null, courseId);
            // Only this assignment changes the result; a failed exam or schedule fetch still
            // allows SUCCESS here if the basket fetch succeeds.
            resultType = executeFetcher(dropboxBasketFetcher);
        } catch (RemoteException e) {
            // Exceptions are caught here rather than passed up, so onHandleIntent's catch clauses
            // never see them from this path; the result stays ERROR_UNKNOWN.
            Timber.e(e.getMessage());
        } catch (OperationApplicationException e) {
            Timber.e(e.getMessage());
        }
        return resultType;
    }

}
