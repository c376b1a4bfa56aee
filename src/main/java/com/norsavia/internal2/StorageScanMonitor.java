/*
 * Keeps a scan session that watches installed application data directories and storage paths, and
 * follows media mount and unmount events. The session is built on a background thread by
 * InitScanTask; every public operation goes through awaitScanner, which blocks on readyLock until
 * engineReady is set. start3 and stop register with the shared MountReceiver, and syncRunning
 * derives the running state from registered and enabled, starting or resetting the session to
 * match. Mount events adjust enabled and post delayed rescans on the main looper.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norsavia.antivirus.MonitorItem;
import com.norsavia.shared.MountListener;
import com.norsavia.shared.MountReceiver;
import com.norsavia.shared.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class StorageScanMonitor implements MountListener {
    private final String dataRoot;
    private final String databasePath;
    private final Context context;
    /**
     * Wait and notify channel used only to hand the initialized session from initScanner to
     * threads waiting in awaitScanner.
     */
    private final Object readyLock = new Object();
    /**
     * Changed only inside synchronized syncRunning and read under the same lock by the tasks and
     * setters.
     */
    boolean running;
    private static final byte[] encodedStrings = { 49, -91, 81, 34, -55, -3, -19, -64, -3, -8, -70, -8,
            4, -3, 13, -10, -64, -3, -8, 67, -55, -3, 1, -21, 12, -1, -15, -55, -3, 1, -21,
            12, -70, -8, 4, -67, -4, 1, 10, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11,
            -8, 68, -53, -4, -19, 9, -8, -1, 62, -39, 14, -17, 11, -2, -11, -19, 14, -1,
            -47, -2, 1, -5, 80, -78, -5, 12, -5, -7, -7, 5, 69, -79, -4, -1, 3, -13, 3, -5,
            79 };
    private static int seed = 16;
    /**
     * Written once by the init thread and published through the volatile engineReady write that
     * follows it.
     */
    private volatile ScanSession scanner;
    boolean rescanPending;
    private ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns null when no executor exists yet or after syncRunning has shut it down.
     */
    public ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
		    return null;
		}
        return executor;
	}
	
    /**
     * A single instance, so removeCallbacks can cancel an already posted rescan before a new one
     * is posted.
     */
    private final Runnable delayedRescan = new RescanDelayTask(this);
    /**
     * Switched with compareAndSet, so repeated start3 or stop calls register or unregister the
     * listener only once.
     */
    AtomicBoolean registered = new AtomicBoolean(false);
    AtomicBoolean enabled = new AtomicBoolean(true);
    private MountReceiver receiver;
    private volatile boolean engineReady;
    private int scanMode;
    private int scanPriority;
    
    /**
     * Fast path: the volatile flag avoids locking once init is done. An interrupt does not end the
     * wait; the interrupt status is restored and the loop keeps waiting until engineReady is true.
     */
    final ScanSession awaitScanner() {
		if (engineReady) {
            return scanner;
        }
        synchronized (readyLock) {
            while (!engineReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
		return scanner;
	}

    public StorageScanMonitor(int startMode, int maxLevel, String databasePath, String dataRoot,
                              Context context, OpenOptions settings, ConnectionOptions eventSource) throws Exception {
        this.dataRoot = dataRoot;
        this.databasePath = databasePath;
        this.context = context;
        new Thread(new InitScanTask(this, startMode, maxLevel, settings, eventSource)).start();
    }

    /**
     * Every installed app with a non-empty dataDir, every storage directory found and two built
     * paths are added as entries with flags 2440; then dataRoot, databasePath and five built
     * strings are added as rules. engineReady is written before notifyAll under readyLock, so a
     * waiter either sees true in its loop or is already waiting when notified.
     */
    final void initScanner(int startMode, int maxLevel, OpenOptions settings, ConnectionOptions eventSource) {
        scanner = ScanSession.create(new ScanBackend(), this.databasePath, eventSource, settings, startMode,
                maxLevel, 1);
       if (this.scanner == null) {
           throw new RuntimeException(decodeString(seed + 2, encodedStrings[22] - 1, encodedStrings[63]));
        }
        for (ApplicationInfo applicationInfo : SdkUtils.getInstalledApplications(this.context, 0)) {
            if (!TextUtils.isEmpty(applicationInfo.dataDir)) {

                scanner.setEntry(applicationInfo.dataDir, 2440);
            }
        }
        ArrayList<String> storagePaths = StorageLocator.findStorageDirectories(Integer.MAX_VALUE);
        for (int i = 0; i < storagePaths.size(); i++) {
            scanner.setEntry(storagePaths.get(i), 2440);

        }
        scanner.setEntry(decodeString(encodedStrings[22] - 1, encodedStrings[59], encodedStrings[22] - 1), 2440);
        scanner.setEntry(decodeString(encodedStrings[44], encodedStrings[44] | '8', encodedStrings[22] - 1), 2440);


        scanner.addRule(this.dataRoot);
        scanner.addRule(this.databasePath);
        scanner.addRule(decodeString(encodedStrings[22] - 1, encodedStrings[22] - 1 | '%', encodedStrings[22] - 1));
        scanner.addRule(decodeString(encodedStrings[22], encodedStrings[3], encodedStrings[22] - 1));
        scanner.addRule(decodeString(encodedStrings[22] - 1, encodedStrings[22] - 1 | 'A', encodedStrings[22] - 1));
        scanner.addRule(decodeString(-encodedStrings[64], -encodedStrings[64] | '(', encodedStrings[22] - 1));
        scanner.addRule(decodeString(encodedStrings[40], -encodedStrings[53], encodedStrings[22] - 1));
        this.engineReady = true;
        synchronized (readyLock) {
            readyLock.notifyAll();
        }
    }

    /**
     * Each of these public methods blocks until init finishes and then delegates to one
     * ScanSession call; the session method called is what takes effect.
     */
    public void addPath(String path) {
        awaitScanner().setPath(path);
    }

    public void removePath(String path) {
        awaitScanner().setName(path);
    }

    public void addPathWithFlags(String path, int flags) {
        awaitScanner().setEntry(path, flags);
    }

    public void addExclusion(String name) {
        awaitScanner().removeItem(name);
    }

    public List<MonitorItem> getMonitorItems() {
        return awaitScanner().getMonitorItems();
    }

    public void removeExclusion(String name) {
        awaitScanner().addRule(name);
    }

    public void removeWatchedPath(String path) {
        awaitScanner().addItem(path);
    }

    public List<String> getExclusions() {
        return awaitScanner().getNames();
    }

    /**
     * Unregisters from MountReceiver when the monitor is garbage collected without stop having
     * been called.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    public void start3() {
        if (registered.compareAndSet(false, true)) {
            synchronized (this) {
                receiver = MountReceiver.getInstance();
                receiver.setAppContext(context);
                receiver.registerListener(this);
            }
        }
        syncRunning();
    }

    public void stop() {
        if (registered.compareAndSet(true, false)) {
            synchronized (this) {
                receiver.unregisterListener(this);
                receiver = null;
            }
        }
        syncRunning();
    }

    /**
     * Applies the stored scan mode and priority only when the session status is 0; otherwise it
     * returns false and syncRunning leaves running false.
     */
    private boolean startInitialScan() {
        ScanSession scanner = awaitScanner();
        if (scanner.getStatus() == 0) {
            scanner.setThresholds(scanMode, 1);
            scanner.setLevel(scanPriority);
            return true;
        }
        return false;
    }

    /**
     * The target state is registered AND enabled. Example: after an unmount, registered is true
     * and enabled is false, so the session is reset, the executor shut down and running cleared;
     * on the way up, a new single-thread executor is made and notifyAll wakes waitUntilRunning.
     */
    final synchronized void syncRunning() {
        boolean next = registered.get() && enabled.get();
        if (running == next) {
            return;
        }

        if (next) {
            if (startInitialScan()) {
                executor = Executors.newSingleThreadExecutor();
                running = true;
                notifyAll();
            }
        } else {
            awaitScanner().reset();
            // The executor is non-null here because running only became true after one was
            // created.
            executor.shutdown();
            running = false;
        }
    }

    /**
     * The value is stored for the next start and applied at once only while running; holding the
     * lock orders this with syncRunning.
     */
    public synchronized void setScanMode(int scanMode) {
        this.scanMode = scanMode;
        if (running) {
            awaitScanner().setThresholds(this.scanMode, 1);
        }
    }

    public synchronized void setScanPriority(int priority) {
        scanPriority = priority;
        if (running) {
            awaitScanner().setLevel(scanPriority);
        }
    }

    /**
     * Blocks until syncRunning starts the session; interrupts are swallowed, so it only returns,
     * always with true, once running is set.
     */
    public boolean waitUntilRunning() {
        synchronized (this) {
            while (!running) {
                try {
                    wait();
                } catch (InterruptedException ignored) {}
            }
            return running;
        }
    }

    /**
     * Replaces any pending post, so a burst of events gives one rescan 1500 ms after the last one.
     */
    private void scheduleRescan(long delayMillis) {
        handler.removeCallbacks(delayedRescan);
        handler.postDelayed(delayedRescan, delayMillis);
        rescanPending = true;
    }

    /**
     * Disables monitoring and stops the session at once, then schedules a rescan.
     */
    private void onMediaUnmounted() {
        handler.removeCallbacks(delayedRescan);
        enabled.set(false);
        syncRunning();
        scheduleRescan(1500L);
    }

    private void scheduleDelayedRescan() {
        scheduleRescan(1500L);
    }

    /**
     * Ignored while a rescan is pending or the monitor is disabled or unregistered; otherwise the
     * flush runs on a new thread because it may block.
     */
    private void onMediaMounted() {
        if (rescanPending || !enabled.get() || !registered.get()) {
            return;
        }
        Thread rescanTask = new Thread(new MountScanTask(this));
        rescanTask.start();
    }

    @Override
    public void mediaChanged(boolean mediaAvailable, Intent intent) {
        if (!registered.get()) {
            return;
        }
        if (!mediaAvailable) {
            onMediaUnmounted();
        } else {
            // Only the action equal to this built string is treated as a mount; every other action
            // while media is available only schedules a delayed rescan.
            if (intent.getAction().equals(decodeString(seed | 11, (seed | 11) + 3, (seed | 11) + 3 - 5))) {
                onMediaMounted();
            } else {
                scheduleDelayedRescan();
            }
        }
    }

    /**
     * Builds a string of n + 4 chars: the first byte is n3 * 2 + 47, and each later byte subtracts
     * encodedStrings[pos] + 2, with pos starting at 69 - n2. For example, the call in mediaChanged
     * passes n = seed | 11 = 27, giving 31 chars with pos starting at 39. Bytes become chars 0 to
     * 255, and the result is interned.
     */
    private static String decodeString(int n, int n2, int n3) {
        int value = n3 * 2 + 47;
        final int length = n + 4;
        int pos = 69 - n2;
        final byte[] array = new byte[length];
        int index = 0;
        while (true) {
            array[index++] = (byte) value;
            if (index == length) {
                break;
            }
            value = value - encodedStrings[pos] - 2;
            pos++;
        }
        return new String(array, 0).intern();
    }
}
