/*
 * Keeps one process-wide manager that owns the app-installation scan thread and a list of package
 * names waiting to be scanned. Through submitPackage a package goes to the running thread, to the
 * in-memory pending list while stopped, or, before any manager exists, to a JSON list file under
 * the bases folder. The constructor moves that file's entries into the pending list and empties
 * the file. start creates the thread, registers the install receiver and queues every pending
 * name; stop aborts, joins and unregisters. scanPackage lets a caller block until one package's
 * result arrives.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norsavia.AppInstallationReceiver;
import com.norsavia.NorsaVia;
import com.norsavia.antivirus.appmonitor.AppInstallationMonitorListener;
import com.norsavia.antivirus.appmonitor.AppInstallationMonitorSuspiciousListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public final class AppPolicyManager {

    private volatile boolean started;
    private final Object lock = new Object();
    /**
     * Vector gives synchronized add and clear; start iterates it without clearing it, so names
     * stay here until clearPendingPackages.
     */
    private final Vector<String> pendingPackages = new Vector<String>();

    /**
     * Holds the application context weakly; start and stop do nothing with the receiver once it
     * has been collected.
     */
    private final WeakReference<Context> contextRef;
    private volatile AppInstallationScanThread scanThread;

    /**
     * Read by the scan thread before each application scan, so a new value applies from the next
     * scan on.
     */
    private volatile int protectionTime;

    private static volatile AppPolicyManager instance;
    private static final byte[] encodedBases = {
            0x10, 0x33, 0x52, (byte) 0x9e, (byte) 0xea, (byte) 0xf9, 0x0a, (byte) 0xeb,
            (byte) 0xf7, (byte) 0xfa, (byte) 0xfe, (byte) 0xee, (byte) 0xfe, (byte) 0xf6, 0x00, (byte) 0xf4,
            0x09, (byte) 0xfb, (byte) 0xec, (byte) 0xf9, 0x02, (byte) 0xfa, (byte) 0xfe, (byte) 0xe8,
            0x08, (byte) 0xf7, (byte) 0xf1, 0x03, (byte) 0xf3, (byte) 0xfb, (byte) 0xeb, 0x3e,
            (byte) 0xc3, (byte) 0xfc, (byte) 0xe6
    };
    private static int seed = 128;

    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int ptr, int index, int len) {
        byte[] bytes = new byte[11 + len * 11];
        byte[] table = encodedBases;
        int decoded = 97 + (ptr * 20);
        int tableIndex = 4 + (index * 10);
        int stepCount = 0;
        boolean decode = true;
        int decodedByte = 0;
        while (true) {
            if (decode) {
                bytes[stepCount++] = (byte) decoded;
                if (stepCount == bytes.length) {
                    return new String(bytes, 0);
                }
                decodedByte = decoded;
                decoded = table[tableIndex];
                decode = false;
            } else {
                tableIndex++;
                decoded = decodedByte - decoded - 7;
                decode = true;
            }
        }
    }
    /**
     * Places the list file in a subfolder of NorsaVia.getPathToBases(), creating the folder if
     * absent; both names come from decodeString with keys read from the byte table.
     */
    private static File getStorageFile() {
        File pathToBases = NorsaVia.getPathToBases();
        byte folderKey = encodedBases[14];
        File folder = new File(pathToBases, decodeString(folderKey, folderKey, folderKey).intern());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        int fileKey = encodedBases[20] - 1;
        return new File(folder, decodeString(fileKey, fileKey, fileKey).intern());
    }

    /**
     * Double-checked locking on a volatile field; after the first call the ctx argument is
     * ignored.
     */
    public static AppPolicyManager getInstance(Context ctx) {
        if (null == instance) {
            synchronized (AppPolicyManager.class) {
                if (null == instance) {
                    instance = new AppPolicyManager(ctx);
                }
            }
        }
        return instance;
    }

    private AppPolicyManager(Context context) {
        // Storing the application context rather than the given one keeps an activity from being
        // held by the singleton.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        try {
            // Stored names are read, then the file is cleared and saved so each entry is loaded
            // only once; any failure is ignored and the manager keeps whatever was read before it.
            final JsonListStore<String> file = new JsonListStore<String>(getStorageFile(), 30, JsonListStore.stringConverter);
            pendingPackages.addAll(file.getItems());
            file.clearItems();
            file.save();
        } catch (Exception e) {
            // ignore
        }
    }

    public static boolean isCreated() {
        return null != instance;
    }

    public boolean isStarted() {
        return started;
    }

    public void start(AppInstallationMonitorListener listener, AppInstallationMonitorSuspiciousListener suspiciousListener,
            int protectionTime) {
        // Calling start while running stops and replaces the current thread, so listeners and
        // protection time can be changed this way.
        if (isStarted()) {
            stop();
        }

        final Context context = getContext();
        // With the context already collected, start returns and the manager stays not started.
        if (null == context) {
            return;
        }

        // The shared lock keeps stop and scanPackage from seeing scanThread while it is being
        // replaced.
        synchronized (lock) {
            this.protectionTime = protectionTime;
            scanThread = new AppInstallationScanThread(context, listener, suspiciousListener, this);
            scanThread.start();
            AppInstallationReceiver.register(context);
            started = true;
            for (String pkg : pendingPackages) {
                scanThread.enqueue(pkg);
            }
        }
    }

    public void stop() {
        if (!started) {
            return;
        }

        synchronized (lock) {
            try {
                // stopScanning wakes the thread and join waits for run to return; if join is
                // interrupted the fields are still cleared.
                scanThread.stopScanning();
                scanThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
            started = false;
            scanThread = null;
            final Context context = getContext();
            if (null != context) {
                AppInstallationReceiver.unregister(context);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    public static void submitPackage(ApplicationInfo appInfo) {
        // A started manager hands the package straight to the thread; a stopped one keeps the name
        // in memory; with no manager the name is written to the list file for the next constructor
        // to load.
        if (isCreated()) {
            if (instance.isStarted()) {
                instance.scanThread.enqueue(appInfo);
            } else {
                instance.pendingPackages.add(appInfo.packageName);
            }
        } else {
            try {
                final JsonListStore<String> file = new JsonListStore<String>(getStorageFile(),
                        30, JsonListStore.stringConverter);
                file.add(appInfo.packageName);
                file.save();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Returns 3 without scanning when the manager is not started; otherwise blocks until the
     * thread reports a result or stopScanning aborts the waiter, which yields 6.
     */
    public int scanPackage(ApplicationInfo appInfo) {
        PackageScanResultWaiter resultWaiter;
        synchronized (lock) {
            if (!isStarted()) {
                return 3;
            }

            resultWaiter = new PackageScanResultWaiter(appInfo.packageName);

            // The callback is set before the package is queued, so its result cannot arrive before
            // anything is listening.
            scanThread.setResultCallback(resultWaiter);
            scanThread.enqueue(appInfo);
        }

        // Waiting happens outside the lock, so stop can still take the lock and abort this waiter.
        final int result = resultWaiter.awaitResult();

        if(scanThread != null)
            scanThread.setResultCallback(null);

        return result;
    }

    public List<String> getPendingPackages() {
        return pendingPackages;
    }

    public void clearPendingPackages() {
        pendingPackages.clear();
    }

    public void setProtectionTime(int time) {
        protectionTime = time;
    }

    public int getProtectionTime() {
        return protectionTime;
    }

    private Context getContext() {
        return contextRef.get();
    }
}
