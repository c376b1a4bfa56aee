/*
 * Adapts the antivirus Scanner to the emulator client's Scanner interface and also serves as the
 * scan's own event listener. scanFile reuses a weakly held scanner or creates a new one, then runs
 * the scan with the configured options and listener mode. The outcome is collected from events:
 * reason 0 sets the error code, and reason 1 marks a detection and stores the virus name. Callers
 * read results through wasDetect, error and getVirusName, and reset clears them. Depending on
 * listenerMode, a detection can be forwarded to an outer listener.
 */
package com.norsavia.internal2;

import android.util.Log;

import com.dorrarex.emulator.client.Scanner;
import com.norsavia.antivirus.AntivirusInstance;
import com.norsavia.antivirus.ScannerEventListener;
import com.norsavia.antivirus.ThreatInfo;
import com.norsavia.antivirus.ThreatType;
import com.norsavia.antivirus.impl.EmulatorManager;

import java.lang.ref.WeakReference;

public class FileScanner implements Scanner, ScannerEventListener {
    /**
     * Held weakly so the scanner can be collected between scans. Reads and writes of this
     * reference are synchronized on this object, but the scan itself runs outside the lock.
     */
    private WeakReference<com.norsavia.antivirus.Scanner> cachedScanner;
    private int scanOptions;
    private int listenerMode;
    private ScannerEventListener listener;
    private boolean detected;
    private String virusName;
    private int errorCode;
    /**
     * True only while scanFile is inside scanner.scanFile. stopScan uses it to ignore stop
     * requests when no scan is running.
     */
    private boolean scanning;

    @Override
    public void scanFile(String path) {
        com.norsavia.antivirus.Scanner scanner = null;
        synchronized (this) {
            if (cachedScanner != null) {
                scanner = cachedScanner.get();
            }
        }
        // A missing or cleared reference leads to a new scanner, and the cache is pointed at it.
        if (scanner == null) {
            scanner = AntivirusInstance.getInstance().createScanner();
            synchronized (this) {
                cachedScanner = new WeakReference<>(scanner);
            }
        }
        scanning = true;
        // Passes this object as the listener, so onScanEvent fills detected, virusName and
        // errorCode. Results from an earlier scan stay until reset is called.
        scanner.scanFile(path, scanOptions, listenerMode, this, true);
        scanning = false;
    }

    @Override
    public void stopScan() {
        com.norsavia.antivirus.Scanner scanner = null;
        synchronized (this) {
            if (cachedScanner != null) {
                scanner = cachedScanner.get();
            }
        }
        // Stopping needs both a live cached scanner and a scan in progress. Otherwise the call
        // does nothing.
        if (scanner != null && scanning) {
            byte[] bytes = encodedTable;
            Log.d(EmulatorManager.getLogTag(), decodeString(seed >>> 2, 28, bytes[4] - 1).intern());
            scanner.stopScan();
        }
    }

    @Override
    public void reset() {
        detected = false;
        errorCode = 0;
        virusName = null;
    }

    @Override
    public boolean wasDetect() {
        return detected;
    }

    @Override
    public int error() {
        return errorCode;
    }

    @Override
    public String getVirusName() {
        return virusName;
    }

    @Override
    public int onScanEvent(int reason, int value, ThreatInfo threatInfo, ThreatType threatType) {
        StringBuilder sb;
        String logTag = EmulatorManager.getLogTag();
        sb = new StringBuilder().append(decodeString(encodedTable[4], 23, encodedTable[16]).intern());
        // Logs the reason and value of every event before handling it.
        Log.d(logTag, sb.append(reason).append(decodeString(seed & 7, encodedTable[4], -encodedTable[19]).intern()).append(value).toString());
        // Reasons other than 0 and 1 are only logged.
        switch (reason) {
            case 0:
                errorCode = value;
                break;
            case 1:
                detected = true;
                virusName = threatInfo.getVirusName();
                if (listener != null) {
                    // Mode 2 forwards the detection as event 3, and mode 5 forwards it as event
                    // 10, both with value 0. Any other mode forwards nothing.
                    switch (listenerMode) {
                        case 2:
                            listener.onScanEvent(3, 0, threatInfo, threatType);
                            break;
                        case 5:
                            listener.onScanEvent(10, 0, threatInfo, threatType);
                            break;
                    }
                }
                break;
        }
        // Returns 0 for every reason.
        return 0;
    }

    public void setScanOptions(int scanOptions) {
        this.scanOptions = scanOptions;
    }

    public void setListenerMode(int listenerMode) {
        this.listenerMode = listenerMode;
    }

    public void setListener(ScannerEventListener scannerEventListener) {
        listener = scannerEventListener;
    }

    private static final byte[] encodedTable = new byte[]{25, -87, 101, -87, 0, -9, 87, -86, 3, 77, -85, -3, 3, -3, 78, -85, 14, 0, -15, -19, 15, -11, -8, 53, -82, 13, -19, 15, -14, 46};
    private static int seed = 41;

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int lengthBase, int startBase, int offset) {
        int length = lengthBase + 6;
        int current = 3 * startBase + 32;
        int index = offset + 4;
        byte[] bytes = new byte[length];
        int count = 0;
        while (true) {
            index++;
            bytes[count++] = (byte) current;
            if (count == length) {
                return new String(bytes, 0);
            }
            // Each next byte is the previous byte minus the next table entry minus 2. Index is
            // raised before each read, so reading starts at offset + 5.
            current = current - encodedTable[index] - 2;
        }
    }
}
