/*
 * Network state notifier that refreshes state twice per power-save check: once immediately and
 * once 500 ms later on its own single-thread scheduler. At construction it registers a broadcast
 * receiver for one action, then reads the power-save mode. In power-save mode it attaches activity
 * lifecycle callbacks to the Application, and otherwise detaches them. scheduleUpdate is
 * synchronized, so the scheduler thread's delayed refresh and a caller's immediate one do not
 * interleave. Finalization unregisters the receiver and stops the scheduler.
 */
package com.norsavia.internal2;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.norsavia.impl.NetworkStateNotifier;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PowerSaveNetworkStateNotifier extends NetworkStateNotifier {
    private static final byte stringTable3[] = {101, -111, -2, 124, 1, 10, -16, 15, 15, -8, 16, -1, -4, -3, -52, 67, 6, -67, 53, 4, 19, -9, 8, 1, -62, 36, 1, 10, -16, 15, 15, -10, -16, 23, -15, 28, -16, 4, -9, 3, 28, -26, 7, -5, 15, -5, 0, 1};
    private static int cipherKey22 = 80;

    private final ScheduledExecutorService scheduler;
    private final MonitorLifecycleCallbacks activityCallbacks;
    private final PowerActionReceiver networkReceiver;
    private final Runnable refreshTask;

    public static final String TAG = PowerSaveNetworkStateNotifier.class.getSimpleName();

    @TargetApi(21)
    public PowerSaveNetworkStateNotifier(Context context) {
        super(context);

        // A single thread runs the delayed refreshes one at a time.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        refreshTask = new NetworkRefreshTask(this);

        activityCallbacks = new MonitorLifecycleCallbacks(this);
        networkReceiver = new PowerActionReceiver(this);

        final String action = decode(stringTable3[4],stringTable3[4],stringTable3[46]).intern();
        IntentFilter filter = new IntentFilter(action);
        this.context.registerReceiver(networkReceiver, filter);

        // Requires the context passed in to be the Application object itself, because
        // updatePowerSaveState casts it.
        updatePowerSaveState();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            context.unregisterReceiver(networkReceiver);

            // shutdownNow also drops a delayed refresh that has not run yet.
            scheduler.shutdownNow();
        } finally {
            super.finalize();
        }
    }

    synchronized void scheduleUpdate(boolean delayed) {
        setState(getNetworkState(context));
        if (delayed) {
            // The scheduled task calls scheduleUpdate(false), so each delayed request yields
            // exactly one extra refresh 500 ms later rather than a repeating chain.
            scheduler.schedule(refreshTask, 500L, TimeUnit.MILLISECONDS);
        }
    }

    @TargetApi(21)
    void updatePowerSaveState() {
        // isPowerSaveMode needs API 21, which the annotation marks; the service name passed to
        // getSystemService is built at run time.
        PowerManager powerManager = (PowerManager) context.getSystemService(decode(stringTable3[46],stringTable3[46],stringTable3[4]).intern());
        boolean powerSaveMode = powerManager.isPowerSaveMode();

        // Throws ClassCastException if the notifier was built with anything other than the
        // Application object.
        Application application = (Application) context;

        if (powerSaveMode) {
            application.registerActivityLifecycleCallbacks(activityCallbacks);
        } else {
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        }

        scheduleUpdate(true);
    }

    // Rebuilds an encoded string from the byte table.
    private static String decode(int lengthKey, int seed, int offsetKey) {
        // Produces 36 × lengthKey + 5 bytes, starting at 112 − 15 × seed. Each later byte is the
        // previous one plus a table entry minus 2, reading forward from index 8 − 4 × offsetKey.
        // offsetKey must therefore be at most 2, or that index goes negative.
        int value = 112 - 15 * seed;
        int length = 36 * lengthKey;
        length += 5;
        byte[] table = stringTable3;
        int index = 0;
        int offset = 8 - 4 * offsetKey;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = offset;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[index] = (byte) value;
                if (++index == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = table[offset];
                emit = 0;
                continue;
            }
            offset++;
            value = previous + delta - 2;
            emit = 1;
        }
    }

}
