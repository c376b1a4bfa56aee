/*
 * Suppresses repeat handling of the same file path within three seconds by remembering, in a
 * concurrent map, when each path was last marked handled. Pruning runs only from markHandled, once
 * the map holds more than ten entries.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ThreatDetectionCache {

    private static final long DEDUP_WINDOW_MS = TimeUnit.SECONDS.toMillis(3);

    private static final int MAX_ENTRIES = 10;

    private final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();

    public boolean isRecentlyHandled(ThreatInfo info) {
        return isWithinWindow(System.currentTimeMillis(), lastSeen.get(info.getFileFullPath()));
    }

    public void markHandled(String filePath) {
        final long now = System.currentTimeMillis();
        // Pruning starts only at eleven or more entries, so the map can sit above MAX_ENTRIES
        // until the next mark.
        if (lastSeen.size() > MAX_ENTRIES) {
            evictExpired(now);
        }
        lastSeen.put(filePath, now);
    }

    public void clear() {
        lastSeen.clear();
    }

    private void evictExpired(long now) {
        Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            if (!isWithinWindow(now, it.next().getValue())) {
                it.remove();
            }
        }
        // Entries still inside the window can be dropped here, in the map's iteration order. For
        // ConcurrentHashMap that is neither insertion nor age order.
        int excess = lastSeen.size() - MAX_ENTRIES;
        if (excess > 0) {
            it = lastSeen.entrySet().iterator();
            while (it.hasNext()) {
                it.next();
                if (--excess == 0) break;
                it.remove();
            }
        }
    }

    private static boolean isWithinWindow(long now, Long cached) {
        if (cached != null) {
            final long delta = now - cached;
            // A stored time later than now, as after a clock change, counts as outside the window.
            // For example, with a stored time of 1,000 ms, now = 3,500 is within (2,500 ≤ 3,000)
            // and now = 4,001 is not.
            return now >= cached && delta <= DEDUP_WINDOW_MS;
        }
        return false;
    }


}
