/*
 * Immutable snapshot of a bases directory: a timestamp kept as epoch milliseconds, a count, a byte
 * size and a stamp, as built by BasesStorage.collectInfo.
 */
package com.norsavia.internal2;

import java.util.Date;

public class BasesInfo {
    private final long timeMillis;
    private final int count;
    private final long sizeBytes;
    private final long stamp;

    public BasesInfo(Date time, int count, long sizeBytes, long stamp) {
        this.timeMillis = time.getTime();
        this.count = count;
        this.sizeBytes = sizeBytes;
        this.stamp = stamp;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    public long getTimeSeconds() {
        return timeMillis / 1000;
    }

    public int getCount() {
        return count;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getStamp() {
        return stamp;
    }

    public boolean isNonEmpty() {
        return count > 0;
    }
}
