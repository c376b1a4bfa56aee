/*
 * Implements the scanner service on top of an AvObjectScanner. Each scan request (file, folder,
 * memory, URL or installed application) is checked and then passed to runScan. runScan takes a
 * single ReentrantLock, configures the object scanner and dispatches on ScanObjectType. While a
 * scan runs, the caller's listener sits in a field so that onScanEvent, the ScanEventCallback this
 * class implements, can translate the events it receives through two lookup tables and pass them
 * on. For URL scans it also categorises the URL, and for embedded packages it runs emulator
 * passes. Pause, resume and stop reach the scanning thread through a monitor object and volatile
 * flags, and the scan's result code decides between a normal return, a per-thread error
 * description and a ScannerRuntimeException.
 */
package com.norsavia.antivirus.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlChecker;
import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.norsavia.antivirus.AntivirusInstance;
import com.norsavia.antivirus.Scanner;
import com.norsavia.antivirus.ScannerConstants;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ScannerSuspiciousEventListener;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.UrlScanParams;
import com.norsavia.internal2.AntivirusImpl;
import com.norsavia.internal2.DatabaseOpener;
import com.norsavia.internal2.FilteringScanListener;
import com.norsavia.internal2.ExclusionMerger;
import com.norsavia.internal2.SuspiciousEventDispatcher;
import com.norsavia.internal2.HttpScanParams;
import com.norsavia.internal2.MalwareVerdict;
import com.norsavia.internal2.ScanCompleteNotifier;
import com.norsavia.internal2.ScanEventCallback;
import com.norsavia.internal2.OpenOptions;
import com.norsavia.internal2.StatisticsSender;
import com.norsavia.internal2.ThreatCaptureListener;
import com.norsavia.internal2.ThreatRecord;
import com.norsavia.internal2.UrlPhishingReporter;
import com.norsavia.internal2.VerdictReader;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ScannerImpl implements Scanner, ScanEventCallback {

    private static final String LOG_TAG = ScannerImpl.class.getSimpleName();
    /**
     * Twenty seconds in milliseconds (20000). It is exposed only through getScanTimeout.
     */
    private static final int scanTimeoutMs = (int) TimeUnit.SECONDS.toMillis(20L);

    /**
     * Built in the constructor from the app-private directory plus a table string. It is handed to
     * stream scans together with filesDirPath.
     */
    private final String tempDirPath;
    private final String filesDirPath;
    /**
     * Guards paused. resumeScan and stopScan notify on it, and a thread paused in
     * scanInstalledApplication waits on it.
     */
    private final Object pauseMonitor = new Object();
    private final AvObjectScanner objectScanner;
    private final Signature[] signatures;
    /**
     * One lock shared by every scan. isScanInProgress reports whether any thread holds it. Because
     * it is reentrant, scanInstalledApplication can call runScan while already holding it.
     */
    private final ReentrantLock scanLock;
    private final Context context;
    private final UrlChecker urlChecker;
    /**
     * Volatile because pause, resume and stop run on threads other than the scan. Writes to it
     * happen under pauseMonitor.
     */
    private volatile boolean paused;
    /**
     * Per-thread description of a scan that ended with result -151. runScan clears it at every
     * start, so it only describes the calling thread's most recent scan.
     */
    private final ThreadLocal<String> lastErrorInfo = new ThreadLocal<String>();
    /**
     * True only while runEmulatorScan is running, so stopScan on another thread knows to stop the
     * emulator.
     */
    private volatile boolean emulatorScanRunning;
    /**
     * Listener of the scan in progress. runScan sets it before scanning and nulls it afterwards,
     * and onScanEvent reads it.
     */
    private ScannerEventListener eventListener;
    /**
     * Flags and type of the current scan. onScanEvent reuses them when it starts an emulator pass
     * for an embedded package.
     */
    private int scanFlags;
    private int scanMode;
    /**
     * Only used for URL-origin events: event 1 sets it, event 0xd clears it, and while it is set,
     * event 0 skips the URL lookup.
     */
    private boolean urlScanBlocked;
    /**
     * Created per scan only when a suspicious listener is supplied, and nulled after each scan
     * that returns a code.
     */
    private SuspiciousEventDispatcher suspiciousNotifier;

    public ScannerImpl(Context context, DatabaseOpener engineLoader, String udsDirectory, String asdDirectory,
                       OpenOptions defaultSettings, Signature[] signatures, AvObjectScanner.ScannerType builtinScannerType) {
        this.scanLock = new ReentrantLock();
        // pickScanDirectory returns null when no directory could be found or created, and then
        // udsDirectory doubles as the scan directory.
        String string = pickScanDirectory(context);
        if (string == null) {
            string = udsDirectory;
        }
        this.objectScanner = AvObjectScanner.create(engineLoader, udsDirectory, string, asdDirectory, defaultSettings,
                builtinScannerType);
        StringBuilder builder = new StringBuilder().append(context.getDir("", 0).getAbsolutePath())
                .append(File.separatorChar);
        byte tempDirKey = encryptedStrings[135];
        // The temp path is the app-private directory, a path separator, and a table string decoded
        // with the same value as both length and base.
        this.tempDirPath = builder.append(decodeEncryptedString(tempDirKey, tempDirKey, -encryptedStrings[250]))
                .toString();
        this.filesDirPath = context.getDir("", 0).getAbsolutePath();
        this.context = context;
        this.signatures = signatures;
        // The phishing reporter is attached to the URL checker only when a KfpStatisticPluginImpl
        // instance is found. Otherwise the two-argument constructor is used.
        KfpStatisticPluginImpl kfpPlugin = KfpStatisticPluginImpl.findInstance();
        if (kfpPlugin != null) {
            this.urlChecker = new UrlChecker(StatisticsSender.getInstance(context), ServiceLocator.getInstance().getHandle(),
                    new UrlPhishingReporter(kfpPlugin));
        } else {
            this.urlChecker = new UrlChecker(StatisticsSender.getInstance(context), ServiceLocator.getInstance().getHandle());
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Only valid while the scan lock is held and the scanner isn't already paused; either
     * violation throws IllegalStateException. The object scanner is switched and the flag set
     * inside pauseMonitor, so resumeScan and stopScan see both changes together.
     */
    @Override
    public void pauseScan() {
        if (!isScanInProgress()) {
            throw new IllegalStateException(decodeEncryptedString(encryptedStrings[264], -encryptedStrings[17], 145));
        }
        synchronized (pauseMonitor) {
            if (paused) {
                byte length = encryptedStrings[289];
                int base = -encryptedStrings[17];
                throw new IllegalStateException(decodeEncryptedString(length, base, base | 0x9a));
            }
            objectScanner.setEnabled(true);
            paused = true;
        }
    }

    /**
     * Mirror of pauseScan: it requires a running, paused scan, and notify wakes a single thread
     * waiting on pauseMonitor.
     */
    @Override
    public void resumeScan() {
        if (!isScanInProgress()) {
            throw new IllegalStateException(decodeEncryptedString(encryptedStrings[264], -encryptedStrings[17], 145));
        }
        synchronized (pauseMonitor) {
            if (!paused) {
                throw new IllegalStateException(decodeEncryptedString(encryptedStrings[385], -encryptedStrings[17],
                        encryptedStrings[385]));
            }
            objectScanner.setEnabled(false);
            paused = false;
            pauseMonitor.notify();
        }
    }

    /**
     * Answers from objectScanner.isDetected, not from the file system. scanInstalledApplication
     * uses it to choose between Folder and File.
     */
    @Override
    public boolean isDirectory(String path) {
        return objectScanner.isDetected(path);
    }

    /**
     * A null path throws IllegalArgumentException. pathPatterns must be non-null because
     * Arrays.asList dereferences it. The patterns are copied into a Vector, and the query runs
     * while holding the objectScanner monitor.
     */
    @Override
    public int getFilesCount(String path, String[] pathPatterns) {
        if (path != null) {
            Vector<String> asVectorList = new Vector<String>(Arrays.asList(pathPatterns));
            synchronized (objectScanner) {
                return objectScanner.queryStrings(path, asVectorList);
            }
        }
        throw new IllegalArgumentException(decodeEncryptedString(encryptedStrings[264] + 1, encryptedStrings[6], 498));
    }

    /**
     * Overload with no suspicious listener.
     */
    @Override
    public void scanFile(String path, int scanSettingsFlags, int scanType,
                         ScannerEventListener eventListener, boolean synchronous) {
        scanFile(path, scanSettingsFlags, scanType, eventListener, null, synchronous);
    }

    @Override
    public void scanFile(String path, int scanSettingsFlags, int scanType,
                         ScannerEventListener eventListener,
                         ScannerSuspiciousEventListener suspiciousEventListener,
                         boolean synchronous) {
        // Rejects a directory before any lock is taken. A path that doesn't exist passes this
        // check because File.isDirectory is false for it.
        validateScanPath(ScanObjectType.File, path);
        runScan(path, null, eventListener, suspiciousEventListener, null,
                scanSettingsFlags, scanType, ScanObjectType.File, synchronous, false,
                new VerdictReader(this, scanSettingsFlags, ScanOrigin.File));
    }

    @Override
    public void scanMemory(InputStream stream, int flags, ScannerEventListener eventListener, boolean synchronous) {
        scanMemory(stream, flags, eventListener, null, synchronous);
    }

    @Override
    public void scanMemory(InputStream stream, int flags, ScannerEventListener eventListener, ScannerSuspiciousEventListener suspiciousEventListener, boolean synchronous) {
        // A fixed table string is passed as the stream's object name. Origin is Memory and
        // extensions are not lowercased.
        scanStream(decodeEncryptedString(encryptedStrings[131], encryptedStrings[4], 261), stream, flags, eventListener,
                suspiciousEventListener, synchronous, false, ScanOrigin.Memory);
    }

    @Override
    public void scanUrl(URL url, int flags, ScannerEventListener eventListener, boolean synchronous)
            throws IOException, URISyntaxException {
        scanUrl(url, new HttpScanParams(this), flags, eventListener, synchronous);
    }

    /**
     * Fetches the URL with a GET and scans the response body as a stream. IllegalArgumentException
     * or IllegalStateException from execute becomes URISyntaxException. A missing entity or any
     * status other than 200 becomes IOException. All of this happens before the scan lock is
     * taken.
     */
    @Override
    public void scanUrl(URL url, UrlScanParams params, int flags, ScannerEventListener eventListener,
                        boolean synchronous) throws IOException, URISyntaxException {
        URI uri = new URI(url.toString());
        HttpClient client = new DefaultHttpClient(params.getHttpParams());
        HttpResponse response;
        try {
            response = client.execute(new HttpGet(uri));
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new URISyntaxException(url.toExternalForm(), e.getMessage());
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new IOException();
        }
        checkStatusCode(response.getStatusLine().getStatusCode());
        InputStream content = entity.getContent();
        // URL streams are scanned with lowerCaseExt true and origin Url, which switches on the URL
        // handling in onScanEvent.
        scanStream(url.toString(), content, flags, eventListener, null, synchronous, true, ScanOrigin.Url);
    }

    /**
     * Stream scans always use scan type 2, one of the two values isValidScanType accepts, and pass
     * no exclusions.
     */
    private void scanStream(String path, InputStream stream, int flags, ScannerEventListener eventListener,
                            ScannerSuspiciousEventListener suspiciousEventListener, boolean synchronous, boolean lowerCaseExt,
                            ScanOrigin origin) {
        runScan(path, stream, eventListener, suspiciousEventListener, null, flags,
                2, ScanObjectType.Stream, synchronous, lowerCaseExt, new VerdictReader(this, flags, origin));
    }

    // Only HTTP 200 responses are scanned
    private void checkStatusCode(int statusCode) throws IOException {
        if (statusCode != 200) {
            throw new IOException(decodeEncryptedString(encryptedStrings[373], -encryptedStrings[17],
                    -encryptedStrings[338]) + statusCode);
        }
    }

    /**
     * Overload without a suspicious listener.
     */
    @Override
    public void scanFolder(String path, int scanSettingsFlags, int scanType, ScannerEventListener eventListener,
                           String[] excludeMasks, boolean synchronous) {
        scanFolder(path, scanSettingsFlags, scanType, eventListener, null, excludeMasks, synchronous);
    }

    @Override
    public void scanFolder(String path, int flags, int scanType,
                           ScannerEventListener eventListener,
                           ScannerSuspiciousEventListener suspiciousEventListener,
                           String[] excludeExts,
                           boolean synchronous) {
        // A path that isn't a directory, including a missing one, throws here.
        validateScanPath(ScanObjectType.Folder, path);
        runScan(path, null, eventListener, suspiciousEventListener, excludeExts,
                flags, scanType, ScanObjectType.Folder, synchronous, false, new VerdictReader(this, flags, ScanOrigin.Folder));
    }

    /**
     * Defaults the flags to 512, to which the full overload adds SCAN_MODE_ARCHIVED.
     */
    @Override
    public void scanInstalledApplication(ApplicationInfo applicationInfo, int scanType, ScannerEventListener eventListener, boolean synchronous) {
        scanInstalledApplication(applicationInfo, scanType, eventListener, null, synchronous, 512);
    }

    @Override
    public void scanInstalledApplication(ApplicationInfo applicationInfo, int scanType,
                                         ScannerEventListener eventListener,
                                         ScannerSuspiciousEventListener suspiciousEventListener,
                                         boolean synchronous) {
        scanInstalledApplication(applicationInfo, scanType, eventListener, suspiciousEventListener, synchronous, 512);
    }

    @Override
    public void scanInstalledApplication(ApplicationInfo applicationInfo, int scanType,
                                         ScannerEventListener eventListener,
                                         ScannerSuspiciousEventListener suspiciousEventListener,
                                         boolean synchronous, boolean lowerCaseExt) {
        scanInstalledApplication(applicationInfo, scanType, eventListener, suspiciousEventListener, synchronous, 512);
    }

    /**
     * Runs up to three passes (the package source path, the native library directory and an
     * emulator pass) under one hold of the scan lock. All three share one FilteringScanListener,
     * so later passes can see what earlier ones reported. Holding the lock across them keeps
     * another thread's scan from starting in between, and the nested runScan calls re-enter it.
     */
    @Override
    public void scanInstalledApplication(ApplicationInfo applicationInfo, int scanType,
                                         ScannerEventListener eventListener,
                                         ScannerSuspiciousEventListener suspiciousEventListener,
                                         boolean synchronous, int flags) {
        FilteringScanListener listener = new FilteringScanListener(eventListener);
        // Archived scanning is always added to the caller's flags. Suspicious detection is added
        // only when a suspicious listener exists.
        int scanSettingsFlags = ScannerConstants.SCAN_MODE_ARCHIVED | flags;
        if (suspiciousEventListener != null) {
            scanSettingsFlags = scanSettingsFlags | ScannerConstants.SCAN_MODE_DETECT_SUSPICIOUS;
        }
        VerdictReader verdictReader = new VerdictReader(this, applicationInfo.packageName, scanSettingsFlags, ScanOrigin.InstalledApplication);
        // Synchronous callers wait for the lock. Others fail at once with IllegalStateException
        // when another thread holds it.
        if (synchronous) {
            this.scanLock.lock();
        } else if (!scanLock.tryLock()) {
            throw new IllegalStateException(decodeEncryptedString(encryptedStrings[6], encryptedStrings[0] + 1, 274));
        }
        try {
            // Flag 0x4000 requests the emulator pass, which is run separately below
            runScan(applicationInfo.publicSourceDir, null, listener,
                    suspiciousEventListener, null, (scanSettingsFlags & ~ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED),
                    scanType, isDirectory(applicationInfo.publicSourceDir) ? ScanObjectType.Folder : ScanObjectType.File,
                    synchronous, false, verdictReader);
            // Later passes are skipped when the listener asked to stop or already reported the
            // source path itself.
            if (!listener.isStopRequested() && !listener.isReported(applicationInfo.publicSourceDir)) {
                // The native library pass runs only when the directory is set, exists and is
                // readable, and no threat has been seen yet.
                if (applicationInfo.nativeLibraryDir != null && !listener.isThreatSeen()) {
                    File nativeLibraryDir = new File(applicationInfo.nativeLibraryDir);
                    if (nativeLibraryDir.exists() && nativeLibraryDir.canRead()) {
                        runScan(applicationInfo.nativeLibraryDir, null, listener, suspiciousEventListener, null,
                                (scanSettingsFlags & ~ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED), scanType, ScanObjectType.Folder,
                                synchronous, false, verdictReader);
                    }
                }
                // Tests the caller's original flags, because the deep-scan bit was cleared from
                // the flags passed to runScan.
                if ((flags & ScannerConstants.SCAN_MODE_DEEP_SCAN_ENABLED) != 0 && !listener.isThreatSeen()) {
                    runEmulatorScan(applicationInfo.packageName, null, listener, null, flags, scanType);
                }
                // Holding the scan lock, this blocks until resumeScan or stopScan clears the flag
                // and notifies. An interrupt does not end the wait.
                if (this.paused) {
                    synchronized (this.pauseMonitor) {
                        while (this.paused) {
                            try {
                                this.pauseMonitor.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            }
        } finally {
            this.scanLock.unlock();
        }
    }

    /**
     * Checks only the directory-or-not distinction. Folder needs an existing directory, File needs
     * anything that isn't one, and Stream is not checked. new File(path) throws
     * NullPointerException for a null path before the switch is reached.
     */
    private void validateScanPath(ScanObjectType objectType, String path) {
        File pathObj = new File(path);
        switch (objectType) {
            case Folder:
                if (!pathObj.isDirectory()) {
                    byte prefixLength = encryptedStrings[131];
                    byte prefixBase = encryptedStrings[18];
                    throw new IllegalArgumentException(new StringBuilder()
                            .append(decodeEncryptedString(prefixLength, prefixBase, prefixBase | 0x10c)).append(path)
                            .append(decodeEncryptedString(encryptedStrings[252], encryptedStrings[232], 161))
                            .toString());
                }
                break;
            case File:
                if (pathObj.isDirectory()) {
                    byte prefixLength = encryptedStrings[131];
                    byte prefixBase = encryptedStrings[18];
                    throw new IllegalArgumentException(new StringBuilder()
                            .append(decodeEncryptedString(prefixLength, prefixBase, prefixBase | 0x10c)).append(path)
                            .append(decodeEncryptedString(encryptedStrings[16], encryptedStrings[232], 200))
                            .toString());
                }
                break;
            case Stream:
                return;
            default:
                throw new IllegalStateException(decodeEncryptedString(encryptedStrings[385], encryptedStrings[165],
                        -encryptedStrings[43]) + objectType.toString());
        }
    }

    /**
     * True while any thread holds the scan lock, not only the caller.
     */
    @Override
    public boolean isScanInProgress() {
        return scanLock.isLocked();
    }

    /**
     * Clears the pause under the monitor and wakes every waiter, so a scan paused in
     * scanInstalledApplication can go on to its end. It then releases the object scanner and stops
     * the emulator if a pass is running. It does not require a scan to be in progress.
     */
    @Override
    public void stopScan() {
        synchronized (pauseMonitor) {
            paused = false;
            pauseMonitor.notifyAll();
        }
        objectScanner.release();
        if (emulatorScanRunning) {
            EmulatorManager.getInstance().stop();
        }
    }

    // Per event type: {code reported to the listener, 1 if the listener's result must be remapped}
    private static final int[][] verdictTable = new int[][]{{0, 0}, {1, 1}, {2, 1}, {3, 1}, {-1, -1}, {5, 0},
            {-1, -1}, {-1, -1}, {-1, -1}, {9, 1}, {10, 1}};

    /**
     * Remaps a listener result code by index: 0 to 8 map to themselves, 9 to 11 are invalid (-1),
     * and 12 becomes 9. An index above 12 raises ArrayIndexOutOfBoundsException.
     */
    private static final int[] resultCodeMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1, 9};

    /**
     * Rows of verdictTable whose second column is 1 translate resultCode through resultCodeMap;
     * other rows pass it through. For example, event 2 with resultCode 12 yields 9, event 2 with
     * resultCode 10 logs and throws RuntimeException, and event 5 with resultCode 12 returns 12
     * unchanged. An event outside 0 to 10 raises ArrayIndexOutOfBoundsException.
     */
    private int resolveResultCode(int event, int resultCode) {
        int[] entry = verdictTable[event];
        if (entry[1] == 1) {
            int mapped = resultCodeMap[resultCode];
            if (mapped != -1) {
                return mapped;
            }
            Log.e(LOG_TAG, String.format(decodeEncryptedString(46, encryptedStrings[222], 123), event, resultCode));
            throw new RuntimeException(decodeEncryptedString(encryptedStrings[264], encryptedStrings[222], 256));
        }
        return resultCode;
    }

    /**
     * Event types 4, 6, 7 and 8 have code -1, so they are logged and throw RuntimeException. For
     * every other row of verdictTable, the first column equals the event number, so events 0 to 3,
     * 5, 9 and 10 come back unchanged.
     */
    private int lookupPrimaryCode(int eventType) {
        int code = verdictTable[eventType][0];
        if (code == -1) {
            Log.e(LOG_TAG, String.format(decodeEncryptedString(encryptedStrings[3], encryptedStrings[222], 234),
                    eventType));
            throw new RuntimeException(decodeEncryptedString(encryptedStrings[385], encryptedStrings[222], 417));
        }
        return code;
    }

    /**
     * Validates the listener, path and scan type, takes the scan lock, publishes the listener for
     * onScanEvent, runs one scan for the object type and interprets its code. The synchronous flag
     * only decides whether the lock is awaited or tried; the scan itself always runs on the
     * calling thread.
     */
    private void runScan(String path, InputStream stream, ScannerEventListener eventListener,
                         ScannerSuspiciousEventListener suspiciousEventListener, String[] excludeNames,
                         int scanSettingsFlags, int scanType, ScanObjectType objectType,
                         boolean synchronous, boolean lowerCaseExt, VerdictReader verdictReader) {
        // Cleared before validation, so a call that throws an argument error leaves no stale
        // description either.
        this.lastErrorInfo.set(null);
        if (eventListener == null) {
            throw new IllegalArgumentException(decodeEncryptedString(encryptedStrings[385], encryptedStrings[148],
                    -encryptedStrings[181]));
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(decodeEncryptedString(decodeOffset + 4, -encryptedStrings[250], 458));
        }
        if (!isValidScanType(scanType)) {
            throw new IllegalArgumentException(decodeEncryptedString(encryptedStrings[222], -encryptedStrings[43], 546));
        }
        if (synchronous) {
            this.scanLock.lock();
        } else if (!this.scanLock.tryLock()) {
            throw new IllegalStateException(decodeEncryptedString(encryptedStrings[6], encryptedStrings[0] + 1, 274));
        }
        try {
            // Engine readiness becomes the second configure argument, 1 or 0.
            boolean ready = ((AntivirusImpl) AntivirusInstance.getInstance()).isReady();
            this.eventListener = eventListener;
            // Without a suspicious listener the field is left as it is; it is nulled after the
            // scan returns its code.
            if (suspiciousEventListener != null) {
                this.suspiciousNotifier = new SuspiciousEventDispatcher(this.context, suspiciousEventListener, this.signatures);
            }
            this.objectScanner.configure(scanSettingsFlags, ready ? 1 : 0);
            this.scanFlags = scanSettingsFlags;
            this.scanMode = scanType;
            // -6 remains only if no case below runs, and the result switch then throws
            // ScannerRuntimeException(-6).
            int scanResult = -6;
            switch (objectType) {
                case Stream: {
                    scanResult = this.objectScanner.scanStream(stream, path, tempDirPath, filesDirPath, verdictReader,
                            lowerCaseExt);
                    break;
                }
                case File: {
                    scanResult = this.objectScanner.scanPath(path, scanType, verdictReader);
                    break;
                }
                case Folder: {
                    // Folder exclusions are combined with the folder path by ExclusionMerger
                    // before scanning.
                    String[] cleanedExcludes = ExclusionMerger.mergeExclusions(path, excludeNames);
                    scanResult = this.objectScanner.scanPaths(path, scanType, cleanedExcludes, verdictReader);
                    break;
                }
                default: {
                    break;
                }

            }
            // Cleared before the result is examined, so events arriving after this point see no
            // listener or dispatcher.
            this.eventListener = null;
            this.suspiciousNotifier = null;
            // Only a full success (0) triggers the bases update.
            if (scanResult == 0) {
                ScanCompleteNotifier.updateBases();
            }
            // Codes -21, -12, -3, 0 and 12 count as finished and return. -151 falls through to
            // record a diagnostic and then returns. Every other code throws
            // ScannerRuntimeException carrying that code.
            switch (scanResult) {
                case -21:
                case -12:
                case -3:
                case 0:
                case 12:
                    return;
                case -151: {
                    break;
                }
                default: {
                    throw new ScannerRuntimeException(scanResult);
                }

            }
            // Keep a description of the failed object for later diagnostics
            File file = new File(path);
            byte headerLength = encryptedStrings[364];
            byte headerBase = encryptedStrings[138];
            // The text joins table strings with the object type, the path, the path's exists,
            // isDirectory and isHidden results, the flags and the scan type. For a stream, the
            // File checks apply to the stream's name.
            this.lastErrorInfo.set(new StringBuilder().
                    append(decodeEncryptedString(headerLength, headerBase, headerBase | 0x1db)).
                    append(objectType).
                    append(decodeEncryptedString(encryptedStrings[148], encryptedStrings[99], 505)).append(path).
                    append(decodeEncryptedString(encryptedStrings[72], encryptedStrings[99],
                            encryptedStrings[138])).append(file.exists()).
                    append(decodeEncryptedString(encryptedStrings[80], encryptedStrings[99], 312))
                    .append(file.isDirectory()).
                    append(decodeEncryptedString(encryptedStrings[80], encryptedStrings[99], 283))
                    .append(file.isHidden()).
                    append(decodeEncryptedString(encryptedStrings[373], encryptedStrings[99], 516))
                    .append(scanSettingsFlags).
                    append(decodeEncryptedString(encryptedStrings[373], encryptedStrings[99], 396))
                    .append(scanType).
                    toString());
            return;
        } finally {
            // Each acquisition in this method is paired with this unlock, even when the scan
            // throws. Under scanInstalledApplication the outer hold remains until that method's
            // own unlock.
            this.scanLock.unlock();
        }
    }

    /**
     * The flag brackets the emulator call so stopScan can reach EmulatorManager while it runs. It
     * is reset in finally even if the scan throws.
     */
    private void runEmulatorScan(String path, String packageName, ScannerEventListener eventListener,
                                 ScannerEventListener redirectorListener, int scanSettingsFlags, int scanType) {
        emulatorScanRunning = true;
        try {
            EmulatorManager emulatorManager = EmulatorManager.getInstance();
            emulatorManager.scan(path, packageName, eventListener, redirectorListener, scanSettingsFlags, scanType);
        } finally {
            emulatorScanRunning = false;
        }

    }

    private boolean isValidScanType(int scanType) {
        // Only scan types 2 and 5 are accepted. Anything else is rejected in runScan before the
        // lock is taken.
        return scanType == 2 || scanType == 5;
    }

    // Picks the internal or non-removable external storage with the most free space
    @SuppressLint({"NewApi"})
    private static String pickScanDirectory(Context context) {
        // Starts from the internal files directory and its free space. A later candidate replaces
        // it only with strictly more free space.
        File candidate = context.getFilesDir();
        long bestSpace = 0;
        if (candidate != null) {
            bestSpace = candidate.getFreeSpace();
        }
        // On Lollipop and later, every external files directory is checked. Null entries, for
        // volumes that are unavailable, are skipped, and IllegalArgumentException from the
        // per-path storage checks just skips that entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] dirs;
            try {
                dirs = context.getExternalFilesDirs(null);
            } catch (NullPointerException e) {
                dirs = null;
            }
            if (dirs != null) {
                for (File f : dirs) {
                    if (f != null) {
                        try {
                            if (!Environment.isExternalStorageEmulated(f) && !Environment.isExternalStorageRemovable(f)) {
                                long freeSpace = f.getFreeSpace();
                                if (freeSpace > bestSpace) {
                                    bestSpace = freeSpace;
                                    candidate = f;
                                }
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb up to but not including Lollipop only offers the primary external volume
            // and the no-argument storage-state checks.
            File dir;
            try {
                dir = context.getExternalFilesDir(null);
            } catch (NullPointerException e2) {
                dir = null;
            }
            try {
                if (dir != null && !Environment.isExternalStorageEmulated() && !Environment.isExternalStorageRemovable()) {
                    long freeSpace = dir.getFreeSpace();
                    if (freeSpace > bestSpace) {
                        candidate = dir;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            // Before Honeycomb, the external storage root itself is compared.
            File extDir = Environment.getExternalStorageDirectory();
            if (extDir != null && extDir.getFreeSpace() > bestSpace) {
                candidate = extDir;
            }
        }
        // An empty path gives null. Otherwise one table string is added only when the path lacks a
        // trailing '/', then a second table string. The directory is made with mkdir, which
        // creates one level only. Any failure returns null, and the constructor then uses
        // udsDirectory.
        if (candidate != null) {
            String path = candidate.getAbsolutePath();
            if (path.isEmpty()) {
                return null;
            }
            char lastChar = path.charAt(path.length() - 1);
            boolean endsWithSlash = lastChar == '/';
            path = path + (endsWithSlash ? "" : decodeEncryptedString(encryptedStrings[138], encryptedStrings[25], 475))
                    + decodeEncryptedString(encryptedStrings[234], encryptedStrings[11], 298);
            File dir = new File(path);
            if (dir.exists() || dir.mkdir()) {
                return path;
            }
            return null;
        }
        return null;
    }

    /**
     * Called for events during a scan; the code of the returned ThreatRecord goes back to the
     * caller. Event 0xf on an object the package manager can parse as a package archive runs an
     * emulator pass on it and returns at once. Other events go to the suspicious dispatcher, then,
     * for URL scans, to URL categorisation, then through the lookup tables to the scan listener.
     * Events 0xc to 0xf skip the last step.
     */
    @Override
    public ThreatRecord onScanEvent(int eventType, int resultCode, MalwareVerdict verdict, ThreatType threatType, int scanSettingsFlags, ScanOrigin scanOrigin) {
        // Code 0 is returned unchanged for events 0xc, 0xd and 14, and for 0xf when the object is
        // not a package.
        ThreatRecord record = new ThreatRecord(0);
        String threatName = verdict.getObjectName();
        String objectPath = verdict.getFileFullPath();
        boolean packageVerified = false;
        // Packages found inside the scanned object are checked by the emulator
        if (eventType == 0xf && this.context.getPackageManager().getPackageArchiveInfo(objectPath, 0) != null) {
            ThreatCaptureListener listener = new ThreatCaptureListener(null);
            runEmulatorScan(objectPath, threatName, listener, this.eventListener, this.scanFlags, this.scanMode);
            if (listener.isDetected()) {
                // Code 8 marks a threat found by the emulator pass; no detection leaves code 0.
                record = new ThreatRecord(8, listener.getThreatInfo());
            }
            return record;
        }
        if (this.suspiciousNotifier != null) {
            this.suspiciousNotifier.dispatch(verdict, eventType, resultCode);
        }
        if (scanOrigin == ScanOrigin.Url) {
            switch (eventType) {
                case 1:
                    this.urlScanBlocked = true;
                    break;
                case 0xd:
                    this.urlScanBlocked = false;
                    break;
                case 0:
                    // While a block set by event 1 is active for the URL stream, event 0 does no
                    // URL lookup.
                    if (!this.urlScanBlocked) {
                        UrlInfo urlInfo = this.urlChecker.checkUrl(verdict.getFileFullPath(), UrlCheckerClientEnum.WebClient);
                        // Verdict 2 must carry the Malware or the Phishing category, checked in
                        // that order. Neither one throws RuntimeException.
                        if (urlInfo.mVerdict == 2) {
                            List<UrlCategory> categories = UrlCategory.getCategoriesByMask(urlInfo.mCategories);
                            ThreatType udsType;
                            if (categories.contains(UrlCategory.Malware)) {
                                udsType = ThreatType.UdsMalware;
                            } else if (categories.contains(UrlCategory.Phishing)) {
                                udsType = ThreatType.UdsPhishing;
                            } else {
                                throw new RuntimeException(decodeEncryptedString(encryptedStrings[268],
                                        encryptedStrings[165], 385));
                            }
                            // The URL threat is reported as event 1 with result 1. packageVerified
                            // records whether the listener answered non-zero, and in that case
                            // this answer wins over the table-based report below.
                            record = new ThreatRecord(this.eventListener.onScanEvent(1, 1, verdict, udsType));
                            packageVerified = record.code != 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Events 0xc to 0xf are never forwarded through the tables; verdictTable only has rows for
        // 0 to 10.
        if (eventType != 0xd && eventType != 0xc && eventType != 14 && eventType != 0xf) {
            if (this.eventListener != null) {
                int primaryCode = lookupPrimaryCode(eventType);
                int scanResult = resolveResultCode(eventType, resultCode);
                ThreatRecord listenerResult = new ThreatRecord(this.eventListener.onScanEvent(primaryCode, scanResult, verdict, threatType));
                if (!packageVerified) {
                    record = listenerResult;
                }
            }
            // Only codes 0, 1 and 2 are kept. Code 2 also resumes a paused scan, and any other
            // code is reset to 0.
            switch (record.code) {
                case 0:
                case 1:
                    break;
                case 2:
                    if (this.isPaused()) {
                        this.resumeScan();
                    }
                    break;
                default:
                    record = new ThreatRecord(0);
                    break;
            }
        }
        return record;
    }

    public static int getScanTimeout() {
        return scanTimeoutMs;
    }

    private static final byte[] encryptedStrings = {49, -91, 81, 34, 38, -10, 13, 4, 1, -12, -1, 18, -83, 84, -15, -1, 14, -32, 35, -10, 2, -68, 80, 4, -81, 68, 10, -6, -3, 14, -32, 35, -10, 2, -11, 84, -15, -1, 14, -32, 35, -10, 2, -42, -25, -11, 79, -12, 13, -7, -42, -25, 10, -2, -7, 2, 14, -35, 20, 13, -7, -68, 68, -1, 14, -70, 78, -83, 67, 4, -68, 79, 8, -8, 1, -15, -1, 14, -30, 20, 9, -4, -1, 18, -71, -11, 85, 6, -8, -10, -42, -25, 36, 4, -6, -68, 80, 4, -81, 71, 10, -2, -7, 2, 14, -81, 79, -12, 13, -7, -68, 68, -1, 14, -70, 78, -83, 67, 4, -68, 79, 8, -8, 1, -75, 80, 4, -81, 70, 9, 4, 5, 6, 26, 6, 3, -4, 1, 0, 4, 3, -14, 0, -67, 70, 18, -16, 10, 7, -83, 68, 13, -10, 2, -11, 68, 10, -6, -3, 14, -32, 35, -10, 2, -42, 28, -2, 0, -6, -70, 68, 13, -1, -10, 8, 6, -12, 20, -10, 7, 0, -77, 80, -8, -69, 85, -11, -2, -68, 87, -16, 14, -13, 6, -5, 18, -83, 66, 14, -9, -67, 85, -11, -2, -68, 68, -1, 20, -14, 3, 9, 4, 8, -88, 74, 6, -77, 85, -11, -2, -68, 54, 30, -5, -40, 38, -2, -1, 9, -5, 14, -81, 83, -12, 15, 3, -8, 9, -11, 71, 10, -2, -7, 2, 14, -55, -25, 18, 20, -11, -45, -25, 16, 1, -16, 7, 9, 9, -8, -10, 20, -4, 4, -18, 22, -6, 4, -11, 73, 2, -4, 1, 2, 10, -51, -25, 44, 7, -12, -3, 4, 22, -88, 74, 6, -77, 86, -1, -13, 25, 9, 3, 4, 8, 26, 6, 3, -4, 1, 0, 4, 3, -14, 0, -67, 83, -12, 15, 3, -8, 9, -83, 68, 13, -10, 2, 26, 6, 3, -4, 1, 0, 4, 3, -14, 0, -67, 83, -12, 15, 3, -8, 9, -83, 68, 13, -10, 2, -56, -11, 70, 18, -16, 10, 7, -83, 30, -28, 6, 64, 78, 9, -1, 2, -83, 67, 4, -68, 66, -64, 71, 4, 4, -6, 17, -1, 14, 1, -4, 6, -6, -70, 74, 11, -82, 66, 12, 7, -12, -3, 4, 22, -88, 81, -14, 21, -1, -13, 0, 78, 9, -1, 2, -83, 67, 4, -68, 66, -64, 71, 10, -2, -7, 2, 14, 17, -1, 14, 1, -4, 6, -6, -70, 74, 11, -82, 79, 2, 6, -83, 83, 4, -6, 1, -4, 6, -6, 26, 6, 3, -4, 1, 0, 4, 3, -14, 0, -67, 83, -12, 15, 3, -8, 9, -83, 68, 13, -10, 2, -56, -11, 70, 18, -16, 10, 7, -83, 30, -28, 6, 64, -55, -11, 81, -14, 18, -16, 13, -76, 30, -28, 6, 64, -2, 11, 2, -14, 10, -8, 14, -81, 68, -1, 14, -70, 78, -83, 67, 4, -68, 79, 8, -8, 1, 34, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, -6, 8, -10, 28, -2, 0, -6, -70, 52, 17, -1, 14, -30, 20, 9, -4, -1, 18, -31, 38, -8, -10, -42, -25, 17, -1, 14, 1, -4, 6, -6, -70, 74, 11, -82, 79, 2, 6, -83, 81, -14, 21, -1, -13, 0, -11, 70, 20, -14, 11, 2, -57, -25};
    /**
     * Used in runScan as decodeOffset + 4 for one message argument.
     */
    private static int decodeOffset = 37;

    // Decodes a string from the encrypted table; each byte is the previous one plus a stored delta minus one
    @SuppressWarnings("deprecation")
    private static String decodeEncryptedString(int lastIndex, int base, int offset) {
        // Returns a string of lastIndex + 1 bytes, so lastIndex must not be negative. The first
        // byte is 115 - base, and each later byte is the previous one plus the next table entry
        // minus one, reading entries from index 550 - offset on. For example, lastIndex 2 reads
        // two entries and yields three bytes. The deprecated String(byte[], int) constructor with
        // high byte 0 turns each byte into one char, and the result is interned.
        int current = 115 - base;
        int index = 0;
        lastIndex++;
        byte[] data = encryptedStrings;
        int position = 549 - offset;
        byte[] result = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = lastIndex;
            delta = position;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) current;
                int written = index;
                position++;
                index++;
                if (written == lastIndex) {
                    return new String(result, 0).intern();
                }
                previous = current;
                delta = data[position];
                emit = false;
                continue;
            }
            current = previous + delta - 1;
            emit = true;
        }
    }

    /**
     * What a scan request scans.
     */
    public enum ScanObjectType {
        /**
         * runScan switches on these values. Stream also skips the path checks in validateScanPath.
         */
        File,
        Folder,
        Stream
    }
}
