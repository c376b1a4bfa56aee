package com.norsavia.simwatch.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.norsavia.internal2.ArgChecks;
import com.norsavia.internal2.SimStateChangeReceiver;
import com.norsavia.internal2.SimStateStore;
import com.norsavia.internal2.SimWatchLoop;
import com.norsavia.internal2.SimWatchNotifyReceiver;
import com.norsavia.internal2.SimWatchUnregisterReceiver;
import com.norsavia.simwatch.SimWatch;
import com.norsavia.simwatch.SimWatchImsiProvider;
import com.norsavia.simwatch.SimWatchObserver;
import com.norsavia.simwatch.State;

/**
 * start registers three receivers and runs a SimWatchLoop thread. stop unregisters them and waits
 * for that thread to finish.
 */
public final class SimWatchTask implements SimWatch {
    /**
     * Because this flag is static, only one SimWatchTask in the process can count as started. A
     * second instance's start throws even though that instance registered nothing.
     */
    private static volatile boolean started;
    private final Context context;
    private final SimWatchObserver observer;
    private final SimWatchImsiProvider provider;
    private final SimStateStore config;
    private final BroadcastReceiver stateReceiver;
    private final IntentFilter stateFilter;
    private final BroadcastReceiver phoneReceiver;
    private final IntentFilter changeFilter;
    private final BroadcastReceiver simReceiver;
    private final IntentFilter simFilter;
    /**
     * stop notifies this lock before interrupting the worker, so a worker waiting on it wakes up.
     */
    private final Object lock;
    private Thread worker;
    private State state;
    private static final byte[] encodedTable = new byte[]{76, 8, -127, 29, -22, -12, 11, 2, -5, 66, -74, 5, -20, 81, -68, -5, -2, -11, 76, -87, 5, 7, -21, 6, 9, 0, -19, 13, -1, -10, -15, 87, -75, -7, -8, 13, -15, -2, -5, 3, -6, 13, -1, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -21, -10, -11, 0, 2, 9, -15, 7, -28, 16, -4, 9, -3, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -21, -4, -19, 9, -8, -1, -19, 10, 9, -15, -1, 14, -13, -10, 7, -24, -6, 20, -12, -21, 15, -7, 70, -67, -13, -8, 11, 2, -5, -23, 87, -85, -3, 17, -19, -4, 13, -1, -24, -6, 20, -12, -21, 15, -7, 70, -80, -3, -7, 82, -85, -3, 17, -19, -4, 13, -1, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -39, 8, -6, -20, 10, -3, 17, -21, 13, -28, 26, -7, 5, -15, 5, 0, -1, -22, -12, 11, 2, -5, 66, -85, -3, 17, -19, -4, 13, -1, 66, -79, -4, -5, 11, 67, -86, 10, 5, -15, 76, -81, -1, 9, -4};
    private static int seed = 119;

    public SimWatchTask(Context context, SimStateStore config, SimWatchImsiProvider provider, SimWatchObserver observer) {
        // A null argument is rejected before any receiver or filter is created.
        this.context = ArgChecks.checkNotNull(context);
        this.observer = ArgChecks.checkNotNull(observer);
        this.provider = ArgChecks.checkNotNull(provider);
        this.config = ArgChecks.checkNotNull(config);
        this.stateReceiver = new SimStateChangeReceiver(this, null);
        this.phoneReceiver = new SimWatchUnregisterReceiver(this, null);
        this.simReceiver = new SimWatchNotifyReceiver(this, null);
        this.stateFilter = new IntentFilter(decodeString(174 & seed, encodedTable[25], encodedTable[46]));
        this.changeFilter = new IntentFilter(decodeString(seed - 3, encodedTable[25], encodedTable[39]));
        this.simFilter = new IntentFilter(decodeString(150, encodedTable[25], encodedTable[11]));
        this.lock = new Object();
        this.state = State.Unknown;
    }

    @Override
    public final synchronized void start() {
        if (!started) {
            try {
                this.context.registerReceiver(this.stateReceiver, this.stateFilter);
                this.context.registerReceiver(this.phoneReceiver, this.changeFilter);
                this.context.registerReceiver(this.simReceiver, this.simFilter);
                this.worker = new Thread(new SimWatchLoop(this, null));
                this.worker.start();
                // The flag is set only after all three registrations and the thread start have
                // completed.
                started = true;
            } catch (IllegalThreadStateException exception) {
                throw new IllegalStateException(decodeString(encodedTable[25], encodedTable[27], encodedTable[6]), exception);
            }
        } else {
            throw new IllegalStateException(decodeString(-encodedTable[144], encodedTable[109], encodedTable[73]));
        }
    }

    @Override
    public final synchronized void stop() {
        if (started) {
            try {
                this.context.unregisterReceiver(this.stateReceiver);
                this.context.unregisterReceiver(this.phoneReceiver);
                this.context.unregisterReceiver(this.simReceiver);
                // The order is notify, then interrupt, then join. join blocks until the worker
                // thread ends.
                synchronized (this.lock) {
                    this.lock.notify();
                }

                this.worker.interrupt();
                this.worker.join();
                // If the join is interrupted, this line is skipped and the flag stays true, so a
                // later start throws.
                started = false;
            } catch (InterruptedException exception) {
                throw new IllegalStateException(decodeString(189, encodedTable[27], encodedTable[25]), exception);
            }
        } else {
            throw new IllegalStateException(decodeString(57, encodedTable[109], encodedTable[115]));
        }
    }

    public static Object getLock(SimWatchTask task) {
        return task.lock;
    }

    /**
     * Returns the value it stores, so a caller can assign and use the state in one expression.
     */
    public static State setState(SimWatchTask task, State newState) {
        task.state = newState;
        return newState;
    }

    public static BroadcastReceiver getStateReceiver(SimWatchTask task) {
        return task.stateReceiver;
    }

    public static Context getContext(SimWatchTask task) {
        return task.context;
    }

    public static BroadcastReceiver getSimReceiver(SimWatchTask task) {
        return task.simReceiver;
    }

    public static SimStateStore getConfig(SimWatchTask task) {
        return task.config;
    }

    public static State getState(SimWatchTask task) {
        return task.state;
    }

    public static SimWatchObserver getObserver(SimWatchTask task) {
        return task.observer;
    }

    public static SimWatchImsiProvider getProvider(SimWatchTask task) {
        return task.provider;
    }

    // Rebuilds an obfuscated string from the delta-encoded table
    private static String decodeString(int indexOffset, int valueOffset, int lengthOffset) {
        int index = 193 - indexOffset;
        int value = 97 - valueOffset;
        int last = 40 - lengthOffset;
        byte[] table = encodedTable;
        int pos = 0;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = last;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return (new String(out, 0)).intern();
                }

                previous = value;
                delta = table[index];
                ++pos;
                emit = false;
            } else {
                ++index;
                value = previous + -delta - 2;
                emit = true;
            }
        }
    }
}
