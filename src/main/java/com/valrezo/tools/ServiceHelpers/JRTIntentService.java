package com.valrezo.tools.ServiceHelpers;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

/**
 * Service that hands queued intents, one at a time and in the order they were queued, to
 * dispatchIntent on a single worker thread. Intents from startService go the same way. The
 * intent object itself is passed on, never a parceled copy.
 *
 * holdService holds the service alive for a reason code (for example while a sync runs
 * after its intent was dispatched); releaseService releases that code. With no hold
 * left and nothing queued, a started service stops itself.
 */
public abstract class JRTIntentService extends Service {
    private final String name;
    private final boolean redeliver;
    /**
     * Reason codes, not a count: holding the same code twice is undone by one release.
     */
    private final Set<Integer> holds = new HashSet<Integer>();
    private HandlerThread thread;
    private Handler handler;
    /**
     * Stays -1 until the first startService, so a service that is only bound never stops itself.
     */
    private int lastStartId = -1;

    public JRTIntentService(String name, boolean redeliver) {
        this.name = name;
        this.redeliver = redeliver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(name);
        thread.start();
        // Messages run one at a time on the worker looper, in the order they were sent.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatchIntent((Intent) msg.obj);
                // Checked after every intent, so the service can stop once the last queued intent
                // is done and nothing holds it.
                stopIfIdle();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (holds) {
            // Written under the lock because stopIfIdle reads it on the worker thread.
            lastStartId = startId;
        }
        queueIntent(intent);
        // With redeliver, the system sends the intent again if the process is killed before the
        // service stops.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting drops the messages still queued; their intents are never dispatched.
        Looper looper = thread.getLooper();
        if (looper != null) {
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBindIntent(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return onUnbindIntent(intent);
    }

    /** Queues the intent for dispatchIntent on the worker thread; callable from any thread. */
    protected void queueIntent(Intent intent) {
        // Message code 0 is what stopIfIdle checks with hasMessages, so a queued intent keeps the
        // service running. The handler exists only after onCreate.
        handler.obtainMessage(0, intent).sendToTarget();
    }

    /** Keeps the service alive for the given reason until the same code is released. */
    protected void holdService(int code) {
        synchronized (holds) {
            holds.add(code);
        }
    }

    /** Releases the hold for the given reason and stops the service if it is now idle. */
    protected void releaseService(int code) {
        synchronized (holds) {
            holds.remove(code);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (holds) {
            // stopSelf with the latest start id is ignored by the system if a newer start came in
            // meanwhile.
            if (holds.isEmpty() && lastStartId != -1 && !handler.hasMessages(0)) {
                stopSelf(lastStartId);
            }
        }
    }

    protected abstract void dispatchIntent(Intent intent);

    public abstract IBinder onBindIntent(Intent intent);

    public abstract boolean onUnbindIntent(Intent intent);
}
