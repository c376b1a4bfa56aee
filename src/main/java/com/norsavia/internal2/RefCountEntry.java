package com.norsavia.internal2;

/**
 * A value of RefCountedMap with the number of holders.
 */
final class RefCountEntry {
    final ConnectionOptions value;
    int refCount = 1;

    RefCountEntry(ConnectionOptions value) {
        this.value = value;
    }
}
