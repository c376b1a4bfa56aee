package com.norsavia.internal2;

import com.norsavia.filemultiobserver.MultiObserverThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the events of files that were closed while still empty, and delivers each one a moment
 * later unless a newer event for the same file has taken its place.
 */
public class ObserverScheduler {
    private static final long DELIVERY_DELAY_MS = 1000L;
    private static final long EXPIRY_MS = 60000L;

    private final MultiObserverThread thread;
    private final Map<String, Long> queuedAt = new HashMap<>();
    private final Map<String, ScheduledTask> queued = new HashMap<>();
    private final Timer timer = new Timer(true);

    public ObserverScheduler(MultiObserverThread thread) {
        this.thread = thread;
    }

    public synchronized void addEntry(final ScheduledTask entry) {
        final String name = ScheduledTask.getName(entry);
        queued.put(name, entry);
        queuedAt.put(name, System.currentTimeMillis());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                deliver(name, entry);
            }
        }, DELIVERY_DELAY_MS);
    }

    private void deliver(String name, ScheduledTask entry) {
        synchronized (this) {
            if (queued.get(name) != entry) {
                return;
            }
            queued.remove(name);
            queuedAt.remove(name);
        }
        MultiObserverThread.deliverEvent(thread, entry);
    }

    public synchronized void removeEntry(String name) {
        queued.remove(name);
        queuedAt.remove(name);
    }

    public synchronized void removeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = queuedAt.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > EXPIRY_MS) {
                queued.remove(e.getKey());
                it.remove();
            }
        }
    }

    /** Drops every event still held. */
    public synchronized void shutdown() {
        queued.clear();
        queuedAt.clear();
    }
}
