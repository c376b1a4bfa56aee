/*
 * Runs one native watch loop on its own thread and fans each file event out to the FileWatch
 * objects registered under that event's watch id. The observers map, from watch id to weakly held
 * FileWatch objects, is guarded by synchronizing on the map itself. Registering and stopping
 * recompute each id's combined event mask through rewatch. In onEvent, event 8 is delivered at
 * once only for an existing non-empty file and is otherwise handed to the ObserverScheduler queue.
 * Any other event is delivered only if RecentObserverSet does not already hold an equal entry.
 */
package com.norsavia.filemultiobserver;

import android.util.Log;
import android.util.SparseArray;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.FileWatch;
import com.norsavia.internal2.ObserverScheduler;
import com.norsavia.internal2.RecentObserverSet;
import com.norsavia.internal2.ScheduledTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

@NotObfuscated
public class MultiObserverThread extends Thread {
    private static final String logTag = MultiObserverThread.class.getSimpleName();

    /**
     * Weak references let a FileWatch be collected once its owner drops it. notifyObservers prunes
     * cleared references and removes ids that have none left.
     */
    private SparseArray<ArrayList<WeakReference<FileWatch>>> observers = new SparseArray<>();
    private int nativeHandle;
    private final ObserverScheduler eventQueue;
    private final RecentObserverSet eventFilter;

    public MultiObserverThread() {
        // The thread name comes from decodeString. init runs here so the handle already exists
        // when run passes it to observe.
        super(decodeString(91, encodedData[82] - 1, encodedData[69]).intern());

        nativeHandle = init();
        eventQueue = new ObserverScheduler(this);
        eventFilter = new RecentObserverSet(this);
    }

    @Override
    public void run() {
        // run only calls observe, so the thread lives exactly as long as that native call.
        observe(nativeHandle);
    }

    /**
     * Re-registers the id's path with the OR of the masks of all live watchers that are still
     * watching; for example, masks 1 and 8 give 9. The path is taken from the last such watcher.
     * If none remains, nothing is registered and -1 is returned.
     */
    private int rewatch(int oldWatchId) {
        int newWatchId = -1;
        ArrayList<WeakReference<FileWatch>> internalObservers = observers.get(oldWatchId);
        if (internalObservers != null) {
            String path = null;
            int events = 0;
            for (WeakReference<FileWatch> ref : internalObservers) {
                FileWatch observer = ref.get();
                if (observer != null && observer.isWatching()) {
                    events |= observer.getEventMask();
                    path = observer.getPath();
                }
            }
            if (path != null) {
                newWatchId = startWatching(nativeHandle, path, events);
            }
        }
        // An id that differs from the old one, including -1, is logged with Log.wtf and then
        // returned.
        if (newWatchId != oldWatchId) {
            byte i = encodedData[62];
            Log.wtf(logTag, decodeString(i, i, encodedData[14]).intern());
        }
        return newWatchId;
    }

    public int startWatching(FileWatch fileWatch) {
        synchronized (observers) {
            // The path is first registered with mask 1 to obtain its id. After the new watcher is
            // added, rewatch re-registers with the mask of every watcher under that id. A negative
            // id records nothing.
            int newWatchId = startWatching(nativeHandle, fileWatch.getPath(), 1);
            if (newWatchId >= 0) {
                ArrayList<WeakReference<FileWatch>> watches = observers.get(newWatchId);
                if (watches == null) {
                    watches = new ArrayList<>();
                    observers.put(newWatchId, watches);
                }
                watches.add(new WeakReference<>(fileWatch));
                rewatch(newWatchId);
            }
            return newWatchId;
        }
    }

    public void stopWatching(int watchId) {
        synchronized (observers) {
            int watchingCount = 0;
            // The id must still be present in observers; an unknown or already removed id makes
            // get return null, and this loop then throws NullPointerException.
            for (WeakReference<FileWatch> ref : observers.get(watchId)) {
                FileWatch observer = ref.get();
                if (observer != null && observer.isWatching())
                    ++watchingCount;
            }
            // A count of zero means nobody under this id still listens. In that case the native
            // watch stops, and once no id has a watcher left the delayed-event queue is shut
            // down, but the map entry is kept.
            if (watchingCount == 0) {
                stopWatching(nativeHandle, watchId);
                if (!anyWatching()) {
                    eventQueue.shutdown();
                }
            } else {
                // Some watchers remain, so rewatch recomputes the mask from only those still
                // watching.
                rewatch(watchId);
            }
        }
    }

    // Callers hold the observers lock.
    private boolean anyWatching() {
        // Returns true at the first live FileWatch, under any id, that reports isWatching.
        for (int i = 0; i < observers.size(); i++) {
            for (WeakReference<FileWatch> ref : observers.valueAt(i)) {
                FileWatch observer = ref.get();
                if (observer != null && observer.isWatching())
                    return true;
            }
        }
        return false;
    }

    public void onEvent(int wd, int event, String name) {
        // Expired entries are cleared first so that stale ones neither suppress this event nor
        // stay queued.
        eventFilter.evictExpired();
        eventQueue.removeExpired();

        ScheduledTask entry = new ScheduledTask(name, event, wd);

        // 8 = inotify IN_CLOSE_WRITE
        if (event == 8) {
            File file = new File(name);
            // The pending queue entry for this name is cleared before the file is checked. A
            // missing or empty file queues the event; otherwise it is delivered at once and
            // bypasses eventFilter.
            eventQueue.removeEntry(name);
            if (!file.exists() || file.length() == 0L) {
                eventQueue.addEntry(entry);
            } else {
                notifyObservers(entry);
            }
        } else if (!eventFilter.contains(entry)) {
            eventFilter.record(entry);
            notifyObservers(entry);
        }
    }

    private void notifyObservers(ScheduledTask entry) {
        // Listeners are copied out under the lock and called after it is released, so slow
        // callbacks do not block other threads that need the observers lock.
        ArrayList<FileWatch> subscribed = new ArrayList<>();
        synchronized (observers) {
            ArrayList<WeakReference<FileWatch>> callbackReferences = observers.get(ScheduledTask.getSecondValue(entry));
            if (callbackReferences != null) {
                for (Iterator<WeakReference<FileWatch>> iterator = callbackReferences.listIterator(); iterator.hasNext(); ) {
                    WeakReference<FileWatch> weakReference = iterator.next();
                    FileWatch reference = weakReference.get();
                    if (reference == null) {
                        iterator.remove();
                    } else {
                        subscribed.add(reference);
                    }
                }
                // An id whose references have all been cleared is removed from the map.
                if (callbackReferences.isEmpty()) {
                    observers.remove(ScheduledTask.getSecondValue(entry));
                }
            }
        }

        for (FileWatch watch : subscribed) {
            try {
                // A watcher receives only events whose bits overlap its own mask, so mask 8 gets
                // event 8 but not event 2. A callback that throws is logged with Log.wtf and the
                // remaining watchers still run.
                if (watch.isWatching() && (watch.getEventMask() & ScheduledTask.getFirstValue(entry)) != 0) {
                    watch.onEvent(ScheduledTask.getFirstValue(entry), ScheduledTask.getName(entry));
                }
            } catch (Throwable e) {
                Log.wtf(logTag, decodeString(51, encodedData[68] - 1, encodedData[62]).intern() + watch, e);
            }
        }
    }

    private native int init();
    private native void observe(int nativeHandle);
    private native int startWatching(int nativeHandle, String path, int event);
    private native void stopWatching(int nativeHandle, int lastWd);

    public native static int register();

    static {
        // Runs once when the class initializes, before any instance can be created.
        register();
    }

    /**
     * Delivers an already built entry straight to the thread's observers, skipping the filter and
     * queue checks in onEvent.
     */
    public static void deliverEvent(MultiObserverThread thread, ScheduledTask entry) {
        thread.notifyObservers(entry);
    }
    private static final byte[] encodedData = new byte[]{15, 106, 108, -13, 31, 14, -70, 78, -83, 66, 4, 1, -67, 69, 6, 10, -12, -1, 18, -4, 4, 8, -88, 71, 10, 4, -81, 88, -21, 20, -16, 6, 2, 6, -6, -70, 85, -4, -78, 74, 6, 2, 6, -10, -2, 20, -88, 74, 6, 6, 2, -18, 14, -10, 3, 26, -5, -6, 14, -9, 9, -6, 0, -67, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 74, 6, -77, 39, 36, 4, -6, -23, 41, -8, 9, -10, -25, 20, 18, -13, 14, 5, -16, 14, -81, 36, 4, -6, -21, 20, 18, -13, 14, 5, -16, 14, };
    private static int scrambleKey = 133;

    // Restores an obfuscated string from encodedData
    private static String decodeString(int offset, int trim, int seed) {
        // Builds 52-trim bytes, so trim must be below 52. The first byte is 85-3*seed, and each
        // later byte is the previous one plus the next table entry minus 1, with reading starting
        // at entry offset+4.
        int current = 85 - 3 * seed;
        int last = 52 - trim;
        offset += 4;
        byte[] data = encodedData;
        int position = 0;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = last;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[position] = (byte) current;
                if (position == last) {
                    return new String(result, 0);
                }
                previous = current;
                position++;
                delta = data[offset];
                emit = false;
                continue;
            }
            offset++;
            current = previous + delta - 1;
            emit = true;
        }
    }

}
