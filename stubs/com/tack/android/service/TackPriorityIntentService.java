// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * An IntentService whose pending intents are handled in priority order: the int extra
 * {@link #EXTRA_PRIORITY} (default 0, higher first, equal priorities in arrival order). One
 * worker thread handles one intent at a time in {@link #onHandleIntent(Intent)}; an intent equal
 * to a pending one under {@link #getIntentComparator()} is dropped. The service stops itself
 * once nothing is pending.
 */
public abstract class TackPriorityIntentService extends Service {

    public static final String EXTRA_PRIORITY = "com.tack.android.service.EXTRA_PRIORITY";

    private static final String TAG = "TackPriorityIntentSvc";

    private final String mName;

    /** Pending intents; guarded by itself. */
    private final PriorityQueue<QueuedIntent> mQueue = new PriorityQueue<QueuedIntent>();

    /** Arrival counter and latest start id; guarded by mQueue. */
    private long mSequence;

    private int mLastStartId;

    private HandlerThread mThread;

    private Handler mHandler;

    private final Runnable mHandleNext = new Runnable() {
        @Override
        public void run() {
            handleNext();
        }
    };

    private final Runnable mStopIfIdle = new Runnable() {
        @Override
        public void run() {
            stopIfIdle();
        }
    };

    /** @param name names the worker thread, for debugging. */
    public TackPriorityIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("TackPriorityIntentService[" + mName + "]");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (enqueue(intent, startId)) {
            mHandler.post(mHandleNext);
        } else {
            // Nothing new to run; if the queue is already empty, this stops the service.
            mHandler.post(mStopIfIdle);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        super.onDestroy();
    }

    /**
     * Handles one intent on the worker thread, one at a time. Exceptions thrown here are logged
     * and do not stop the worker.
     */
    protected abstract void onHandleIntent(Intent intent);

    /**
     * Tells which intents are duplicates: a new intent comparing 0 to a pending one is dropped.
     * Null (the default) keeps every intent.
     */
    protected Comparator<Intent> getIntentComparator() {
        return null;
    }

    /** Drops every pending intent that has not started yet. Safe from any thread. */
    protected void clearQueue() {
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    /**
     * Records the start id and adds the intent unless it is null or a pending one equals it;
     * returns whether it was added.
     */
    private boolean enqueue(Intent intent, int startId) {
        Comparator<Intent> comparator = getIntentComparator();
        synchronized (mQueue) {
            mLastStartId = startId;
            if (intent == null) {
                return false;
            }
            if (comparator != null) {
                for (QueuedIntent pending : mQueue) {
                    if (isSame(comparator, intent, pending.intent)) {
                        return false;
                    }
                }
            }
            mQueue.add(new QueuedIntent(intent, intent.getIntExtra(EXTRA_PRIORITY, 0),
                    mSequence++));
            return true;
        }
    }

    private static boolean isSame(Comparator<Intent> comparator, Intent a, Intent b) {
        try {
            return comparator.compare(a, b) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void handleNext() {
        QueuedIntent next;
        synchronized (mQueue) {
            next = mQueue.poll();
        }
        if (next != null) {
            try {
                onHandleIntent(next.intent);
            } catch (Throwable t) {
                Log.e(TAG, "onHandleIntent failed for " + next.intent, t);
            }
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                // Does not stop if a start request newer than mLastStartId has been delivered.
                stopSelf(mLastStartId);
            }
        }
    }

    private static final class QueuedIntent implements Comparable<QueuedIntent> {

        final Intent intent;
        final int priority;
        final long sequence;

        QueuedIntent(Intent intent, int priority, long sequence) {
            this.intent = intent;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(QueuedIntent other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return sequence < other.sequence ? -1 : (sequence > other.sequence ? 1 : 0);
        }
    }
}
