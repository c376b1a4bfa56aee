/*
 * A lazily created singleton that runs one file at a time through an Emulator and blocks the
 * calling thread until that run ends or times out. scan writes the options into the shared
 * FileScanner settings, and runScan creates the emulator on first use, registers this object for
 * four broadcast actions, starts the run under the monitor and then waits. Each broadcast is
 * handed to an EmulatorScanTask on one static thread. The tasks read the current target, listener
 * and flags through the static accessors and report progress with enqueueEvent, which sets state
 * and wakes the waiting thread. Statistics and events go to a second single-thread executor owned
 * by the instance.
 */
package com.norsavia.antivirus.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrarex.components.statistics.oas.OasStatisticsSender.OasStatisticsDetectType;
import com.dorrarex.components.statistics.raw.RawStatisticsSender.RawStatisticsRecordType;
import com.dorrarex.emulator.client.Emulator;
import com.norsavia.antivirus.ScannerConstants;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.internal2.BasesStorage;
import com.norsavia.internal2.EmulatorScanTask;
import com.norsavia.internal2.FileScanner;
import com.norsavia.internal2.OasStatisticsTask;
import com.norsavia.internal2.P2PSendTask;
import com.norsavia.internal2.RawStatisticsTask;
import com.norsavia.internal2.SdkCore;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class EmulatorManager extends BroadcastReceiver {

    private static final String logTag = EmulatorManager.class.getSimpleName();

    /**
     * Longest wait for a run to leave Running before a stop is requested: 8 minutes, that is
     * 480000 ms.
     */
    private static final long idleTimeoutMillis = TimeUnit.MINUTES.toMillis(8);
    /**
     * Extra wait of 5000 ms after a stop has been requested.
     */
    private static final long shortTimeoutMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * Length of each of the at most three waits for queued actions, 1000 ms.
     */
    private static final long pollIntervalMillis = TimeUnit.SECONDS.toMillis(1);

    /**
     * Volatile is what makes the unlocked first read in getInstance see a fully constructed
     * object.
     */
    private static volatile EmulatorManager instance;
    /**
     * Static, so every instance shares it, and broadcasts are processed one at a time in arrival
     * order.
     */
    private static final Executor receiverExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService statisticsExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    /**
     * The same object is handed to the Emulator when it is created, and scan rewrites its options,
     * mode and listener before each run.
     */
    private final FileScanner settings = new FileScanner();
    /**
     * Filled by enqueueAndSetState, cleared at the start of each run, and drained by
     * waitForPendingActions.
     */
    private final Queue<String> pendingActions = new ConcurrentLinkedQueue<>();

    private volatile Emulator emulator;
    /**
     * Set to Running by startScan and to Finished when runScan exits; the other values come from
     * tasks through enqueueEvent.
     */
    private volatile State state;
    private volatile String targetPath;
    private volatile String targetName;
    private volatile int flags;

    /**
     * Not volatile; it is non-null only while runScan is in progress, so a task that reads it
     * after the run gets null.
     */
    private ScannerEventListener listener;

    // Packed data read by decode(int, int, int)
    private static final byte[] encodedStrings = {92, -117, 79, 61, 8, -4, -22, -25, -24, 32, -20, -10, 72, -81, -4,
            -8, 81, -76, -8, 2, -14, 8, 5, -14, 0, -20, 18, -2, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72,
            -58, -11, -11, 6, 8, -22, 2, -6, 65, -26, -22, 1, -1, 14, -33, 12, 12, -5, -11, 7, -9, -1, -15, -1, 60,
            -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -22, -5, -20, 8, -9, -2,
            -20, 9, -4, 16, -20, -5, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22,
            2, -6, 65, -22, -5, -20, 8, -9, -2, -20, 24, -4, -18, 12, -1, -20, 9, -12, 60, -57, -4, -22, -15, -1, 60,
            -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8, -22, 2, -6, 65, -22, -5, -20, 8, -9, -2,
            -20, 10, 10, -17, -5, 6, -11, -15, -1, 60, -64, 7, -21, 0, 8, -16, -4, 5, -17, 72, -58, -11, -11, 6, 8,
            -22, 2, -6, 65, -22, -5, -20, 8, -9, -2, -20, 8, -1, 0, -9, 16, -13, 4};

    /**
     * Uses double-checked locking: the first read has no lock and the second is under the class
     * lock. It throws if SdkCore has no context yet, so SdkCore must be initialised before the
     * first call.
     */
    public static EmulatorManager getInstance() {
        EmulatorManager instance = EmulatorManager.instance;
        if (instance == null) {
            synchronized (EmulatorManager.class) {
                instance = EmulatorManager.instance;
                if (instance == null) {
                    Context context = SdkCore.getInstance().getContext();
                    if (context == null) {
                        throw new RuntimeException(decode(-encodedStrings[28], 37, encodedStrings[208] - 1));
                    }

                    instance = new EmulatorManager(context);
                    EmulatorManager.instance = instance;
                }
            }
        }
        return instance;
    }

    private EmulatorManager(Context context) {
        this.context = context;
    }

    public void scan(String path,
                     String entryName,
                     ScannerEventListener listener,
                     ScannerEventListener outerSettings,
                     int scanOptions,
                     int taskId) {
        // Masks off the deep-scan bit and passes every other option bit through unchanged.
        settings.setScanOptions(scanOptions & ~ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED);
        settings.setListenerMode(taskId);
        settings.setListener(outerSettings);
        runScan(path, entryName, listener, taskId);
    }

    private void runScan(String path,
                         String entryName,
                         ScannerEventListener listener,
                         int taskId) {
        Emulator emulator = this.emulator;
        if (emulator == null)
            emulator = getOrCreateEmulator();
        // An unavailable emulator ends the call before the listener, state or target is touched.
        if (!emulator.isAvailable())
            return;

        // Set before the run starts so that tasks triggered by its broadcasts can read it.
        this.listener = listener;
        try {
            // Drops actions left from an earlier run, so the drain step counts only actions from
            // this run.
            pendingActions.clear();
            if (startScan(path, entryName, taskId))
                awaitScanCompletion();
        } finally {
            // Runs on every exit path, including when scanFile returns false, so state never stays
            // Running after the call.
            state = State.Finished;
            this.listener = null;
        }
    }

    private boolean startScan(String path,
                              String entryName,
                              int taskId) {
        // enqueueAndSetState needs the same monitor. A state change posted while scanFile is still
        // running is therefore applied only after Running has been set, and it is not overwritten.
        synchronized (this) {
            state = State.Running;
            targetPath = path;
            targetName = entryName;
            flags = taskId;
            // Reads the field that runScan has just ensured is non-null.
            return emulator.scanFile(path);
        }
    }

    private void awaitScanCompletion() {
        waitWhileState(State.Running, idleTimeoutMillis);

        boolean storedScan = false;
        // Checks again under the lock so that no stop is sent for a run that ended between the
        // check and taking the lock.
        if (state == State.Running) {
            synchronized (this) {
                if (state == State.Running) {
                    // Only asks the emulator to stop; the end of the run is expected to arrive
                    // later as a broadcast.
                    stop();
                    storedScan = true;
                }
            }
        }

        if (storedScan)
            waitWhileState(State.Running, shortTimeoutMillis);

        // Still Running after both waits means the run never reported back, so there is nothing to
        // drain.
        if (state == State.Running)
            return;

        waitForPendingActions(pollIntervalMillis);
    }

    /**
     * Waits once rather than in a loop, so it can return early on a notify or a spurious wakeup,
     * and callers check state again afterwards. Catching InterruptedException also clears the
     * thread's interrupt status.
     */
    private void waitWhileState(State expected,
                                long timeoutMillis) {
        if (state != expected)
            return;

        synchronized (this) {
            try {
                if (state == expected)
                    wait(timeoutMillis);
            } catch (InterruptedException ignored) {}
        }
    }

    // Drains queued actions; returns after three of them, or after three waits for new ones.
    private void waitForPendingActions(long timeoutMillis) {
        // Example: two actions are queued, so consumed reaches 2 and the thread waits 1 s; a third
        // action arrives and the method returns. With nothing queued at all it returns after three
        // waits, about 3 s.
        int consumed = 0;
        for (int attempts = 0; attempts < 3; attempts++) {
            synchronized (this) {
                try {
                    while (pendingActions.poll() != null) {
                        if (++consumed == 3)
                            return;
                    }
                    wait(timeoutMillis);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * State and queue change together under the monitor, and notify wakes the thread blocked in
     * waitWhileState or waitForPendingActions.
     */
    private void enqueueAndSetState(String filePath,
                                    State state) {
        synchronized (this) {
            this.state = state;
            pendingActions.add(filePath);
            notify();
        }
    }

    /**
     * Does nothing until an emulator has been created.
     */
    public void stop() {
        Emulator emulator = this.emulator;
        if (emulator != null)
            emulator.stopScan();
    }

    /**
     * Synchronized, so concurrent first callers create only one Emulator. The receiver is
     * registered only when the emulator is available, and reset unregisters it under the same
     * condition.
     */
    private synchronized Emulator getOrCreateEmulator() {
        Emulator result = emulator;
        if (result == null) {
            result = new Emulator(BasesStorage.getInstance().getBasesDirectory(), context, settings);
            if (result.isAvailable()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(decode(encodedStrings[19], -encodedStrings[207], encodedStrings[30] - 1));
                intentFilter.addAction(decode(encodedStrings[52], -encodedStrings[207], 134));
                byte lengthSeed = encodedStrings[52];
                int valueSeed = -encodedStrings[207];
                intentFilter.addAction(decode(lengthSeed, valueSeed, valueSeed | 0x50));
                intentFilter.addAction(decode(encodedStrings[24], -encodedStrings[207], 169));
                context.registerReceiver(this, intentFilter);
            }
            // Stored even when unavailable, so later runs return early at once until reset creates
            // a new one.
            emulator = result;
        }
        return result;
    }

    /**
     * Returns 0 on success and 6 if any step throws. It stops and drops the current emulator,
     * deletes one file in a private app directory, and then builds a fresh emulator with a fresh
     * receiver registration.
     */
    public synchronized int reset() {
        try {
            if (emulator != null) {
                emulator.stopScan();
                if (emulator.isAvailable())
                    context.unregisterReceiver(this);
                emulator = null;
            }

            // Mode 0 is a private directory, created if it does not yet exist.
            File domain = context.getDir(decode(-encodedStrings[55], encodedStrings[52], encodedStrings[24]), 0);
            byte seed = encodedStrings[24];
            new File(domain, decode(30, seed, seed | 0x80)).delete();

            getOrCreateEmulator();
        } catch (Throwable t) {
            return 6;
        }
        return 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent
                .getStringExtra(decode(encodedStrings[52], -encodedStrings[207], encodedStrings[126]));
        String action = intent.getAction();
        receiverExecutor.execute(new EmulatorScanTask(this, path, action, intent));
    }

    private void submitOasStatistics(String vendorCode,
                                     String externalId,
                                     boolean hasLocalStatisticsLog,
                                     int state,
                                     int finalResult,
                                     int attempts,
                                     OasStatisticsDetectType oasStatisticsDetectType) {
        statisticsExecutor.submit(new OasStatisticsTask(this, vendorCode, externalId,
                hasLocalStatisticsLog, state, finalResult, attempts, oasStatisticsDetectType));
    }

    private void submitRawStatistics(String vendorCode,
                                     String id,
                                     String targetPath,
                                     boolean unusedAppFolderFlag,
                                     int deviceStorage,
                                     RawStatisticsRecordType recordType,
                                     int threatLevel) {
        statisticsExecutor.submit(new RawStatisticsTask(this, vendorCode, id, targetPath,
                unusedAppFolderFlag, deviceStorage, recordType, threatLevel));
    }

    private void submitEvent(String exe,
                             String msg) {
        statisticsExecutor.submit(new P2PSendTask(this, exe, msg));
    }

    // Accessors used by the tasks run on the executors
    public static String getTargetPath(EmulatorManager manager) {
        return manager.targetPath;
    }

    public static String getTargetName(EmulatorManager manager) {
        return manager.targetName;
    }

    public static Context getContext(EmulatorManager manager) {
        return manager.context;
    }

    public static void postRawStatistics(EmulatorManager manager,
                                         String vendorCode,
                                         String id,
                                         String targetPath,
                                         boolean unusedAppFolderFlag,
                                         int deviceStorage,
                                         RawStatisticsRecordType recordType,
                                         int threatLevel) {
        manager.submitRawStatistics(vendorCode, id, targetPath, unusedAppFolderFlag, deviceStorage, recordType,
                threatLevel);
    }

    /**
     * Entry point for tasks to report a state change together with a file path; it wakes the
     * scanning thread.
     */
    public static void enqueueEvent(EmulatorManager manager,
                                    String filePath,
                                    State state) {
        manager.enqueueAndSetState(filePath, state);
    }

    public static State getState(EmulatorManager manager) {
        return manager.state;
    }

    public static ScannerEventListener getListener(EmulatorManager manager) {
        return manager.listener;
    }

    public static int getFlags(EmulatorManager manager) {
        return manager.flags;
    }

    public static void postEvent(EmulatorManager manager,
                                 String exe,
                                 String msg) {
        manager.submitEvent(exe, msg);
    }

    public static void postOasStatistics(EmulatorManager manager,
                                         String vendorCode,
                                         String externalId,
                                         boolean hasLocalStatisticsLog,
                                         int state,
                                         int finalResult,
                                         int attempts,
                                         OasStatisticsDetectType oasStatisticsDetectType) {
        manager.submitOasStatistics(vendorCode, externalId, hasLocalStatisticsLog, state, finalResult, attempts,
                oasStatisticsDetectType);
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Builds a string of 37 - lengthSeed bytes. The first byte comes from valueSeed, and each
     * later byte is the previous one minus a table byte minus 3, reading from offset + 4 onward.
     * The String(byte[], int) constructor with high byte 0 maps each byte to one char, and the
     * result is interned.
     */
    private static String decode(int lengthSeed,
                                 int valueSeed,
                                 int offset) {
        byte[] data = encodedStrings;
        int value = 112 - valueSeed;
        int index = offset + 4;
        int length = 37 - lengthSeed;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            result[count++] = (byte) value;
            if (count == length)
                return new String(result, 0).intern();
            value = value - data[index++] - 3;
        }
    }

    /**
     * Where the emulator's run of a file stands.
     */
    public enum State {
        /**
         * Running is the only value the waiting loops compare against; any other value ends a
         * wait.
         */
        Running,
        Finished,
        Result,
        Trouble
    }
}
