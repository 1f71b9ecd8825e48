/*
 * Runs one account sync at a time through an application-wide singleton. beginOperation creates a
 * SyncOperation only when none is held, startSync on that operation announces the start and runs
 * syncAll, and endSync clears the held operation so the next beginOperation succeeds. syncAll
 * fetches the user, institution, courses, upcoming events, notifications, each course's roster and
 * the share stream in a fixed order. It collects the operations each fetcher's saveData returns
 * into one list, which is applied as a single batch at the end. Progress and start/finish
 * broadcasts go out on the local broadcast manager, and outcome counts are recorded in the
 * SyncResult.
 */
package com.dratetia.api.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.dratetia.api.data.AdminMe;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.UpcomingEventItem;
import com.dratetia.api.data.User;
import com.dratetia.api.fetcher.AdminMeFetcher;
import com.dratetia.api.fetcher.CourseFetcher;
import com.dratetia.api.fetcher.NotificationsFetcher;
import com.dratetia.api.fetcher.ShareStreamFetcher;
import com.dratetia.api.fetcher.UpcomingFetcher;
import com.dratetia.api.fetcher.UserFetcher;
import com.dratetia.api.util.UriUtil;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * A manager for sync operations that allows for (single) monitoring of ongoing syncs.
 * The application-wide SyncManager can be used to easily detect if the sync adapter is currently running
 * to prevent multiple concurrent sync operations or overloading the servers with multiple requests.
 * The action "com.pearson.api.util.actionStartedSync"
 * will be broadcast by any beginning sync operation and
 * "com.pearson.api.util.actionFinishedSync" will be broadcast
 * by sync operations that complete.
 *
 * Broadcasts are sent through {@link LocalBroadcastManager}.
 */
public class SyncManager {

    /**
     * The operation currently held. It is non-null from beginOperation until endOperation, and it
     * is the only guard against a second concurrent operation.
     */
    private static SyncManager  instance;
    private SyncOperation       mOperation;

    /**
     * Weights added to the progress value after each stage. The stages that run sum to
     * PROGRESS_MAX: 5+5+5+20+10 = 45 before course data, 60 spread over the courses, and 20 for
     * the share stream, giving 125.
     */
    private static final float PROGRESS_WEIGHT_ADMIN_ME         = 5.0f;
    private static final float PROGRESS_WEIGHT_USER             = 5.0f;
    private static final float PROGRESS_WEIGHT_UPCOMING         = 10.0f;
    private static final float PROGRESS_WEIGHT_NOTIFICATIONS    = 20.0f;
    private static final float PROGRESS_WEIGHT_COURSES          = 5.0f;
    private static final float PROGRESS_WEIGHT_SINGLE_COURSE_SUM = 10.0f;
    private static final Float PROGRESS_MAX                     = 125.0f;
    private static final float PROGRESS_WEIGHT_COURSE_ROSTER    = 10.0f;
    private static final float PROGRESS_WEIGHT_COURSE_ITEMS     = 60.0f;
    private static final float PROGRESS_WEIGHT_SHARE_STREAM     = 20.0f;


    /**
     * Checked exception, thrown only by beginOperation when an operation is already held.
     */
    public static class SyncManagerException extends Exception {
        private static final long serialVersionUID = 5229378259144668535L;

        public SyncManagerException(String msg) {
            super(msg);
        }
    }

    /**
     * Lazily creates the instance on the first call and returns that same instance on every later
     * call.
     */
    public static SyncManager getInstance() {
        if (instance == null)
            instance = new SyncManager();

        return instance;
    }

    private SyncManager() { }

    /**
     * False when no operation is held. Since isSyncing is never reset to false on the operation,
     * this turns false only when endSync drops the operation from the manager.
     */
    public boolean isSyncing() {
        return mOperation != null && mOperation.isSyncing;
    }

    /**
     * Throws SyncManagerException while a previous operation is still held, so each operation must
     * reach endOperation (which endSync calls) before another can begin.
     */
    public SyncOperation beginOperation(Context c, Account a, String authToken, SyncResult syncResult) throws SyncManagerException {
        if (mOperation != null)
            throw new SyncManagerException("Previous SyncOperation has not finished.");

        mOperation = new SyncOperation(c,a, authToken,syncResult);

        return mOperation;
    }

    public void endOperation() {
        mOperation = null;
    }

    public class SyncOperation {
        private final String    TAG;

        private final Context   mContext;
        private final Account   mAccount;
        private final String    mAuthToken;
        private final SyncResult   mSyncResult;
        private final LocalBroadcastManager lbm;

        private Intent          syncIntent;
        private Intent          progressIntent;

        public boolean          isSyncing;

        public SyncOperation(Context c, Account a, String token, SyncResult syncResult) {
            TAG = "SyncOperation";

            mContext        = c;
            mAccount        = a;
            mAuthToken      = token;
            // A null SyncResult is replaced with a fresh one so the stat updates in syncAll never
            // dereference null. In that case the caller holds no reference to those counts.
            mSyncResult     = (syncResult == null ? new SyncResult() : syncResult);
            lbm             = LocalBroadcastManager.getInstance(mContext);
        }

        /** This should only be called by the sync operation.  This will deal with the ending of the sync. */
        public void startSync(int uri) {
            // The int argument rides on the start intent as keySyncExtras. The same intent object
            // is later reused for the finish broadcast, so both broadcasts carry it.
            Timber.d("startSync :: account = " + mAccount.name);
            try {
                isSyncing = true;
                syncIntent = new Intent();
                syncIntent.putExtra("keySyncExtras", uri);
                syncIntent.setAction("com.pearson.api.util.actionStartedSync");
                lbm.sendBroadcast(syncIntent);
                // The finally runs endSync even if syncAll throws, so the manager's hold is
                // released either way. On a normal finish syncAll has already called endSync, and
                // this second call only re-clears state that is already null.
                syncAll();
            } finally {
                endSync();
            }
        }

        /**
         * Must run after startSync has created syncIntent, because the finish broadcast near the
         * end reuses it. Each stage has its own try, so one failing fetch does not stop the later
         * stages. Fetched rows are not written until the final batch.
         */
        public void syncAll() {
            ContentResolver cr = mContext.getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Uri uri;
            User me = null;
            ArrayList<Course> courses = null;

            Float currentProgress = 0f;
            publishProgress(currentProgress, "Syncing User");

            // Sync User ME
            try {
                Timber.d("Syncing User");
                uri = User.UserContract.CONTENT_URI;
                UriUtil.updateLastFetch(uri);
                UserFetcher fUserMe = UserFetcher.newInstance(mContext,
                        uri,
                        mAuthToken);
                // Keeps the first returned user as me. The notifications fetch and the whole
                // per-course section depend on it. A failure here is only logged, not counted in
                // numIoExceptions.
                me = fUserMe.execute().data.get(0);
                operations.addAll(fUserMe.saveData());
                mSyncResult.madeSomeProgress();
            } catch (Exception e) {
                Timber.e("Exception occurred getting 'ME'");
                e.printStackTrace();
            }
            currentProgress += PROGRESS_WEIGHT_USER;
            publishProgress(currentProgress, "Downloading Institution Information");

            // Sync Admin Me
            try {
                Timber.d("Syncing Admin Me");
                uri = AdminMe.AdminMeContract.CONTENT_URI;
                UriUtil.updateLastFetch(uri);
                AdminMeFetcher fAdminMe = AdminMeFetcher.newInstance(mContext,
                        uri,
                        mAuthToken);
                fAdminMe.execute();
                operations.addAll(fAdminMe.saveData());
            } catch (Exception e) {
                Timber.e("Exception in Admin Me Sync\n" + e.getMessage());
                mSyncResult.stats.numIoExceptions++;
            }

            currentProgress += PROGRESS_WEIGHT_ADMIN_ME;
            publishProgress(currentProgress, "Downloading Courses");

            // Sync Course List
            try {
                Timber.d("Syncing Courses");
                uri = Course.CourseContract.CONTENT_URI;
                UriUtil.updateLastFetch(uri);
                CourseFetcher fCourse = CourseFetcher.newInstance(mContext,
                        uri,
                        mAuthToken,
                        null);
                // courses stays null if this stage fails, which skips the roster and share stream
                // stages below.
                courses = fCourse.execute().data;
                operations.addAll(fCourse.saveData());
                mSyncResult.madeSomeProgress();
            } catch (Exception e) {
                Timber.e("Exception in Course Sync\n" + e.getMessage());
                mSyncResult.stats.numIoExceptions++;
            }
            currentProgress += PROGRESS_WEIGHT_COURSES;
            publishProgress(currentProgress, "Downloading Upcoming Events");

            // Sync Upcoming List
            try {
                Timber.d("Syncing Upcoming");
                uri = UpcomingEventItem.UpcomingEventItemContract.CONTENT_URI;
                UriUtil.updateLastFetch(uri);
                UpcomingFetcher fUpcoming = UpcomingFetcher.newInstance(mContext,
                        uri,
                        mAuthToken,
                        null);
                fUpcoming.execute();
                operations.addAll(fUpcoming.saveData());
                mSyncResult.madeSomeProgress();
            } catch (Exception e) {
                Timber.e("Exception in Upcoming Sync\n" + e.getMessage());
                mSyncResult.stats.numIoExceptions++;
            }
            currentProgress += PROGRESS_WEIGHT_NOTIFICATIONS;
            publishProgress(currentProgress, "Downloading Notifications");

            // Sync Notifications
            try {
                Timber.d("Syncing Notifications");
                uri = Notification.NotificationContract.CONTENT_URI;
                UriUtil.updateLastFetch(uri);
                // The affinity id comes from me, so when the user stage left me null this call
                // throws and the catch below absorbs it. Failures in this stage are only logged,
                // not counted.
                NotificationsFetcher fNotifications = NotificationsFetcher.newInstance(mContext,
                        uri,
                        mAuthToken,
                        me.getAffinityId());

                fNotifications.execute();
                operations.addAll(fNotifications.saveData());
            } catch (Exception e) {
                Timber.e("Exception in Notifications Sync\n" + e.getMessage());
            }
            currentProgress += PROGRESS_WEIGHT_UPCOMING;
            publishProgress(currentProgress, "Downloading Course Data");

            /* Here we start processing all the courses for the user. */
            if (me != null && courses != null) {
                String userUid = String.valueOf(me.getId());

                // The 60 course weight is split evenly. With 3 courses each roster adds 20,
                // reaching 45+60 = 105. With 7 courses each adds about 8.57 and the broadcast
                // value is truncated, giving 53 after the first. An empty list divides by zero to
                // Infinity, but the loop then never adds it.
                float singleCourseSumWeight = (PROGRESS_WEIGHT_COURSE_ITEMS / ((float) courses.size()));
                float courseRosterWeightPer = 1.0f * singleCourseSumWeight;

                for (Course c : courses) {
                    String courseCampusId = String.valueOf(c.getCampusId());

                    // Sync Course Roster
                    try {
                        Timber.d("Syncing roster for course " + courseCampusId);
                        uri = User.UserContract.contentUriForCourseRoster(courseCampusId);
                        UriUtil.updateLastFetch(uri);
                        UserFetcher fUserRoster = UserFetcher.newInstanceCourseRoster(mContext,
                                uri,
                                mAuthToken,
                                courseCampusId);

                        fUserRoster.execute();
                        operations.addAll(fUserRoster.saveData());
                        mSyncResult.madeSomeProgress();
                    } catch (Exception e) {
                        Timber.e("Exception in Course Roster Sync\n" + e.getMessage());
                        mSyncResult.stats.numIoExceptions++;
                    }

                    currentProgress += courseRosterWeightPer;
                    // A null message leaves the previous message extra on the reused progress
                    // intent, so each per-course broadcast still reads Downloading Course Data.
                    publishProgress(currentProgress, null);
                }

                publishProgress(currentProgress, "Downloading Stream Data");

                //Sync Share Stream
                try {
                    Timber.d("Syncing Share Stream items");
                    uri = ShareStreamItem.ShareStreamItemContract.CONTENT_URI;
                    UriUtil.updateLastFetch(uri);
                    ShareStreamFetcher fShareStream = ShareStreamFetcher.newInstance(mContext,
                            uri,
                            mAuthToken,
                            null);

                    fShareStream.execute();
                    operations.addAll(fShareStream.saveData());
                } catch (Exception e) {
                    Timber.e("Exception in Share Stream Sync\n" + e.getMessage());
                    e.printStackTrace();
                }
                currentProgress += PROGRESS_WEIGHT_SHARE_STREAM;
                publishProgress(currentProgress, "Finished");
            }

            try {
                // Writes happen only here, in one batch. If the batch throws, no inserts are
                // counted and a database error is recorded. numInserts counts each result that
                // carries an inserted uri.
                ContentProviderResult[] results = cr.applyBatch("com.lanrenix.authority", operations);
                for (ContentProviderResult r : results) {
                    if (r != null && r.uri != null)
                        mSyncResult.stats.numInserts++;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                mSyncResult.databaseError = true;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                mSyncResult.databaseError = true;
            }

            Timber.d("Sync Finished with " + mSyncResult.stats.numInserts + " inserts");
            // The finish broadcast goes out whether or not the batch failed or any stage threw.
            // The outcome is recorded only in the SyncResult.
            syncIntent.setAction("com.pearson.api.util.actionFinishedSync");
            lbm.sendBroadcast(syncIntent);
            // Releases the manager's hold here, before startSync's finally runs, so a new
            // beginOperation can succeed as soon as syncAll returns.
            endSync();
        }

        /**
         * One progress intent is created lazily per operation, carrying a max of 125, and is then
         * reused. The progress float is truncated to an int, and the message extra is only ever
         * overwritten, never removed.
         */
        private void publishProgress(Float currentProgress, String message) {
            if (progressIntent == null) {
                progressIntent = new Intent("com.pearson.api.util.actionSyncProgress");
                progressIntent.putExtra("com.pearson.api.util.extraSyncProgressMax", PROGRESS_MAX.intValue());
            }

            progressIntent.putExtra("com.pearson.api.util.extraSyncProgress", currentProgress.intValue());
            if (message != null)
                progressIntent.putExtra("com.pearson.api.util.extraSyncProgressMessage", message);
            lbm.sendBroadcast(progressIntent);
        }

        /**
         * Releases the manager through the enclosing instance and drops both intents, so a later
         * publishProgress call would build a fresh progress intent.
         */
        private void endSync() {
            SyncManager.this.endOperation();
            progressIntent = null;
            syncIntent     = null;
        }
    }


}
