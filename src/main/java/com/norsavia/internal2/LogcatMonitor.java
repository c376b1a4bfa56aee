/*
 * Shares one set of log-line listeners and one reader thread across callers through a lazily
 * created singleton. Registering the first listener starts a LogcatReaderThread. Removing the last
 * one stops it by clearing running and destroying logProcess, fields the reader thread sets and
 * polls. Both entry points return at once on API 16 and above or for a null listener. Changes to
 * the listener set, and the reader's iteration over it, all hold the set itself as the lock.
 */
package com.norsavia.internal2;

import android.os.Build;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LogcatMonitor {

    final HashSet<LogcatListener> listeners = new HashSet<LogcatListener>();
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by the reader thread and read by stopReader on the caller's thread, hence volatile.
     */
    volatile Process logProcess;

    private LogcatMonitor() {

    }

    private static LogcatMonitor instance;

    /**
     * Synchronized on the class so concurrent first calls create only one instance.
     */
    private synchronized static LogcatMonitor getInstance() {
        if (instance == null) {
            instance = new LogcatMonitor();
        }
        return instance;
    }

    /**
     * Registers a listener for log lines; the first listener starts the reader.
     * Does nothing on API 16 and above.
     *
     * @param listener LogcatListener
     */
    public static void register(LogcatListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            return;
        }

        if (listener == null) {
            return;
        }

        LogcatMonitor monitor = getInstance();

        synchronized (monitor.listeners) {
            monitor.listeners.add(listener);
            // A single listener after the add means the set was empty before, so the reader is
            // started here.
            if (monitor.listeners.size() == 1) {
                monitor.startReader();
            }
        }
    }

    /**
     * Unregisters a listener; the reader stops when none remain.
     *
     * @param listener LogcatListener
     */
    public static void unregister(LogcatListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            return;
        }

        if (listener == null) {
            return;
        }

        LogcatMonitor monitor = getInstance();

        synchronized (monitor.listeners) {
            monitor.listeners.remove(listener);
            if (monitor.listeners.size() == 0) {
                monitor.stopReader();
            }
        }
    }

    /**
     * Returns the text between the first '/' and the first '('. For example, "D/MyTag( 123): msg"
     * gives "MyTag". Returns null when either character is missing or the '(' comes before the
     * '/'.
     */
    String parseTag(String logString) {

        int slashIdx = logString.indexOf('/');
        int parIdx = logString.indexOf('(');

        if (slashIdx < 0) {
            return null;
        }

        if (parIdx < 0 || parIdx < slashIdx) {
            return null;
        }

        return logString.substring(slashIdx + 1, parIdx);
    }

    private void startReader() {
        new LogcatReaderThread(this).start();
    }

    private void stopReader() {
        // Clearing running before destroying the process lets the reader's outer loop exit once
        // its blocking read returns.
        if (logProcess != null) {
            running.set(false);
            logProcess.destroy();
        }
    }
}
