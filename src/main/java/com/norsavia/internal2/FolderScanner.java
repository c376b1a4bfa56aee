/*
 * Provides one shared worker that scans files queued by any number of folder monitors with a
 * single on-access scanner. enqueue adds a path paired with its monitor and wakes the worker. run
 * scans each request whose file still exists, brackets each batch with onMonitorStart(2) and
 * onMonitorStop(2), and exits once the queue is empty and no monitor is registered; the next
 * register then starts a new thread. While a file is scanned, currentMonitor points at the
 * requesting monitor so the scanner's callbacks can reach its listeners, and removePending clears
 * that reference to cut a monitor off mid-scan.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.AntivirusInstance;
import com.norsavia.antivirus.MonitoringListener;
import com.norsavia.antivirus.Scanner;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ScannerSuspiciousEventListener;
import com.norsavia.antivirus.SuspiciousThreatType;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.foldermonitor.FolderMonitorListener;
import com.norsavia.antivirus.foldermonitor.FolderMonitorSuspiciousListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

final class FolderScanner implements ScannerEventListener, ScannerSuspiciousEventListener, Runnable {

    private static final String TAG = FolderScanner.class.getSimpleName();

    private static volatile FolderScanner instance;
    private final Scanner scanner;
    private final Queue<FolderScanRequest> queue = new ConcurrentLinkedQueue<FolderScanRequest>();
    /**
     * Weak keys let collected monitors drop out on their own; the value is unused, and every
     * access locks the map because WeakHashMap is not synchronized.
     */
    private final Map<FolderMonitorImpl, Object> monitors = new WeakHashMap<FolderMonitorImpl, Object>();
    /**
     * Written by the worker for each scan and cleared by removePending from other threads, so
     * callbacks reach only a monitor that is still wanted.
     */
    private volatile WeakReference<FolderMonitorImpl> currentMonitor;
    private volatile Thread worker;

    private volatile int threatFound;

    static FolderScanner getInstance() {
        if (null == instance) {
            synchronized (FolderScanner.class) {
                if (null == instance) {
                    instance = new FolderScanner();
                }
            }
        }
        return instance;
    }

    private FolderScanner() {
        scanner = ((AntivirusImpl)(AntivirusInstance.getInstance())).createOnAccessScanner();
    }

    /**
     * Synchronized on this, like run's exit check: either the worker sees the new monitor and
     * keeps waiting, or it has already set worker to null and a new thread starts here.
     */
    synchronized void register(FolderMonitorImpl monitor) {
        synchronized (monitors) {
            monitors.put(monitor, this);
        }
        if (null == worker) {
            worker = new Thread(this);
            worker.start();
        }
    }

    void unregister(FolderMonitorImpl monitor) {
        synchronized (monitors) {
            monitors.remove(monitor);
        }
        removePending(monitor);
    }

    synchronized void enqueue(String filePath, FolderMonitorImpl monitorImpl) {
        queue.add(new FolderScanRequest(filePath, monitorImpl));
        notify();
    }

    /**
     * Also drops requests whose monitor has already been collected.
     */
    void removePending(FolderMonitorImpl monitor) {
        final Iterator<FolderScanRequest> it = queue.iterator();
        while (it.hasNext()) {
            FolderScanRequest pair = it.next();
            FolderMonitorImpl current = pair.monitorRef.get();
            if (null == current || current == monitor) {
                it.remove();
            }
        }

        // Copies the volatile field first because the worker may replace it; clearing the
        // reference makes callbacks for the file now being scanned find null and skip the
        // listeners.
        final WeakReference<FolderMonitorImpl> ref = currentMonitor;
        if (null != ref) {
            final FolderMonitorImpl current = ref.get();
            if (current == monitor) {
                ref.clear();
            }
        }
    }

    @Override
    public void run() {
        while(true) {
            FolderScanRequest pair;
            boolean started = false;
            while ((pair = queue.poll()) != null) {
                final File scanObject = new File(pair.path);
                if (!started) {
                    final MonitoringListener monitoringListener = AntivirusInstance.getInstance().getMonitoringListener();
                    if (monitoringListener != null) {
                        monitoringListener.onMonitorStart(2);
                    }
                    started = true;
                }
                // Files deleted after being queued are skipped, though they still count toward
                // starting the batch.
                if (scanObject.exists()) {
                    scanEntry(pair);
                }
            }
            if (started) {
                final MonitoringListener monitoringListener = AntivirusInstance.getInstance().getMonitoringListener();
                if (monitoringListener != null) {
                    monitoringListener.onMonitorStop(2);
                }
            }
            synchronized (this) {
                // The worker exits only when both the queue and the monitor map are empty, and
                // clearing worker under this lock lets register start a fresh one.
                while (queue.isEmpty()) {
                    synchronized (monitors) {
                        if (monitors.isEmpty()) {
                            worker = null;
                            return;
                        }
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    private void scanEntry(FolderScanRequest pair) {
        // Published before scanning so the callbacks, which run during scanFile, can find the
        // requesting monitor.
        currentMonitor = pair.monitorRef;
        final FolderMonitorImpl monitor = currentMonitor.get();
        boolean scan = false;
        boolean withSuspiciousEvent = false;
        int scanFlags = 0;
        int cureAction = 0;
        // Requests are skipped if the monitor has been collected, the path is null, or the path is
        // now a directory.
        if (null != monitor && null != pair.path) {
            File folder = new File(pair.path);
            if (!folder.isDirectory()) {
                withSuspiciousEvent = null != monitor.getSuspiciousListener();
                scanFlags = monitor.getScanFlags();
                cureAction = monitor.getCureAction();
                scan = true;
            }
        }

        if (scan) {
            // Cleared per file so a detection in the previous file does not suppress type-0 events
            // for this one.
            threatFound = 0;

            try {
                // An IllegalArgumentException from the scanner skips this file only; the worker
                // moves on to the next request.
                scanner.scanFile(pair.path, scanFlags, cureAction, this, withSuspiciousEvent ? FolderScanner.this : null, true);
            }
            catch (IllegalArgumentException e) {
                // ignore
            }
        }
        currentMonitor = null;
    }

    @Override
    public void onScanEvent(ThreatInfo info, SuspiciousThreatType threatType) {
        final FolderMonitorImpl monitor = currentMonitor.get();
        if (null != monitor) {
            final FolderMonitorSuspiciousListener suspiciousListener = monitor.getSuspiciousListener();
            if (null != suspiciousListener) {
                suspiciousListener.onSuspiciousDetected(info, threatType);
            }
        }
    }

    @Override
    public int onScanEvent(int eventType, int eventId, ThreatInfo info, ThreatType threatType) {
        int result = 0;

        // The scanner gets 2 back only if the monitor is still present and its listener returns
        // true; threatFound latches either way.
        if (1 == eventType) {
            final FolderMonitorImpl monitor = currentMonitor.get();
            if (null != monitor) {
                final FolderMonitorListener listener = monitor.getListener();
                if (null != listener && listener.onVirusDetected(info, threatType)) {
                    result = 2;
                }
            }

            threatFound = 1;
        }
        else if (0 == eventType && 0 == threatFound) {
            final FolderMonitorImpl monitor = currentMonitor.get();
            if (null != monitor) {
                final FolderMonitorListener listener = monitor.getListener();
                if (listener instanceof CleanFileListener) {
                    ((CleanFileListener)listener).onFileClean(info, threatType);
                }
            }
        }

        return result;
    }
}
