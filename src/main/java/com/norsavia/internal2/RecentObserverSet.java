package com.norsavia.internal2;

import com.norsavia.filemultiobserver.MultiObserverThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The events seen in the last moment, so that a repeat of the same event is not delivered twice.
 */
public class RecentObserverSet {
    private static final long WINDOW_MS = 500L;

    private final Map<ScheduledTask, Long> seen = new HashMap<>();

    public RecentObserverSet(MultiObserverThread thread) {
    }

    public synchronized boolean contains(ScheduledTask entry) {
        return seen.containsKey(entry);
    }

    public synchronized void record(ScheduledTask entry) {
        seen.put(entry, System.currentTimeMillis());
    }

    public synchronized void evictExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
            if (now - it.next() > WINDOW_MS) {
                it.remove();
            }
        }
    }
}
