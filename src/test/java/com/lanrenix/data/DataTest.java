/*
 * Runs the data layer as Android would, against the test server: the provider's fetch rules, token
 * refresh and sign-out, the sync adapter, avatar upload and application start-up. Each test signs
 * in. listenToFetches records the data service's fetch broadcasts into fetches. The query,
 * queryAndWait and stored helpers drive the content resolver with plain, force-sync or don't-sync
 * URIs. Changes to the server's store happen while holding its lock. syncAndWait and waitUntil let
 * background work finish before assertions run.
 */
package com.lanrenix.data;

import android.accounts.*;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Avatar.AvatarContract;
import com.dratetia.api.data.Course.CourseContract;
import com.dratetia.api.data.FollowObject.FollowContract;
import com.dratetia.api.data.Notification.NotificationContract;
import com.dratetia.api.data.ShareStreamItem.ShareStreamItemContract;
import com.dratetia.api.data.UpcomingEventItem.UpcomingEventItemContract;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.TokenHelper;
import com.dratetia.api.util.UriUtil;
import com.lanrenix.*;
import com.lanrenix.persondetail.AvatarUploadLoader;
import com.lanrenix.util.AvatarUtil;
import com.lanrenix.view.AvatarView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.tack.android.util.QueryArgs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import host.Device;
import server.Store;

import static com.dratetia.api.loader.PearsonDataService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The parts every screen stands on, run as Android runs them, against the replacement server. */
public class DataTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /** FETCH_STARTED / FETCH_ENDED broadcasts, as "started 300" / "ended 300 SUCCESS". */
    private final List<String> fetches = new ArrayList<>();

    // ---- provider queries and the data service ----

    @Test
    public void queryFetchesOncePerHourUnlessForcedIntoTheAccountsDatabase() {
        signInToDashboard(); // the sync that sign-in starts fetched the upcoming items
        listenToFetches();
        Uri upcoming = UpcomingEventItemContract.CONTENT_URI;
        assertTrue(stored(upcoming, "title", null).contains("Unit 1 Quiz closes"));
        assertTrue(app.getDatabasePath(STUDENT + "-pearsonAPIDB").exists());

        // Within the hour after the sign-in sync, a plain query and a don't-sync query both just
        // read stored rows. Only the forced query fetches, so exactly one started/ended pair for
        // id 300 is recorded.
        query(upcoming);
        query(UriUtil.addDontSync(upcoming));
        queryAndWait(UriUtil.addForceSync(upcoming), "ended 300 SUCCESS");
        assertEquals(List.of("started 300", "ended 300 SUCCESS"), fetches);
    }

    @Test
    public void failedFetchIsTriedAgainOnTheNextQuery() {
        signInToDashboard();
        listenToFetches();
        // The server does not know course 2099, so this course-view fetch ends in ERROR_HTTP. The
        // second query must start a new fetch rather than count the failed one as recent, which
        // gives two full pairs.
        Uri unknownCourse = Uri.parse("content://com.lanrenix.authority/mobile/v1/users/1001/courses/2099/courseview");

        queryAndWait(unknownCourse, "ended 210 ERROR_HTTP");
        queryAndWait(unknownCourse, "ended 210 ERROR_HTTP");
        assertEquals(List.of("started 210", "ended 210 ERROR_HTTP", "started 210", "ended 210 ERROR_HTTP"), fetches);
    }

    @Test
    public void expiredTokenIsRefreshedThroughTheAuthenticator() {
        signInToDashboard();
        Account account = PearsonAccountManager.get().getCurrentAccount(app);
        // The stored token is already expired, while the refresh token stays valid for an hour
        // (3,600,000 ms). A forced fetch therefore has to go through the authenticator.
        String expired = expireTokens(3_600_000);
        listenToFetches();

        queryAndWait(UriUtil.addForceSync(CourseContract.CONTENT_URI), "ended 200 SUCCESS");
        // The cached token must be new and unexpired, and only one fetch pair appears, so the
        // refresh happened within that single successful fetch.
        String now = PearsonAccountManager.get().getCachedAuthToken(app, account);
        assertTrue(now != null && !now.equals(expired) && !TokenHelper.hasExpired(now));
        assertEquals(List.of("started 200", "ended 200 SUCCESS"), fetches);
    }

    @Test
    public void expiredTokenThatCannotBeRefreshedSignsOut() {
        signInToDashboard();
        // The refresh token expired a minute ago, so the refresh cannot succeed.
        expireTokens(-60_000);
        listenToFetches();

        query(UriUtil.addForceSync(CourseContract.CONTENT_URI));
        // Sign-out restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, removes the current
        // account and deletes the account's database file, and no fetch broadcast is sent.
        waitUntil(() -> MainActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(PearsonAccountManager.get().getCurrentAccount(app));
        assertFalse(app.getDatabasePath(STUDENT + "-pearsonAPIDB").exists());
        assertTrue(fetches.isEmpty());
    }

    @Test
    public void forcedQueryStillFetchesWhenItsContentChangesBeforeTheQueryRuns() {
        signInToDashboard();
        listenToFetches();
        // The host is only created, not started, so the queued load waits while idling the main
        // looper delivers the change notification. The forced fetch must still run once
        // host.start() releases the load.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
        LoadWrapper wrapper = new LoadWrapper(host.get(), null, Cursor::close);
        Uri upcoming = UpcomingEventItemContract.CONTENT_URI;
        wrapper.start(new QueryArgs(upcoming, null, null, null, null), true); // runs once the host starts
        app.getContentResolver().notifyChange(upcoming, null);
        shadowOf(Looper.getMainLooper()).idle();

        host.start();
        waitUntil(() -> fetches.contains("ended 300 SUCCESS"));
    }

    @Test
    public void followPairsWhoseIdsJoinToTheSameTextAreBothKept() {
        signInToDashboard();
        Uri follows = UriUtil.convertToSyncUri(FollowContract.CONTENT_URI_USER_BEING_FOLLOWED);
        // The pairs 1,27 and 12,7 both join to the text 127, so a key built by concatenating the
        // ids would let one row replace the other. Reading the database file directly, two rows
        // must remain.
        app.getContentResolver().insert(follows, FollowContract.getContentValues("1", "27"));
        app.getContentResolver().insert(follows, FollowContract.getContentValues("12", "7"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(STUDENT + "-pearsonAPIDB").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(2, DatabaseUtils.queryNumEntries(db, FollowContract.TABLE_NAME,
                    "userBeingFollowedAffinityId IN (?, ?)", new String[] {"1", "12"}));
        }
    }

    // ---- sync adapter and receivers ----

    @Test
    public void fullSyncThatSignInStartsStoresUpcomingNotificationsRostersAndStream() {
        signInToDashboard(); // switches automatic sync on: the device syncs the new account
        Uri roster = User.UserContract.contentUriForCourseRoster("2001");
        String inCourse = "CourseRosterUserJoin.courseRosterCourseId=2001";
        // Waits until the device sync ends and all four members of course 2001's roster are
        // stored, read through the roster-user join with the course filter.
        waitUntil(() -> !Device.isSyncing() && stored(roster, "firstname", inCourse).containsAll(List.of("Irene", "Tom", "Casey", "Sam")));
        assertTrue(stored(UpcomingEventItemContract.CONTENT_URI, "title", null).contains("Unit 1 Quiz closes"));
        assertTrue(stored(NotificationContract.CONTENT_URI, "notificationType", null).contains("dragnetThreadeddiscussionResponseCreated"));
        assertTrue(stored(ShareStreamItemContract.CONTENT_URI, "shareStreamItemTitle", null).contains("Lab safety reminder"));
    }

    @Test
    public void avatarTheServerRefusedIsUploadedByALaterSyncThatTellsAvatarViews() throws Exception {
        signInToDashboard();
        List<Intent> avatarChanged = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avatarChanged.add(intent);
            }
        }, new IntentFilter(AvatarView.ACTION_AVATAR_CHANGED));
        // A small file of known bytes, so the server's copy can be compared byte for byte.
        File picture = new File(app.getCacheDir(), "me.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        Store.User me = server.store().user("sstudent");
        // Store fields are changed and read only while holding the store's lock, as everywhere in
        // these tests.
        synchronized (server.store()) {
            me.userName = "renamed"; // the server answers 404 for berlin_sstudent
        }

        // The upload is refused, so the avatar row stays stored with avatarIsDirty=1 and no
        // avatar-changed broadcast is sent.
        AvatarUploadLoader.newInstance(app, Uri.fromFile(picture), "berlin_sstudent", "me.png").loadInBackground();
        waitUntil(() -> !Device.isSyncing());
        assertEquals(List.of("me.png"), stored(AvatarContract.CONTENT_URI, "avatarName", "avatarIsDirty=1"));
        assertTrue(avatarChanged.isEmpty());

        synchronized (server.store()) {
            me.userName = "sstudent";
        }
        // keySyncDirty asks the sync to push dirty rows. With the name restored the upload
        // succeeds, the broadcast names the avatar id, the local row is removed and the server
        // holds the exact bytes.
        Bundle dirty = new Bundle();
        dirty.putBoolean("keySyncDirty", true);
        syncAndWait(dirty);
        waitUntil(() -> !avatarChanged.isEmpty());
        assertEquals("berlin_sstudent", avatarChanged.get(0).getStringExtra("com.lanrenix.AvatarIdKey"));
        assertTrue(stored(AvatarContract.CONTENT_URI, "avatarName", null).isEmpty());
        synchronized (server.store()) {
            assertArrayEquals(bytes, me.avatar);
        }
    }

    // ---- the application ----

    @Test
    public void startsCrashReportingAndLoadsAvatarsFromTheServerWithTheSignedInCookie() {
        // The crash-reporting start message must already be logged before any sign-in.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> l.msg.equals("crash reporting started for com.lanrenix")));
        signInToDashboard();
        List<Object> result = new ArrayList<>();
        // The listener records either the failure type or the bitmap, so the assertion message
        // shows the failure reason when loading fails. The signed-in token is passed along for the
        // request.
        AvatarUtil.asyncLoadAvatar("berlin_cclassmate", PearsonAccountManager.get().findAuthToken(app), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason) {
                result.add(reason.getType());
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap image) {
                result.add(image);
            }
        });
        waitUntil(() -> !result.isEmpty());
        assertTrue(String.valueOf(result), result.get(0) instanceof Bitmap && ((Bitmap) result.get(0)).getWidth() > 0);
    }

    // ---- helpers ----

    /** Listens as LoadWrapper does: one receiver per action. */
    private void listenToFetches() {
        // Each receiver captures its own action, which decides the recorded form. A missing uri id
        // shows as -1, and an ended entry appends the result type's string form, such as SUCCESS
        // or ERROR_HTTP.
        for (String action : new String[]{ACTION_FETCH_STARTED, ACTION_FETCH_ENDED}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int id = intent.getIntExtra(EXTRA_URI_ID, -1);
                    fetches.add(action.equals(ACTION_FETCH_STARTED) ? "started " + id
                            : "ended " + id + " " + intent.getSerializableExtra(EXTRA_RESULT_TYPE));
                }
            }, new IntentFilter(action));
        }
    }

    private void query(Uri uri) {
        // Only the query matters, because the provider decides on each query whether to fetch. The
        // cursor may be null and is closed at once.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        if (c != null) c.close();
    }

    private void queryAndWait(Uri uri, String ended) {
        // Records the list size first, so the wait only matches broadcasts after this query. The
        // second of two identical failing queries therefore needs its own ended entry.
        int before = fetches.size();
        query(uri);
        waitUntil(() -> fetches.subList(before, fetches.size()).contains(ended));
    }

    /** One column of the stored rows, read without starting a fetch. */
    private List<String> stored(Uri uri, String column, String selection) {
        // The column is also the sort order, so values come back sorted; a null selection reads
        // every row.
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(UriUtil.addDontSync(uri), null, selection, null, column)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(column)));
        }
        return values;
    }

    private void syncAndWait(Bundle extras) {
        // Requests a sync of the app's authority for the current account with the given extras,
        // then waits until the device reports no sync running.
        ContentResolver.requestSync(PearsonAccountManager.get().getCurrentAccount(app), "com.lanrenix.authority", extras);
        waitUntil(() -> !Device.isSyncing());
    }

    /** Gives the account an expired token and a refresh token good for the given time; returns the token. */
    private String expireTokens(long refreshTtl) {
        String[] tokens;
        // For one sign-in, auth tokens are issued already a minute expired and refresh tokens with
        // the given lifetime, then both lifetimes are reset. The L suffix matters because 30 ×
        // 86,400,000 = 2,592,000,000, which exceeds int's 2,147,483,647.
        synchronized (server.store()) {
            long ttl = server.store().authTtlMillis();
            server.store().setAuthTtlMillis(-60_000);
            server.store().setRefreshTtlMillis(refreshTtl);
            tokens = server.signIn(STUDENT);
            server.store().setAuthTtlMillis(ttl);
            server.store().setRefreshTtlMillis(30 * 86_400_000L);
        }
        Account account = PearsonAccountManager.get().getCurrentAccount(app);
        AccountManager am = AccountManager.get(app);
        // Both tokens replace the account's stored ones, so the next fetch starts from the expired
        // access token.
        am.setAuthToken(account, PearsonAccountManager.get().getAccountAuthTokenType(app, account), tokens[0]);
        am.setUserData(account, PearsonAccountManager.ACCOUNT_KEY_REFRESH_TOKEN, tokens[1]);
        return tokens[0];
    }
}
