/*
 * Keeps reference-counted ConnectionOptions per SessionKey, optionally seeded from a parent map.
 * acquire adds an entry or counts another reference, release drops one reference and deletes the
 * entry at zero, and remove deletes it outright.
 */
package com.norsavia.internal2;

import java.util.HashMap;

public class RefCountedMap {
    private final HashMap<SessionKey, RefCountEntry> entries = new HashMap<>();
    
    @SuppressWarnings("unused")
    private static final String TAG = RefCountedMap.class.getSimpleName();
    private RefCountedMap parent;

    public RefCountedMap() {
    }

    public RefCountedMap(RefCountedMap parent) {
        this.parent = parent;
    }

    /**
     * Returns null both for a missing key and for an entry acquired without a value.
     */
    public ConnectionOptions get(SessionKey key) {
        RefCountEntry connectionOptions = this.entries.get(key);
        return connectionOptions != null ? connectionOptions.value : null;
    }

    private RefCountEntry getEntry(SessionKey key) {
        return this.entries.get(key);
    }

    /**
     * With a parent, a new entry copies the parent's value and the value argument is ignored. If
     * the parent has no value, nothing is stored.
     */
    public void acquire(SessionKey key, ConnectionOptions value) {
        RefCountEntry entry = this.getEntry(key);
        if (entry != null) {
            entry.refCount++;
        } else if (this.parent != null) {
            ConnectionOptions value2 = this.parent.get(key);
            if (value2 != null) {
                entry = new RefCountEntry(value2);
                this.entries.put(key, entry);
            }
        } else {
            entry = new RefCountEntry(value);
            this.entries.put(key, entry);
        }

    }

    public void remove(SessionKey key) {
        this.entries.remove(key);
    }

    public void acquireWithoutValue(SessionKey id) {
        this.acquire(id, null);
    }

    /**
     * Returns true only when this call removed the entry. A missing key returns false.
     */
    public boolean release(SessionKey key) {
        RefCountEntry entry = this.entries.get(key);
        if (entry != null) {
            --entry.refCount;

            if (entry.refCount == 0) {
                this.entries.remove(key);
                return true;
            }
        }

        return false;
    }
}
