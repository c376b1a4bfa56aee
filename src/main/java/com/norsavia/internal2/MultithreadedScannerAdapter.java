package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.Signature;

import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.impl.ScannerRuntimeException;
import com.norsavia.antivirus.impl.VerdictDanger;
import com.norsavia.antivirus.impl.VerdictType;
import com.norsavia.antivirus.multithread.MultithreadedScanEventListener;
import com.norsavia.antivirus.multithread.MultithreadedScanner;
import com.norsavia.antivirus.multithread.ObjectStatus;
import com.norsavia.antivirus.multithread.ScanTarget;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapts NativeScanner to MultithreadedScanner and also serves as the ConnectionOptions that
 * receives per-object engine events during scan.
 */
public class MultithreadedScannerAdapter implements MultithreadedScanner, ConnectionOptions {

    private static final String TAG = MultithreadedScannerAdapter.class.getSimpleName();

    private final NativeScanner engine;
    private final ObjectPool objectPool = new ObjectPool(100);
    private final Context context;
    private final ReentrantLock lock;
    private final Signature[] signatures;
    private SuspiciousEventDispatcher folderScanner;

    /**
     * These are volatile so stopScan, pauseScan and the getters see changes made on the scanning
     * thread without taking the lock.
     */
    private volatile boolean scanInProgress;
    private volatile boolean paused;

    private MultithreadedScanEventListener listener;
    private int scanFlags;
    private boolean hasScanFlag;

    public MultithreadedScannerAdapter(
            Context context,
            DatabaseOpener opener,
            String databasePath,
            OpenOptions scanSettings,
            Signature[] signatures,
            int flags,
            int freq) {
        engine = NativeScanner.create(opener, databasePath, scanSettings, flags, freq);
        this.context = context;
        this.signatures = signatures;
        this.lock = new ReentrantLock();
    }

    @Override
    public boolean setThreadsCount(int threadCount, int threadLoad) {
        return engine.setThreadsCount(threadCount, threadLoad);
    }

    @Override
    public int getFilesCount(String path, String[] extensionsArray) {
        // A null path throws IllegalArgumentException. extensionsArray must be non-null, because
        // Arrays.asList on a null array throws NullPointerException.
        if (path != null) {
            Vector<String> extensions = new Vector<String>(Arrays.asList(extensionsArray));

            // Serialises concurrent count requests on the shared engine.
            synchronized (engine) {
                return engine.getFilesCount(path, extensions);
            }
        }

        throw new IllegalArgumentException(
                decodeString(decodeTable[2] + 1, -decodeTable[6], decodeTable[26]).intern());
    }

    @Override
    public void scan(ScanTarget scanTarget, int flags, MultithreadedScanEventListener listener) {
        // The lock is held for the whole scan, so a second caller blocks until the first scan
        // returns. scanInProgress is set before validation, and the finally block clears it even
        // when validation throws.
        lock.lock();
        scanInProgress = true;
        try {
            if (listener == null) {
                throw new IllegalArgumentException(
                        decodeString(decodeTable[10] - 1, decodeTable[26], decodeTable[5]).intern());
            }
            this.listener = listener;
            scanFlags = flags;
            // Only with flag 0x1000 does a FolderScanner get created and receive a copy of every
            // event.
            hasScanFlag = (flags & 0x1000) != 0;
            if (hasScanFlag) {
                folderScanner = new SuspiciousEventDispatcher(context, listener, signatures);
            }
            File rootDir = scanTarget.getFolder();
            // A null folder is allowed and sent as an empty root. A path that exists but is not a
            // directory throws.
            if (rootDir != null && !rootDir.isDirectory()) {
                throw new IllegalArgumentException(rootDir
                        + decodeString(decodeTable[5], decodeTable[5], decodeTable[5] | 0x26).intern());
            }
            String root = (rootDir != null) ? rootDir.getAbsolutePath() : "";
            String[] allExcludes = ExclusionMerger.mergeExclusions(root, scanTarget.getFoldersToExclude());
            int result = engine.scanFolders(
                    root,
                    Arrays.asList(allExcludes),
                    null,
                    scanTarget.getApplications(),
                    flags,
                    this);
            // Cleared once the scan returns, so later events no longer reach it.
            folderScanner = null;

            // Bases are updated only after a result of exactly 0.
            if (result == 0) {
                ScanCompleteNotifier.updateBases();
            }

            // These codes count as normal completion. Any other code, including -19 from a missing
            // response flag, throws ScannerRuntimeException carrying it.
            switch (result) {
                case 0:
                case 12:
                case -21:
                case -12:
                case -3:
                    break;
                default:
                    throw new ScannerRuntimeException(result);
            }
        } finally {
            scanInProgress = false;
            lock.unlock();
        }
    }

    @Override
    public boolean isScanInProgress() {
        return scanInProgress;
    }

    @Override
    public void stopScan() {
        // A stop request is sent only while a scan is running. Pause and resume are gated only by
        // the paused flag.
        if (scanInProgress) {
            engine.stop();
        }
    }

    @Override
    public void pauseScan() {
        if (!paused) {
            paused = true;
            engine.pause();
        }
    }

    @Override
    public void resumeScan() {
        // paused is cleared after the resume request, so if that request throws, paused stays
        // true.
        if (paused) {
            engine.resume();
            paused = false;
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void invoke(ParsedMessage response, MessageWriter sink) {
        // Fields must be read in the order the engine writes them; reading one out of order shifts
        // every later field.
        int which = response.readInt();
        int status = response.readInt();
        String path = response.readString();
        String object = response.readString();
        String app = response.readString();
        int threadId = response.readInt();
        String threatName = response.readString();
        int sus = response.readInt();
        int verdictType = response.readInt();
        int verdictDanger = response.readInt();

        // When the engine sends no inner object name, the file path is used. A plain file then has
        // objectName equal to fileFullPath, which case 2 below relies on.
        if (StringUtils.isEmpty(object)) {
            object = path;
        }

        // A sus value of -77 marks the object as malicious.
        boolean isMalicious = sus == -77;
        MalwareVerdict verdict = null;
        // Each event takes an object from the pool and overwrites it. Listeners return it through
        // release.
        ScanObjectInfo currentObject = objectPool.acquire();
        currentObject.update(path, object, app, isMalicious, threadId);

        // A verdict is built only for event kinds 12, 1 and 3; for every other kind folderScanner
        // receives null.
        if (which == 12 || which == 1 || which == 3) {
            if (StringUtils.isEmpty(app)) {
                verdict = new MalwareVerdict(
                        threatName,
                        object,
                        path,
                        isMalicious,
                        VerdictType.fromInt(verdictType),
                        VerdictDanger.fromInt(verdictDanger),
                        sus);
            } else {
                verdict = new MalwareVerdictWithSource(
                        threatName,
                        object,
                        path,
                        app,
                        isMalicious,
                        VerdictType.fromInt(verdictType),
                        VerdictDanger.fromInt(verdictDanger),
                        sus);
            }

            // Without flag 0x200 or 0x400, every verdict is marked as having failed the cloud
            // check.
            if ((scanFlags & 0x200) == 0 && (scanFlags & 0x400) == 0) {
                verdict.markCloudCheckFailed();
            }
        }

        if (folderScanner != null) {
            folderScanner.dispatchEvent(verdict, currentObject, which, status);
        }

        switch (which) {
            case 5:
                listener.onScanObjectBegin(currentObject);
                break;
            case 1:
            case 3:
                ThreatType threatType = ThreatTypeMapper.classify(threatName);
                listener.onMalwareDetected(currentObject, verdict, threatType);
                break;
            case 2:
                // Kind 2 reports the end only for inner objects whose name differs from the file
                // path; the end of a plain file comes with kind 0.
                if (!currentObject.getFileFullPath().equals(currentObject.getObjectName())) {
                    listener.onScanObjectEnd(currentObject, toObjectStatus(status));
                }
                break;
            case 0:
                listener.onScanObjectEnd(currentObject, toObjectStatus(status));
                break;
        }
    }

    /**
     * Statuses not listed below map to UnknownError.
     */
    private static ObjectStatus toObjectStatus(int status) {
        switch (status) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                return ObjectStatus.Ok;
            case 7:
            case 8:
                return ObjectStatus.AccessDenied;
            case 9:
                return ObjectStatus.WriteError;
            default:
                return ObjectStatus.UnknownError;
        }
    }

    // Each output byte is the previous one plus the next table delta minus three.
    private static String decodeString(int offset, int length, int value) {
        byte[] table = decodeTable;
        int current = 108 - 2 * value;
        length += 19;
        int outIndex = 0;
        int tableIndex = 47 - offset;
        byte[] buffer = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = tableIndex;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                int writeIndex = outIndex;
                tableIndex++;
                outIndex++;
                buffer[writeIndex] = (byte) current;
                if (outIndex == length) {
                    return new String(buffer, 0);
                }
                previous = current;
                delta = table[tableIndex];
                emit = false;
                continue;
            }
            current = previous + delta - 3;
            emit = true;
        }
    }

    private static final byte[] decodeTable = new byte[]{113, -36, 43, 49, 12, 0, -5, 4, 16, -33, 22, 15, -5, -66, 70, 1,
            16, -68, 80, -81, 69, 6, -66, 81, 10, -6, 3, 0, 13, 4, -12, 12, -6, 16, -79, 70, 1, 16, -68, 80, -81, 69, 6,
            -66, 81, 10, -6, 3, 76, 13, -80, 81, 4, 8, -81, 68, -62, 71, 8, 12, -10, 1, 20, -2, 6, 10};
    private static int decodeIndex = 164;
}
