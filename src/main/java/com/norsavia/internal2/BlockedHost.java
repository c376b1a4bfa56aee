package com.norsavia.internal2;

/**
 * A host whose address was found bad, with the time it was recorded.
 */
final class BlockedHost {
    final String host;
    final long timestamp;

    BlockedHost(String host, long timestamp) {
        this.host = host;
        this.timestamp = timestamp;
    }
}
