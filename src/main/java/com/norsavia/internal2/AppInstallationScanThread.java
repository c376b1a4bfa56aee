/*
 * Scans installed applications one at a time on a single background thread and passes the
 * scanner's callbacks on to the installation monitor listeners. Callers pass ApplicationInfo
 * objects or package names to enqueue, which adds them to a concurrent queue and notifies this
 * object. run drains the queue, brackets each batch with onMonitorStart(1) and onMonitorStop(1) on
 * the global monitoring listener, then waits. While an application is scanned, this thread object
 * receives the scanner's onScanEvent calls, and an optional ScanResultCallback set from outside
 * also gets the per-package outcome. stopScanning ends the loop and aborts any pending callback.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norsavia.antivirus.AntivirusInstance;
import com.norsavia.antivirus.MonitoringListener;
import com.norsavia.antivirus.Scanner;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ScannerSuspiciousEventListener;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.appmonitor.AppInstallationMonitorListener;
import com.norsavia.antivirus.appmonitor.AppInstallationMonitorSuspiciousListener;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class AppInstallationScanThread extends Thread implements ScannerEventListener, ScannerSuspiciousEventListener {

    /**
     * On-access scanner taken from the global antivirus instance, used for every application this
     * thread scans.
     */
    private final Scanner scanner;

    private final AppInstallationMonitorListener listener;
    private final AppInstallationMonitorSuspiciousListener suspiciousListener;
    /**
     * Held weakly, so when the manager has been collected each scan runs with a protection time of
     * 0.
     */
    private final WeakReference<AppPolicyManager> policyRef;
    private final Context context;
    /**
     * Filled by enqueue callers and drained by run; ConcurrentLinkedQueue lets add and poll run
     * without holding the monitor lock.
     */
    private final Queue<ApplicationInfo> queue = new ConcurrentLinkedQueue<ApplicationInfo>();
    private volatile boolean stopped;
    /**
     * Set and cleared by AppPolicyManager.scanPackage; volatile because it is written on the
     * caller's thread and read on this thread inside scan events.
     */
    private volatile ScanResultCallback resultCallback;
    /**
     * Reset to 0 before each application scan and set to 1 by the first type-1 event, so later
     * type-0 events in the same scan are not reported.
     */
    private int threatFound;

    AppInstallationScanThread(Context context, AppInstallationMonitorListener listener,
                              AppInstallationMonitorSuspiciousListener suspiciousListener, AppPolicyManager policyManager) {
        this.context = context;
        scanner = ((AntivirusImpl)(AntivirusInstance.getInstance())).createOnAccessScanner();
        this.listener = listener;
        this.suspiciousListener = suspiciousListener;
        this.policyRef = new WeakReference<AppPolicyManager>(policyManager);
        this.threatFound = 0;
    }

    @Override
    public void run() {
        while (!stopped) {
            ApplicationInfo ai;
            // Limits each batch to one start/stop pair: three queued apps give one
            // onMonitorStart(1), three scans, then one onMonitorStop(1).
            boolean started = false;
            while (!stopped && ((ai = queue.poll()) != null)) {
                if (!started) {
                    final MonitoringListener monitoringListener = AntivirusInstance.getInstance().getMonitoringListener();
                    if (monitoringListener != null) {
                        monitoringListener.onMonitorStart(1);
                    }
                    started = true;
                }
                scanApplication(ai);
            }
            if (started) {
                final MonitoringListener monitoringListener = AntivirusInstance.getInstance().getMonitoringListener();
                if (monitoringListener != null) {
                    monitoringListener.onMonitorStop(1);
                }
            }
            // Rechecks stopped and emptiness under the same lock that enqueue and stopScanning
            // notify on. An item added after the poll loop keeps the thread from waiting, and a
            // notify sent later can only arrive once wait has released the lock, so no wake-up is
            // lost; an interrupt just goes round the loop again.
            if (!stopped) {
                synchronized (this) {
                    try {
                        if (!stopped && queue.isEmpty()) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    void stopScanning() {
        // The flag is set before the callback is aborted so scan events arriving afterward return
        // early, and the notify wakes a waiting run so it sees the flag and returns.
        stopped = true;
        if (resultCallback != null) {
            resultCallback.onAborted();
        }
        synchronized (this) {
            notify();
        }
    }

    void enqueue(ApplicationInfo ai) {
        // After stopScanning, new items are dropped rather than queued.
        if (!stopped) {
            queue.add(ai);
            synchronized (this) {
                notify();
            }
        }
    }

    void enqueue(String packageName) {
        // A package that the package manager cannot find yields null, and nothing is queued.
        final ApplicationInfo appInfo = findApplicationInfo(packageName);
        if (null != appInfo) {
            enqueue(appInfo);
        }
    }

    @Override
    public int onScanEvent(int eventType, int eventId, ThreatInfo info, ThreatType threatType) {

        // After a stop, every event returns 2 without reaching any listener.
        if (stopped) {
            return 2;
        }

        int result = 0;

        // For a type-1 event the scanner gets 2 back only when the listener returns true; the
        // result callback always gets 1 and threatFound latches for the rest of this scan.
        if (1 == eventType) {
            if (null != listener && listener.onVirusDetected(info, threatType)) {
                result = 2;
            }
            if (null != resultCallback) {
                resultCallback.onScanResult(info, 1);
            }
            threatFound = 1;
        }
        else if (0 == eventType && 0 == threatFound) {
            if (listener instanceof CleanFileListener) {
                ((CleanFileListener)listener).onFileClean(info, threatType);
            }
            if (null != resultCallback) {
                resultCallback.onScanResult(info, 0);
            }
        }

        return result;
    }

    @Override
    public void onScanEvent(ThreatInfo info, SuspiciousThreatType threatType) {
        if (stopped) {
            return;
        }

        if (suspiciousListener != null) {
            suspiciousListener.onSuspiciousDetected(info, threatType);
        }
    }

    private ApplicationInfo findApplicationInfo(String packageName) {
        try {
            // GET_META_DATA asks for the metadata bundle as well; NameNotFoundException becomes
            // null for the caller.
            return context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void scanApplication(ApplicationInfo ai) {
        // This object is passed as the suspicious-event receiver only when a suspicious listener
        // exists, so the scanner gets null otherwise.
        final boolean withSuspiciousEvent = null != suspiciousListener;
        int protectionTime = 0;
        final AppPolicyManager policy = policyRef.get();
        if (policy != null) {
            protectionTime = policy.getProtectionTime();
        }

        // Cleared here because threatFound is shared across scans and would otherwise suppress
        // type-0 events for the next application.
        threatFound = 0;

        scanner.scanInstalledApplication(ai, 2, this, withSuspiciousEvent ? this : null, true, protectionTime);
    }

    void setResultCallback(ScanResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
