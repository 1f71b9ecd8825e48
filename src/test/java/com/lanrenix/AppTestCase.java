package com.lanrenix;

import android.os.Looper;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.util.UriUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import host.Device;
import server.LmsServer;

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
        UriUtil.clearLastFetch();
        Device.reset();
        server = LmsServer.start(Paths.get("stubs/server/seed.json"), 443);
    }

    @After
    public void stopServer() {
        server.stop();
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
