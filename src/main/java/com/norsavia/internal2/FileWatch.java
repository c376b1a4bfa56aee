package com.norsavia.internal2;

import com.norsavia.filemultiobserver.MultiObserverThread;

/**
 * Watches one path for file events, as a FileObserver does, through the one observer thread that
 * serves every watch (started on first use).
 */
public abstract class FileWatch {
    private static MultiObserverThread observerThread;

    private final String path;
    private final int eventMask;
    private volatile boolean watching;
    private int watchId = -1;

    public FileWatch(String path, int eventMask) {
        this.path = path;
        this.eventMask = eventMask;
    }

    private static synchronized MultiObserverThread getObserverThread() {
        if (observerThread == null) {
            observerThread = new MultiObserverThread();
            observerThread.setDaemon(true);
            observerThread.start();
        }
        return observerThread;
    }

    public String getPath() {
        return path;
    }

    public int getEventMask() {
        return eventMask;
    }

    public boolean isWatching() {
        return watching;
    }

    public synchronized void startWatching() {
        if (!watching) {
            watching = true;
            watchId = getObserverThread().startWatching(this);
            if (watchId < 0) {
                watching = false;
            }
        }
    }

    public synchronized void stopWatching() {
        if (watching) {
            watching = false;
            getObserverThread().stopWatching(watchId);
            watchId = -1;
        }
    }

    /**
     * @param event the event's mask
     * @param path  the name within the watched path, or null for the path itself
     */
    public abstract void onEvent(int event, String path);
}
