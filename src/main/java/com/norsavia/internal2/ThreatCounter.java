package com.norsavia.internal2;

/**
 * Counts the mobile threats that the bases know; the updater stores the count in the saved index.
 */
public abstract class ThreatCounter {

    public abstract long getCount();
}
