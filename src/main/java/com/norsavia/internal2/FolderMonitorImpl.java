/*
 * Watches one folder through a FolderObserver and feeds updated files to the shared FolderScanner,
 * which reads this monitor's listeners, scan flags and cure action when it scans each file. A new
 * monitor starts stopped. start begins watching and registers with the scanner; stop ends watching
 * and drops this monitor's queued requests; a DIRECTORY_STOP_MONITORING event stops it and
 * notifies the listener. The setters change scanFlags and cureAction in place, so they apply to
 * every scan that begins afterward, including requests already queued.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.foldermonitor.FolderMonitor;
import com.norsavia.antivirus.foldermonitor.FolderMonitorListener;
import com.norsavia.antivirus.foldermonitor.FolderMonitorSuspiciousListener;
import com.norsavia.antivirus.foldermonitor.FolderObserver;
import com.norsavia.antivirus.foldermonitor.FolderObserver.FileSystemEventType;

import java.io.File;

public final class FolderMonitorImpl implements FolderMonitor, FolderEventListener {

    private static final String TAG = FolderMonitorImpl.class.getSimpleName();

    private final FolderObserver observer;
    private final FolderScanner scanner;
    private final FolderMonitorListener listener;
    private final FolderMonitorSuspiciousListener suspiciousListener;

    /**
     * Starts true; while set, onFolderEvent ignores file events.
     */
    private boolean stopped;
    private final String folderPath;
    /**
     * Volatile because the setters run on the caller's thread while the scanner's worker reads it
     * through getScanFlags.
     */
    private volatile int scanFlags;
    private volatile int cureAction;


    private static final byte[] encodedMessage = {
            0x2d, 0x3a, 0x70, 0x59, (byte) 0xe8, (byte) 0xf8, 0x53, (byte) 0xb0, 0x07, (byte) 0xfe,
            (byte) 0xff, 0x42, (byte) 0xaa, 0x03, 0x4d, (byte) 0xab, 0x01, 0x09, 0x00, (byte) 0xf8,
            0x01, (byte) 0xeb, 0x57, (byte) 0xbd, 0x3f, (byte) 0xba, (byte) 0xf9, (byte) 0xf5, 0x0b, 0x00,
            (byte) 0xed, 0x03, (byte) 0xfb, (byte) 0xf7, 0x4b, 0x0a, (byte) 0xb0, (byte) 0xfd, (byte) 0xf9,
            0x52, (byte) 0xbd, 0x3f, (byte) 0xb8, (byte) 0xfb, (byte) 0xfb, 0x05, 0x35
    };
    private static int seed = 36;

    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int len, int index, int ptr) {
        byte[] buf = new byte[44 - len * 2];
        byte[] data = encodedMessage;
        int decoded = 89 + (index * 2);
        int pos = 0;
        int startPos = ptr + 4;
        int decodedByte = 0;
        boolean decode = true;
        int offset = 0;
        while (true) {
            if (decode) {
                buf[offset] = (byte) decoded;
                startPos++;
                if (offset == buf.length - 1) {
                    return new String(buf, pos);
                }
                offset++;
                decodedByte = decoded;
                decoded = data[startPos];
                decode = false;
            } else {
                decoded = decodedByte - decoded - 2;
                decode = true;
            }
        }
    }

    /**
     * @throws NullPointerException If path is {@code null}.
     * @throws IllegalArgumentException If the {@code path} exists but is a file.
     */
    public FolderMonitorImpl(String path, FolderMonitorListener listener, FolderMonitorSuspiciousListener suspiciousListener,
            int scanFlags, int cureAction) {
        File folder = new File(path);
        // A missing folder is created; an existing plain file is rejected with an
        // IllegalArgumentException whose message comes from decodeString.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        else if (folder.isFile()) {
            byte key = encodedMessage[18];
            throw new IllegalArgumentException(decodeString(key, key, encodedMessage[10]).intern());
        }

        this.folderPath = path;
        // The observer gets the absolute path, while getFolderPath returns the path string exactly
        // as passed in.
        observer = new FolderObserver(this, folder.getAbsolutePath());
        scanner = FolderScanner.getInstance();
        this.listener = listener;
        this.suspiciousListener = suspiciousListener;
        this.scanFlags = scanFlags;
        this.cureAction = cureAction;
        stopped = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregistering removes this monitor from the scanner's map and its queue, which lets the
        // worker exit once no monitor remains.
        try {
            observer.stopWatching();
            scanner.unregister(this);
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public void start() {
        observer.startWatching();
        // register also starts the scanner's worker thread if none is running.
        scanner.register(this);
        stopped = false;
    }

    @Override
    public void stop() {
        observer.stopWatching();
        // stop only removes pending requests and keeps the registration, so the worker goes on
        // waiting instead of exiting.
        scanner.removePending(this);
        stopped = true;
    }

    @Override
    public void onFolderEvent(String path, FileSystemEventType eventType) {
        // Handled even while stopped, so the listener always hears that observing ended.
        if (eventType == FileSystemEventType.DIRECTORY_STOP_MONITORING) {
            stop();
            if (listener != null) {
                listener.onMonitorStop(this);
            }
            return;
        }

        if (stopped) {
            return;
        }

        // Only FILE_UPDATED events for paths that are not directories are queued; every other
        // event type is ignored.
        if (eventType == FileSystemEventType.FILE_UPDATED) {
            if (null != path && !new File(path).isDirectory()) {
                scanner.enqueue(path, FolderMonitorImpl.this);
            }
        }
    }

    @Override
    public String getFolderPath() {
        return folderPath;
    }

    FolderMonitorListener getListener() {
        return listener;
    }

    FolderMonitorSuspiciousListener getSuspiciousListener() {
        return suspiciousListener;
    }

    int getScanFlags() {
        return scanFlags;
    }

    int getCureAction() {
        return cureAction;
    }

    @Override
    public void setCureInfectedFiles(boolean cure) {
        // true sets cureAction to 5, false to 2.
        this.cureAction = (cure ? 5 : 2);
    }

    @Override
    @Deprecated
    public void setScanSignature(boolean scanSignature) {
        // obsolete
    }

    @Override
    public void setScanUdsAllow(boolean scanUdsAllow) {
        setFlag(scanUdsAllow, 512);
    }

    @Override
    public void setScanArchived(boolean scanArchived) {
        setFlag(scanArchived, 2);
    }

    @Override
    public void setSkipRiskware(boolean skipRiskware) {
        setFlag(skipRiskware, 2048);
    }

    /**
     * Sets or clears one bit: with scanFlags 2, setFlag(true, 512) gives 514, and then
     * setFlag(false, 2) gives 512.
     */
    private void setFlag(boolean value, int flag) {
        if (value) {
            scanFlags |= flag;
        } else {
            scanFlags &= ~flag;
        }
    }
}
