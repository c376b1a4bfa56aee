package com.norsavia.internal2;

import java.util.ArrayDeque;

/**
 * Keeps up to a given number of released scan-object holders for reuse.
 */
public final class ObjectPool {
    private final int capacity;
    private final ArrayDeque<ScanObjectInfo> free = new ArrayDeque<>();

    public ObjectPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized ScanObjectInfo acquire() {
        ScanObjectInfo info = free.poll();
        return info != null ? info : new ScanObjectInfo(this);
    }

    synchronized void release(ScanObjectInfo info) {
        if (free.size() < capacity) {
            free.push(info);
        }
    }
}
