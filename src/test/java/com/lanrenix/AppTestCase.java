package com.lanrenix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.loader.PearsonDataService;
import com.dratetia.api.util.UriUtil;
import com.lanrenix.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import host.Device;
import server.LmsServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs the app on a new device stand-in against a new replacement server started from
 * the shipped seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected LmsServer server;

    @Before
    public void startDevice() throws Exception {
        // The app keeps its signed-in account in a process-wide singleton; a new device starts without it.
        Field instance = PearsonAccountManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Device.reset();
        newLocalBroadcastManager();
        countFetches();
        UriUtil.clearLastFetch();
        server = startServer();
    }

    /** The data service's fetches started and ended in this test, and when the last of them did. */
    private static final int[] fetchesStarted = new int[1], fetchesEnded = new int[1];
    private static long lastFetchChange;

    /** One receiver per action: the service reuses a started fetch's Intent for its end, so the action can't be read back. */
    private static void countFetches() {
        fetchesStarted[0] = fetchesEnded[0] = 0;
        count(PearsonDataService.ACTION_FETCH_STARTED, fetchesStarted);
        count(PearsonDataService.ACTION_FETCH_ENDED, fetchesEnded);
    }

    private static void count(String action, final int[] counter) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counter[0]++;
                lastFetchChange = System.currentTimeMillis();
            }
        }, new IntentFilter(action));
    }

    /** True once every fetch the screens started has ended, and none has started for a while (their lists have reloaded). */
    protected static boolean fetchesSettled() {
        return fetchesEnded[0] > 0 && fetchesStarted[0] == fetchesEnded[0] && System.currentTimeMillis() - lastFetchChange > 300;
    }

    /** The fetches the data service has started in this test. */
    protected static int fetchesStarted() {
        return fetchesStarted[0];
    }

    /** Waits until the download dialog has closed, then checks that the file was neither saved in Downloads nor offered. */
    protected static void assertNotDownloaded(Activity activity, String name) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).exists());
    }

    /** Lets the app run for a second. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The app's hosts all resolve to port 443 here; a test run beside this one may hold it for a while. */
    private static LmsServer startServer() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return LmsServer.start(Paths.get("stubs/server/seed.json"), 443);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        try {
            Device.reset(); // the device's work ends with the test, against this test's server
        } finally {
            server.stop();
        }
        newLocalBroadcastManager();
    }

    /** A new device is a new process: earlier tests' screens must not keep receiving fetch broadcasts. */
    private static void newLocalBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The seeded student of stubs/server/seed.json. */
    protected static final String STUDENT = "student@school.example";
    protected static final String STUDENT_PASSWORD = "student123";

    /** Launches the app and signs in through the password form as a user does; returns the form's activity. */
    protected static MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.sign_in_button) != null);
        ((EditText) activity.findViewById(R.id.username_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    /** Signs in as the seeded student and waits for the dashboard to be started and the sync that sign-in starts to end. */
    protected static Intent signInToDashboard() {
        return signInToDashboard(STUDENT, STUDENT_PASSWORD);
    }

    /** Signs in and waits for the dashboard to be started and the sync that sign-in starts to end. */
    protected static Intent signInToDashboard(String email, String password) {
        MainActivity activity = signIn(email, password);
        waitUntil(() -> startedActivity(activity, DashboardActivity.class) != null && !Device.isSyncing());
        return startedActivity(activity, DashboardActivity.class);
    }

    /** The next intent the activity started for the given class, or null; intents for other screens before it are dropped. */
    protected static Intent startedActivity(Activity activity, Class<?> started) {
        Intent intent;
        while ((intent = shadowOf(activity).peekNextStartedActivity()) != null
                && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(started.getName()))) {
            shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Lets the main thread run what the app's background work posts until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
