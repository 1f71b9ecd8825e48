/*
 * Stand-in for the parts of an Android device that Robolectric, the host the app runs on here,
 * does not run: started services, requested syncs and account authenticators. It does what the
 * system does there and nothing more; the shadows beside it hand each call on to it.
 */
package host;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class Device {

    /** Services the system has created, by class: one instance each, as on a device. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final AtomicInteger startId = new AtomicInteger();
    private static final AtomicInteger runningSyncs = new AtomicInteger();
    /** Counts resets: a sync that a previous test's device started no longer counts here. */
    private static final AtomicInteger device = new AtomicInteger();

    private Device() {}

    /** True while reset() ends the earlier device: nothing new starts on it meanwhile. */
    private static volatile boolean shuttingDown;

    /**
     * Called on each test's start and end: a new device is a new process, with no services
     * running and master sync on. The earlier device's services are destroyed and its workers
     * (services' and sync adapters' threads) let finish, so none of its work reaches the new one.
     */
    public static void reset() {
        shuttingDown = true;
        device.incrementAndGet();
        synchronized (Device.class) {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.get().onDestroy();
            }
            services.clear();
        }
        long end = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("TackPriorityIntentService[") || thread.getName().startsWith("SyncAdapterThread-")) {
                while (thread.isAlive() && System.currentTimeMillis() < end) {
                    // A worker may wait for the main thread (a service the system creates there).
                    // One task at a time: a list still scrolling towards a row it can't reach
                    // posts frames without end, and idling would never return.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ShadowLooper.runMainLooperOneTask();
                    }
                    try {
                        thread.join(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        runningSyncs.set(0);
        shuttingDown = false;
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /** The component of this package that answers the intent, as the package manager resolves it. */
    static String resolveService(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent query = new Intent(intent).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(query, 0);
        return found.isEmpty() ? null : found.get(0).serviceInfo.name;
    }

    /** The system creates a service on the app's main thread. */
    private static Service service(final String className, final Intent intent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return createdService(className, intent);
        }
        final Service[] created = new Service[1];
        final CountDownLatch done = new CountDownLatch(1);
        onMain(new Runnable() {
            @Override
            public void run() {
                created[0] = createdService(className, intent);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return created[0];
    }

    @SuppressWarnings("unchecked")
    private static synchronized Service createdService(String className, Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // onCreate directly, not ServiceController.create(): that also runs the main thread's
            // queued work, which may ask for this same service again before it is recorded.
            controller.get().onCreate();
            services.put(className, controller);
        }
        return controller.get();
    }

    /** The system delivers a started intent to its service's onStartCommand on the main thread. */
    static void startService(final Intent intent) {
        final String className = resolveService(intent);
        if (className == null) {
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (!shuttingDown) {
                    service(className, intent).onStartCommand(intent, 0, startId.incrementAndGet());
                }
            }
        });
    }

    /** The binder a bound service hands out, as the system gets it when it binds. */
    static IBinder bind(String action) {
        Intent intent = new Intent(action);
        String className = resolveService(intent);
        return className == null || shuttingDown ? null : service(className, intent).onBind(intent);
    }

    /** A requested sync runs the sync adapter that the manifest names for the authority. */
    static void requestSync(final Account account, final String authority, final Bundle extras) {
        if (shuttingDown) {
            return;
        }
        runningSyncs.incrementAndGet();
        final int on = device.get();
        onMain(new Runnable() {
            @Override
            public void run() {
                startSync(on, account, authority, extras);
            }
        });
    }

    private static void startSync(final int on, final Account account, final String authority, final Bundle extras) {
        if (on != device.get()) {
            return;
        }
        IBinder binder = bind("android.content.SyncAdapter");
        if (binder == null) {
            runningSyncs.decrementAndGet();
            return;
        }
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {}

            @Override
            public void onFinished(SyncResult result) {
                if (on != device.get()) {
                    return;
                } else if (result.syncAlreadyInProgress) {
                    retrySync(on, account, authority, extras);
                } else {
                    runningSyncs.decrementAndGet();
                }
            }
        };
        // The system's sync manager is the caller; the adapter ignores any other (isCallerSystem).
        ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).build());
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, extras);
        } catch (android.os.RemoteException e) {
            runningSyncs.decrementAndGet();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
    }

    /**
     * The system runs one sync per account and authority at a time: a request refused as already
     * in progress is run again a little later (still counted as running until then).
     */
    private static void retrySync(final int on, final Account account, final String authority, final Bundle extras) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        startSync(on, account, authority, extras);
                    }
                });
            }
        }, "sync-retry").start();
    }

    /** True while a sync adapter is still at work. */
    public static boolean isSyncing() {
        return runningSyncs.get() > 0;
    }

    static void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
