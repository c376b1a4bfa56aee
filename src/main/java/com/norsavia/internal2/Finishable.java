package com.norsavia.internal2;

/**
 * A connection source that drops what it cached once an update attempt is over.
 */
public interface Finishable {
    void clearCache();
}
